package com.adventnet.appmanager.server.framework;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

/** Removes the parent-child rows of managed objects that no longer exist (started at start on MySQL and MSSQL). */
public class QMMoCleaner implements Runnable
{
    public void run()
    {
        try
        {
            AMConnectionPool.executeUpdateStmt("delete from AM_PARENTCHILDMAPPER where PARENTID<>-1 and PARENTID not in (select RESOURCEID from AM_ManagedObject)");//No I18N
        }
        catch (Exception e)
        {
            AMLog.debug("QMMoCleaner: " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.releaseConnection();
        }
    }
}
