package com.adventnet.appmanager.server.framework;

import java.net.NetworkInterface;
import java.util.Enumeration;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.management.scheduler.Scheduler;

/**
 * Watches whether the host has a network interface up (other than loopback) and logs each change; runs every 10
 * minutes on the "main" scheduler.
 */
public class NetworkWatcher implements Runnable
{
    private static Boolean lastUp = null;

    public void run()
    {
        boolean up = isNetworkUp();
        if (lastUp == null || lastUp != up)
        {
            AMLog.info("NetworkWatcher: network " + (up ? "up" : "down"));//No I18N
            lastUp = up;
        }
        Scheduler main = Scheduler.getScheduler("main");//No I18N
        if (main != null)
        {
            main.scheduleTask(this, System.currentTimeMillis() + 10 * 60 * 1000L);
        }
    }

    static boolean isNetworkUp()
    {
        try
        {
            for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();)
            {
                NetworkInterface ni = e.nextElement();
                if (ni.isUp() && !ni.isLoopback())
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            AMLog.debug("NetworkWatcher: " + e.getMessage());//No I18N
        }
        return false;
    }
}
