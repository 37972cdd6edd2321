package com.adventnet.appmanager.util;

import com.adventnet.appmanager.logging.AMLog;

/**
 * Start migration of the parent-child mapping: drops the rows that map a monitor to itself or repeat a pair (the
 * marker rows with -1 stay). The admin server does it for the whole table, a managed server for its own id block.
 */
public class AMParentChildMapperMigration
{
    public static void startMigrationProcess()
    {
        migrate("");
    }

    public static void migrateManagedServerParentChildTable()
    {
        long start = Long.parseLong(EnterpriseUtil.getDistributedStartResourceId());
        migrate(" and a.CHILDID >= ? and a.CHILDID < ?", start, start + EnterpriseUtil.RANGE);//No I18N
    }

    /** where: "" for the whole table, else " and ..." on the rows of alias a, its ? placeholders set to params in order. */
    private static void migrate(String where, Object... params)
    {
        try
        {
            int self = DBUtil.executeUpdate("delete from AM_PARENTCHILDMAPPER a where a.PARENTID=a.CHILDID and a.PARENTID<>-1" + where, params);//No I18N
            int dup = DBUtil.executeUpdate("delete from AM_PARENTCHILDMAPPER a using AM_PARENTCHILDMAPPER b where a.PARENTID=b.PARENTID and a.CHILDID=b.CHILDID and a.RELATIONSHIPID>b.RELATIONSHIPID and a.PARENTID<>-1" + where, params);//No I18N
            AMLog.debug("AMParentChildMapperMigration: removed " + self + " self and " + dup + " repeated rows");//No I18N
        }
        catch (Exception e)
        {
            AMLog.debug("AMParentChildMapperMigration: " + e.getMessage());//No I18N
        }
    }
}
