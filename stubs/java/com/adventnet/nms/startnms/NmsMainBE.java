// Stand-in for the WebNMS platform's back-end start (NmsMainBE): sets the product home (webnms.rootdir is its working
// folder, <home>/working), opens the database pool,
// creates the named schedulers, registers the platform APIs, then runs each process of conf/NmsProcessesBE.conf
// (callMain, then waits for isInitialized) and calls their shutDown() on stop.
package com.adventnet.nms.startnms;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.nms.applnfw.datacollection.server.ApplnDataCollectionAPIImpl;
import com.adventnet.nms.util.DBParamsParser;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtilsBE;
import com.adventnet.nms.util.RunProcessInterface;

import jdbc.CreateWebNmsDB;

public class NmsMainBE
{
    /** The schedulers the processes ask for by name. */
    static final String[] SCHEDULERS = {"main", "FatalErrorHandler", "Archiving", "NmsUtil"};//No I18N

    private static final List<RunProcessInterface> processes = Collections.synchronizedList(new ArrayList<RunProcessInterface>());
    private static volatile boolean running = false;
    private static boolean standalone = false;
    private static final Object lock = new Object();

    /** Starts the server from the product home (the working directory) and runs until stopped. */
    public static void main(String[] args) throws Exception
    {
        standalone = true;
        Runtime.getRuntime().addShutdownHook(new Thread(NmsMainBE::stop, "NmsShutdown"));//No I18N
        start(System.getProperty("user.dir"));
        synchronized (lock)
        {
            while (running)
            {
                lock.wait();
            }
        }
    }

    public static boolean isStandalone()
    {
        return standalone;
    }

    /** The platform's part of the start; returns when every process has initialized (or its wait timed out). */
    public static void start(String home) throws Exception
    {
        home = new File(home).getAbsolutePath();
        System.setProperty("webnms.rootdir", home + File.separator + "working");//No I18N
        if (System.getProperty("dns.server") == null)
        {
            System.setProperty("dns.server", "127.0.0.1");//No I18N
        }
        writeStatus(home, "started");//No I18N
        NmsUtil.AIM_ROOT = home + File.separator;
        DBParamsParser params = DBParamsParser.getInstance(new File(home, "conf/database_params.conf"));//No I18N
        if (params == null)
        {
            throw new IllegalStateException("conf/database_params.conf not found under " + home);//No I18N
        }
        NmsUtil.relapi.driverName = params.getDriverName();
        NmsUtil.relapi.url = params.getURL();
        NmsUtil.relapi.userName = params.getUserName();
        NmsUtil.relapi.password = params.getPassword();
        CreateWebNmsDB.createDB(home, params);
        AMConnectionPool.reset();
        NmsUtil.setFreshStart(DBUtil.getRows("select NAME from AM_GLOBALCONFIG").isEmpty());//No I18N
        running = true;
        for (String name : SCHEDULERS)
        {
            Scheduler.createScheduler(name, "main".equals(name) ? 4 : 1).start();//No I18N
        }
        NmsUtil.scheduler = Scheduler.getScheduler("NmsUtil");//No I18N
        NmsUtil.registerAPI("ApplnDataCollectionAPI", new ApplnDataCollectionAPIImpl());//No I18N
        int fePort = Integer.getInteger("webnms.fe.port", 2000);//No I18N
        if (fePort > 0)
        {
            MainSocketServerBE.startServer(fePort);
        }
        long timeout = Long.getLong("am.process.init.timeout", 600) * 1000L;//No I18N
        for (String[] entry : readProcesses(new File(home, "conf/NmsProcessesBE.conf")))//No I18N
        {
            RunProcessInterface process;
            try
            {
                process = (RunProcessInterface) Class.forName(entry[0]).getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException e)
            {
                System.err.println("NmsMainBE: process " + entry[0] + " can't be created: " + e);//No I18N
                continue;
            }
            processes.add(process);
            String[] args = entry.length > 1 ? entry[1].split("\\s+") : new String[0];
            Thread t = new Thread(() -> process.callMain(args), entry[0]);
            t.setDaemon(true);
            t.start();
            long end = System.currentTimeMillis() + timeout;
            while (running && !process.isInitialized() && System.currentTimeMillis() < end)
            {
                Thread.sleep(200);
            }
            System.out.println(entry[0] + (process.isInitialized() ? " initialized" : " not initialized"));//No I18N
        }
    }

    /** "PROCESS class [ARGS a b ...]" lines; # starts a comment. */
    static List<String[]> readProcesses(File conf) throws Exception
    {
        List<String[]> list = new ArrayList<String[]>();
        try (BufferedReader br = new BufferedReader(new FileReader(conf)))
        {
            String line;
            while ((line = br.readLine()) != null)
            {
                line = line.trim();
                if (!line.startsWith("PROCESS"))//No I18N
                {
                    continue;
                }
                String[] parts = line.substring(7).trim().split("\\s+ARGS\\s+", 2);//No I18N
                list.add(parts);
            }
        }
        return list;
    }

    /** Calls shutDown() on each started process (last first), stops the schedulers and ends main(). */
    public static void stop()
    {
        synchronized (lock)
        {
            if (!running)
            {
                return;
            }
            running = false;
        }
        List<RunProcessInterface> list = new ArrayList<RunProcessInterface>(processes);
        Collections.reverse(list);
        for (RunProcessInterface p : list)
        {
            try
            {
                p.shutDown();
            }
            catch (Throwable t)
            {
                System.err.println("NmsMainBE: shutDown of " + p.getClass().getName() + " failed: " + t);//No I18N
            }
        }
        processes.clear();
        writeStatus(NmsUtil.AIM_ROOT, "shutdown");//No I18N
        if (PureServerUtilsBE.serverSocketBE != null)
        {
            try
            {
                PureServerUtilsBE.serverSocketBE.shutDown();
            }
            catch (Exception e)
            {
                System.err.println("NmsMainBE: front-end server stop failed: " + e);//No I18N
            }
            PureServerUtilsBE.serverSocketBE = null;
        }
        Scheduler.stopAllSchedulers();
        AMConnectionPool.reset();
        synchronized (lock)
        {
            lock.notifyAll();
        }
    }

    /** The server's state in bin/status.txt, which the upgrade program waits on. */
    private static void writeStatus(String home, String status)
    {
        try
        {
            File bin = new File(home, "bin");//No I18N
            bin.mkdirs();
            java.nio.file.Files.write(new File(bin, "status.txt").toPath(), status.getBytes());//No I18N
        }
        catch (Exception e)
        {
            System.err.println("NmsMainBE: status.txt not written: " + e);//No I18N
        }
    }
}
