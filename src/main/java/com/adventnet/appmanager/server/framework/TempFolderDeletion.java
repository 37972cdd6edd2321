/*
 * Walks the temp folder under the webnms.rootdir property depth-first and deletes the entries last
 * modified more than a day before the run. It logs the count, then schedules itself again one day
 * later.
 */
package com.adventnet.appmanager.server.framework;

import java.io.File;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.management.scheduler.Scheduler;

/** Deletes the files under <home>/temp older than a day; runs daily on the "main" scheduler (admin server). */
public class TempFolderDeletion implements Runnable
{
    static final long DAY = 24 * 60 * 60 * 1000L;

    public void run()
    {
        File temp = new File(System.getProperty("webnms.rootdir", "."), "temp");//No I18N
        int deleted = delete(temp, System.currentTimeMillis() - DAY);
        AMLog.debug("TempFolderDeletion: deleted " + deleted + " files from " + temp);//No I18N
        Scheduler main = Scheduler.getScheduler("main");//No I18N
        if (main != null)
        {
            main.scheduleTask(this, System.currentTimeMillis() + DAY);
        }
    }

    private static int delete(File dir, long before)
    {
        int n = 0;
        File[] files = dir.listFiles();
        // listFiles returns null for a missing or unreadable folder, which counts as nothing
        // deleted.
        if (files == null)
        {
            return 0;
        }
        for (File f : files)
        {
            // Children are handled first; a folder is removed only if its own delete succeeds, and
            // that fails while it still holds entries.
            if (f.isDirectory())
            {
                n += delete(f, before);
            }
            if (f.lastModified() < before && f.delete())
            {
                n++;
            }
        }
        return n;
    }
}
