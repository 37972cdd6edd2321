/*
 * A named thread that, when the audit table exists, runs one delete of every AM_AUDITLOG row whose
 * AUDITTIME is before now minus the retention days. Failures are only logged, and the finally
 * block releases the statement and the pooled connection on every path, including the early
 * return.
 */
package com.me.apm.server.audit;

import java.sql.PreparedStatement;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;

/** Started at start: deletes the audit rows older than am.audit.retention.days (AM_GLOBALCONFIG, default 90). */
public class AuditTableCleanUp extends Thread
{
    public AuditTableCleanUp()
    {
        super("AuditTableCleanUp");//No I18N
    }

    public void run()
    {
        String days = DBUtil.getGlobalConfigValue("am.audit.retention.days");//No I18N
        PreparedStatement ps = null;
        try
        {
            if (!DBUtil.isTableExists("AM_AUDITLOG"))//No I18N
            {
                return;
            }
            ps = AMConnectionPool.getPreparedStatement("delete from AM_AUDITLOG where AUDITTIME < ?");//No I18N
            // The 90-day default gives a cutoff 7,776,000,000 ms before now; a non-numeric setting
            // throws here, so nothing is deleted.
            ps.setLong(1, System.currentTimeMillis() - Long.parseLong(days == null ? "90" : days.trim()) * 24 * 60 * 60 * 1000L);
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            AMLog.debug("AuditTableCleanUp: " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
            AMConnectionPool.releaseConnection();
        }
    }
}
