package com.adventnet.appmanager.util;

import java.sql.PreparedStatement;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

/** Downtime schedules and the admin server's record of what managed servers must be sent. */
public class DowntimeScheduleUtil
{
    /** Marks the group to be sent to the managed servers with the action (add, edit, delete). */
    public static void updateMASSYNCHDETAILS(String haid, String action)
    {
        PreparedStatement ps = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("insert into AM_MAS_SYNCHDETAILS (RESOURCEID, ACTION, MODTIME) values (?, ?, ?)");//No I18N
            ps.setLong(1, Long.parseLong(haid));
            ps.setString(2, action);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            AMLog.debug("DowntimeScheduleUtil.updateMASSYNCHDETAILS " + haid + ": " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }
}
