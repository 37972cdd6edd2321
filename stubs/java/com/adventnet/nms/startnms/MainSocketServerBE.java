// Stand-in for the WebNMS platform's front-end server of the back end: it listens on the port setting
// webnms.fe.port (a system property, 2000 by default; 0 keeps it off) and gives each front end that
// connects a MainSocketSessionBE on a thread of its own. createSessions makes the module sessions listed in
// conf/NmsSessionsBE.conf (a class a line; each takes the MainSocketSessionBE and registers itself).
package com.adventnet.nms.startnms;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtilsBE;

public class MainSocketServerBE extends Thread
{
    private static final AtomicInteger sequence = new AtomicInteger();
    private final ServerSocket server;

    private MainSocketServerBE(ServerSocket server)
    {
        super("MainSocketServerBE");//No I18N
        setDaemon(true);
        this.server = server;
    }

    /** Starts listening on port; the server is kept in PureServerUtilsBE. */
    public static MainSocketServerBE startServer(int port) throws IOException
    {
        ServerSocket socket = new ServerSocket(port);
        MainSocketServerBE be = new MainSocketServerBE(socket);
        PureServerUtilsBE.serverSocketBE = be;
        PureServerUtilsBE.genericServerSocketBE = socket;
        be.start();
        return be;
    }

    public static int getSequenceId()
    {
        return sequence.incrementAndGet();
    }

    public int getLocalPort()
    {
        return server.getLocalPort();
    }

    public void run()
    {
        while (!server.isClosed())
        {
            try
            {
                Socket s = server.accept();
                new Thread(new MainSocketSessionBE(s), "MainSocketSessionBE-" + s.getPort()).start();//No I18N
            }
            catch (IOException e)
            {
                if (!server.isClosed())
                {
                    NmsLogMgr.MISCERR.fail("MainSocketServerBE: accept failed", e);//No I18N
                }
            }
        }
    }

    public void shutDown() throws IOException
    {
        server.close();
    }

    /** Makes the module sessions of conf/NmsSessionsBE.conf for a front end that is ready. */
    public void createSessions(MainSocketSessionBE mssbe)
    {
        try (BufferedReader br = new BufferedReader(new FileReader(new File(NmsUtil.AIM_ROOT, "conf/NmsSessionsBE.conf"))))//No I18N
        {
            String line;
            while ((line = br.readLine()) != null)
            {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                {
                    continue;
                }
                Class.forName(line).getConstructor(MainSocketSessionBE.class).newInstance(mssbe);
            }
        }
        catch (Exception e)
        {
            NmsLogMgr.MISCERR.fail("MainSocketServerBE: cannot create the module sessions", e);//No I18N
        }
    }
}
