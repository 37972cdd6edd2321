package com.me.apm.eventlog.util;

import java.sql.PreparedStatement;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

/** Event log rules of monitor groups: a group's rules (AM_EVENTLOG_GROUPRULES) apply to its monitors (AM_EVENTLOG_MONITORRULES). */
public class EventLogUtil
{
    /** Gives the monitors (comma list) the event log rules of the group. */
    public static void applyEventLogRules(String haid, String resourceIds)
    {
        PreparedStatement ps = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("insert into AM_EVENTLOG_MONITORRULES (RESOURCEID, RULEID, HAID) select ?, RULEID, HAID from AM_EVENTLOG_GROUPRULES where HAID=?");//No I18N
            for (String id : resourceIds.split(","))
            {
                try
                {
                    ps.setLong(1, Long.parseLong(id.trim()));
                    ps.setLong(2, Long.parseLong(haid));
                    ps.executeUpdate();
                }
                catch (Exception e)
                {
                    AMLog.debug("EventLogUtil.applyEventLogRules " + haid + " " + id + ": " + e.getMessage());//No I18N
                }
            }
        }
        catch (Exception e)
        {
            AMLog.debug("EventLogUtil.applyEventLogRules " + haid + ": " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    /** Takes the group's event log rules off the monitors. */
    public static void removemonitorFromEventLog(String[] monitors, String haid)
    {
        PreparedStatement ps = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("delete from AM_EVENTLOG_MONITORRULES where RESOURCEID=? and HAID=?");//No I18N
            for (String id : monitors)
            {
                ps.setLong(1, Long.parseLong(id.trim()));
                ps.setLong(2, Long.parseLong(haid));
                ps.executeUpdate();
            }
        }
        catch (Exception e)
        {
            AMLog.debug("EventLogUtil.removemonitorFromEventLog " + haid + ": " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }
}
