package com.adventnet.appmanager.server.archiver;

import java.util.Calendar;
import java.util.Date;

import com.adventnet.management.scheduler.Scheduler;

/** Time rounding to the archive periods (the hour, the day, the month), in the server's time zone. */
public class ArchiverUtil
{
    /** The start of the hour that holds t. */
    public static long roundOffBackWard(long t)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(t);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** The start of the hour after the one that holds t (always later than t). */
    public static long roundOffForWard(long t)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(roundOffBackWard(t));
        cal.add(Calendar.HOUR_OF_DAY, 1);
        return cal.getTimeInMillis();
    }

    /** The next hour boundary strictly after t. */
    public static long nearestHour(long t)
    {
        return roundOffForWard(t);
    }

    /** The daily roll-up runs at the next midnight. */
    public static Date getDailyReportGenerationDate(long now)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(roundOffBackWard(now));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    /** The monthly roll-up runs at midnight on the first day of the next month. */
    public static Date getMonthlyReportGenerationDate(long now)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getDailyReportGenerationDate(now).getTime());
        cal.add(Calendar.DAY_OF_MONTH, -1);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, 1);
        return cal.getTime();
    }

    /** True for the pass made in the first hour of the day (the one that closes the previous day). */
    public static boolean isMidnightArchiving()
    {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 0;
    }

    /** Runs the archiver's hourly pass on the "Archiving" scheduler one minute after each hour; returns the archiver. */
    public static DataArchiver scheduleHourlyArchiving(final DataArchiver archiver)
    {
        final Scheduler scheduler = Scheduler.getScheduler("Archiving");//No I18N
        scheduler.scheduleTask(new Runnable()
        {
            public void run()
            {
                try
                {
                    archiver.archiveData();
                }
                finally
                {
                    scheduler.scheduleTask(this, nearestHour(System.currentTimeMillis()) + 60000L);
                }
            }
        }, nearestHour(System.currentTimeMillis()) + 60000L);
        return archiver;
    }
}
