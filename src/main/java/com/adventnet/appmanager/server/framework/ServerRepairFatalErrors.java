package com.adventnet.appmanager.server.framework;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

/**
 * Repairs the server tables: fills the display name a managed object lacks and removes parent-child rows whose
 * monitor is gone (the marker rows with id -1 stay).
 */
public class ServerRepairFatalErrors
{
    public static void fillMissingEntriesInServerTables(RepairOperation op)
    {
        try
        {
            int n = AMConnectionPool.executeUpdateStmt("update AM_ManagedObject set DISPLAYNAME=RESOURCENAME where DISPLAYNAME is null");//No I18N
            AMLog.debug("ServerRepairFatalErrors (" + op + "): display names filled " + n);//No I18N
        }
        catch (Exception e)
        {
            AMLog.debug("ServerRepairFatalErrors.fillMissingEntriesInServerTables: " + e.getMessage());//No I18N
        }
    }

    public static void removeStrayEntriesInServerAndPreConfTables(RepairOperation op)
    {
        try
        {
            int n = AMConnectionPool.executeUpdateStmt("delete from AM_PARENTCHILDMAPPER where CHILDID<>-1 and CHILDID not in (select RESOURCEID from AM_ManagedObject)");//No I18N
            AMLog.debug("ServerRepairFatalErrors (" + op + "): stray parent-child rows removed " + n);//No I18N
        }
        catch (Exception e)
        {
            AMLog.debug("ServerRepairFatalErrors.removeStrayEntriesInServerAndPreConfTables: " + e.getMessage());//No I18N
        }
    }
}
