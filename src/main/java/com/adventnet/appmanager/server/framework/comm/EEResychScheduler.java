package com.adventnet.appmanager.server.framework.comm;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.management.scheduler.Scheduler;

/** Managed server: the "EEResync" scheduler that resyncs with the admin server (started once). */
public class EEResychScheduler
{
    public static void initiateEEScheduler()
    {
        Scheduler.createScheduler("EEResync", 1).start();//No I18N
        AMLog.debug("EEResychScheduler: started");//No I18N
    }
}
