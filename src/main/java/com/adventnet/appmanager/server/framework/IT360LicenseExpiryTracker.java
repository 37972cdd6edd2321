package com.adventnet.appmanager.server.framework;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.management.scheduler.Scheduler;

/** IT360 builds: logs each day whether the server runs without a registered licence. */
public class IT360LicenseExpiryTracker implements Runnable
{
    public void run()
    {
        String type = FreeEditionDetails.getFreeEditionDetails().getUserType();
        if (!"R".equals(type))//No I18N
        {
            AMLog.logLicenseRegisterInfo("IT360LicenseExpiryTracker: no registered licence (user type " + type + ")");//No I18N
        }
        Scheduler main = Scheduler.getScheduler("main");//No I18N
        if (main != null)
        {
            main.scheduleTask(this, System.currentTimeMillis() + 24 * 60 * 60 * 1000L);
        }
    }
}
