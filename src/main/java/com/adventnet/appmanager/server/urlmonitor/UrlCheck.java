package com.adventnet.appmanager.server.urlmonitor;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

/** Start check of the URL monitors: a URL monitor without a display name gets its resource name (the URL). */
public class UrlCheck
{
    public static void urlEnabledAndNameCheck()
    {
        try
        {
            AMConnectionPool.executeUpdateStmt("update AM_ManagedObject set DISPLAYNAME=RESOURCENAME where TYPE='UrlMonitor' and (DISPLAYNAME is null or DISPLAYNAME='')");//No I18N
        }
        catch (Exception e)
        {
            AMLog.debug("UrlCheck.urlEnabledAndNameCheck: " + e.getMessage());//No I18N
        }
    }
}
