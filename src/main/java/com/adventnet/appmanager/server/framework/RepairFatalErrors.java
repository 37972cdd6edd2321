package com.adventnet.appmanager.server.framework;

import com.adventnet.management.scheduler.Scheduler;

/** Repairs the server tables every hour on the "FatalErrorHandler" scheduler. */
public class RepairFatalErrors implements Runnable
{
    public void run()
    {
        ServerRepairFatalErrors.fillMissingEntriesInServerTables(RepairOperation.EXECUTED_PERIODICALLY);
        Scheduler s = Scheduler.getScheduler("FatalErrorHandler");//No I18N
        if (s != null)
        {
            s.scheduleTask(this, System.currentTimeMillis() + 60 * 60 * 1000L);
        }
    }
}
