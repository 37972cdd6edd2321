/*
 * Each reader drains one stream on its own thread, and several readers may share the same
 * FileWriter.
 */
package com.calvodex.appmanager.ppm;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Copies each line of a child process's output into the upgrade log until the stream ends. */
public class ReaderThread extends Thread
{
    private final InputStream in;
    private final FileWriter log;

    public ReaderThread(InputStream in, FileWriter log)
    {
        this.in = in;
        this.log = log;
    }

    public void run()
    {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in)))
        {
            String line;
            while ((line = br.readLine()) != null)
            {
                // Locking on the shared writer keeps lines from different readers whole. Flushing
                // inside the lock puts each line on disk right away.
                synchronized (log)
                {
                    log.write("\n " + line);
                    log.flush();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
