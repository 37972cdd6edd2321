package com.adventnet.appmanager.server.cleanup;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;

/**
 * The data-cleanup check run at start when am.datacleanup.process.check is set: removes the parent-child rows of
 * monitors that are gone, then clears the check.
 */
public class AMDataCleanupUtil
{
    public void checkDataCleanUp() throws Exception
    {
        int n = AMConnectionPool.executeUpdateStmt("delete from AM_PARENTCHILDMAPPER where CHILDID<>-1 and CHILDID not in (select RESOURCEID from AM_ManagedObject)");//No I18N
        AMLog.debug("AMDataCleanupUtil: removed " + n + " stray rows");//No I18N
        DBUtil.insertOrUpdateGlobalConfigValue("am.datacleanup.process.check", "false");//No I18N
    }
}
