package com.adventnet.appmanager.server.framework;

import java.util.Vector;

import com.adventnet.appmanager.db.RepairTables;
import com.adventnet.management.scheduler.Scheduler;

/** Repairs the corrupted tables (MySQL), then runs again on the "main" scheduler after 30 minutes. */
public class RepairTablesPeriodically implements Runnable
{
    public void run()
    {
        Vector tables = RepairTables.getCorruptedTables();
        for (int i = 0; i < tables.size(); i++)
        {
            RepairTables.RepairTable((String) tables.get(i), false);
        }
        Scheduler main = Scheduler.getScheduler("main");//No I18N
        if (main != null)
        {
            main.scheduleTask(this, System.currentTimeMillis() + 30 * 60 * 1000L);
        }
    }
}
