package com.adventnet.appmanager.server.framework.rum;

import java.util.Calendar;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.management.scheduler.Scheduler;
import com.calvodex.appmanager.util.RUMUtil;

/** Resets the RUM monitors' used page views (RUMUtil) once a month, at the first run in a new month, then waits for the next. */
public class RUMPageViewsQuotaResetter implements Runnable
{
    public void run()
    {
        Calendar now = Calendar.getInstance();
        String month = now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1);
        if (!month.equals(DBUtil.getGlobalConfigValue("am.rum.pageviews.month")))//No I18N
        {
            RUMUtil.resetPageViewsUsedQuota();
            DBUtil.insertOrUpdateGlobalConfigValue("am.rum.pageviews.month", month);//No I18N
            AMLog.debug("RUMPageViewsQuotaResetter: page views quota reset for " + month);//No I18N
        }
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 0);
        next.add(Calendar.MONTH, 1);
        Scheduler s = Scheduler.getScheduler("RUM_PageViewsUsedQuotaResetter");//No I18N
        if (s != null)
        {
            s.scheduleTask(this, next.getTimeInMillis());
        }
    }
}
