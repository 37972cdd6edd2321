/*
 * Walks every resource folder under the WPA path and parses each date folder's name with
 * WPAUtil.DATE_FORMATTER. A folder whose whole day ended at or before the cutoff is deleted. The
 * task then schedules itself a day later on the WPA_DataCleanUp scheduler, when that scheduler
 * exists.
 */
package com.adventnet.appmanager.server.cleanup;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.management.scheduler.Scheduler;
import com.calvodex.appmanager.util.WPAUtil;

/**
 * Deletes the website performance analyzer's screenshot folders (wpa/Resources/&lt;resid&gt;/&lt;dd-MM-yyyy&gt;) older than
 * the retention in days (global setting wpaDataRetentionDays, 30 by default), then runs again a day later.
 */
public class WPADataCleanUp implements Runnable
{
    private static final long DAY = 24L * 60 * 60 * 1000;

    public void run()
    {
        String days = DBUtil.getGlobalConfigValue("wpaDataRetentionDays");//No I18N
        // A non-numeric setting throws here, before any folder is touched and before the
        // reschedule, which ends the daily chain.
        long retention = days == null ? 30 : Long.parseLong(days.trim());
        long oldest = System.currentTimeMillis() - retention * DAY;
        SimpleDateFormat format = new SimpleDateFormat(WPAUtil.DATE_FORMATTER);
        File[] resources = new File(WPAUtil.getWPAFilePath()).listFiles();
        for (File resource : resources == null ? new File[0] : resources)
        {
            File[] dates = resource.listFiles();
            for (File date : dates == null ? new File[0] : dates)
            {
                try
                {
                    Date day = format.parse(date.getName());
                    // With 30 days at noon on day D the cutoff is noon of D-30: a folder for D-31
                    // ends at midnight of D-30 and is deleted, while one for D-30 ends after the
                    // cutoff and is kept.
                    if (day.getTime() + DAY <= oldest)
                    {
                        AMLog.debug("WPADataCleanUp :: deleting " + date.getPath());//No I18N
                        WPAUtil.deleteFolder(date.getPath());
                    }
                }
                catch (Exception e)
                {
                    // A name that doesn't parse, or a failed delete, skips only that folder.
                    AMLog.debug("WPADataCleanUp :: skipped " + date.getPath() + " :: " + e.getMessage());//No I18N
                }
            }
        }
        Scheduler scheduler = Scheduler.getScheduler("WPA_DataCleanUp");//No I18N
        if (scheduler != null)
        {
            scheduler.scheduleTask(this, System.currentTimeMillis() + DAY);
        }
    }
}
