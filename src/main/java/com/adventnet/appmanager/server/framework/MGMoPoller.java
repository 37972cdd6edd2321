package com.adventnet.appmanager.server.framework;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.management.scheduler.Scheduler;

/**
 * The monitor-group poller: each row of AM_MGPOLLER is a monitor group (HAID) polled every "pollinterval" minutes by
 * its POLLERCLASS (an MGMoPollerInf); the row's other columns are the poll's arguments, by column name (integer
 * columns as Integer, left out when empty; the rest as text, empty when not set).
 */
public class MGMoPoller implements Runnable
{
    /** How often the poll task looks for groups that are due. */
    static final long CHECK_INTERVAL = 60 * 1000L;

    private static final Map<Long, Long> nextPollTime = new ConcurrentHashMap<Long, Long>();

    /** Starts the poll task on the platform's "main" scheduler. */
    public static void start()
    {
        Scheduler.getScheduler("main").scheduleTask(new MGMoPoller(), System.currentTimeMillis());//No I18N
    }

    public void run()
    {
        try
        {
            pollDueGroups(System.currentTimeMillis());
        }
        catch (Throwable t)
        {
            AMLog.fatal("MGMoPoller: poll failed", t);//No I18N
        }
        finally
        {
            AMConnectionPool.releaseConnection();
            Scheduler.getScheduler("main").scheduleTask(this, System.currentTimeMillis() + CHECK_INTERVAL);//No I18N
        }
    }

    /** Polls every group whose poll interval has passed since its last poll. */
    public static void pollDueGroups(long now) throws Exception
    {
        Map<Long, HashMap<String, Object>> groups = new HashMap<Long, HashMap<String, Object>>();
        ResultSet rs = null;
        try
        {
            rs = AMConnectionPool.executeQueryStmt("select * from AM_MGPOLLER");//No I18N
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next())
            {
                HashMap<String, Object> args = new HashMap<String, Object>();
                for (int i = 1; i <= md.getColumnCount(); i++)
                {
                    Object value = md.getColumnType(i) == Types.INTEGER ? rs.getObject(i) : (rs.getString(i) == null ? "" : rs.getString(i));
                    if (value != null)
                    {
                        args.put(md.getColumnLabel(i), value);
                    }
                }
                groups.put(rs.getLong("HAID"), args);//No I18N
            }
        }
        finally
        {
            AMConnectionPool.closeStatement(rs);
        }
        for (Map.Entry<Long, HashMap<String, Object>> group : groups.entrySet())
        {
            Long due = nextPollTime.get(group.getKey());
            if (due == null || due <= now)
            {
                Object interval = group.getValue().get("pollinterval");//No I18N
                nextPollTime.put(group.getKey(), now + (interval == null ? 5 : (Integer) interval) * 60 * 1000L);
                pollGroup(String.valueOf(group.getKey()), group.getValue());
            }
        }
    }

    /** One poll of the group by its poller class (the "pollerclass" argument). */
    public static void pollGroup(String haid, HashMap<String, Object> args)
    {
        try
        {
            MGMoPollerInf poller = (MGMoPollerInf) Class.forName((String) args.get("pollerclass")).getDeclaredConstructor().newInstance();//No I18N
            poller.setResID(haid);
            poller.initiateDC(args);
        }
        catch (Exception e)
        {
            AMLog.fatal("MGMoPoller: group " + haid + " not polled", e);//No I18N
        }
    }
}
