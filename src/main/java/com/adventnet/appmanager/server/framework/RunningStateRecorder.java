/*
 * Appends one line per interval to a file from a single daemon thread. start and stop guard that
 * thread under the object's lock, and stop interrupts it, which ends the loop. getInstance keeps
 * the first file it is given and ignores any file passed later.
 */
package com.adventnet.appmanager.server.framework;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.adventnet.appmanager.logging.AMLog;

/**
 * Records the server's running state (heap in use, live threads) to a file every interval seconds, one line each,
 * with the time in the given date format (am.logRunningState in AMServer.properties turns it on).
 */
public class RunningStateRecorder implements Runnable
{
    private static RunningStateRecorder instance;
    private final File file;
    private String fileFormat = "yyyy-MM-dd HH:mm:ss";//No I18N
    private int recordInterval = 60;
    private Thread thread;

    public RunningStateRecorder(File file)
    {
        this.file = file;
    }

    public static synchronized RunningStateRecorder getInstance(File file)
    {
        if (instance == null)
        {
            instance = new RunningStateRecorder(file);
        }
        return instance;
    }

    public void setfileFormat(String format)
    {
        if (format != null && !format.trim().isEmpty())
        {
            fileFormat = format.trim();
        }
    }

    /** Seconds between two records. */
    public void setRecordInterval(int seconds)
    {
        // Values below one are raised to one, so zero or negative input never makes the loop run
        // without pausing.
        recordInterval = Math.max(1, seconds);
    }

    public synchronized void start()
    {
        if (thread == null)
        {
            thread = new Thread(this, "RunningStateRecorder");//No I18N
            thread.setDaemon(true);
            thread.start();
        }
    }

    public synchronized void stop()
    {
        if (thread != null)
        {
            thread.interrupt();
            thread = null;
        }
    }

    public void run()
    {
        if (file.getParentFile() != null)
        {
            file.getParentFile().mkdirs();
        }
        while (!Thread.currentThread().isInterrupted())
        {
            Runtime rt = Runtime.getRuntime();
            // The file is reopened in append mode on each pass, so earlier lines are kept.
            try (FileWriter fw = new FileWriter(file, true))
            {
                fw.write(new SimpleDateFormat(fileFormat).format(new Date()) + " heapUsedMB=" + ((rt.totalMemory() - rt.freeMemory()) >> 20)//No I18N
                    + " threads=" + ManagementFactory.getThreadMXBean().getThreadCount() + "\n");//No I18N
                // The sleep runs inside the try, so the writer closes only after the wait ends; an
                // interrupt here closes it and ends the thread.
                Thread.sleep(recordInterval * 1000L);
            }
            catch (InterruptedException e)
            {
                return;
            }
            catch (Exception e)
            {
                AMLog.debug("RunningStateRecorder: " + e.getMessage());//No I18N
                // After an error the thread field stays set, so start begins no new thread until
                // stop has been called.
                return;
            }
        }
    }
}
