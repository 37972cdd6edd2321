package com.me.apm.server.audit;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

/** Started at start: makes the audit table (AM_AUDITLOG) when it is missing. */
public class AuditTableHandler extends Thread
{
    public AuditTableHandler()
    {
        super("AuditTableHandler");//No I18N
    }

    public void run()
    {
        try
        {
            AMConnectionPool.executeUpdateStmt("create table if not exists AM_AUDITLOG (ID BIGSERIAL PRIMARY KEY, AUDITTYPE INT, RESOURCEID BIGINT, MESSAGEKEY TEXT, PARAMS TEXT, AUDITTIME BIGINT)");//No I18N
        }
        catch (Exception e)
        {
            AMLog.debug("AuditTableHandler: " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.releaseConnection();
        }
    }
}
