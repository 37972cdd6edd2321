package com.adventnet.appmanager.db;

import java.sql.ResultSet;
import java.util.Vector;

import com.adventnet.appmanager.logging.AMLog;

/** MySQL: finds the tables marked crashed and repairs them. Other databases have nothing to repair here. */
public class RepairTables
{
    public static Vector getCorruptedTables()
    {
        Vector tables = new Vector();
        if (!DBQueryUtil.isMysql())
        {
            return tables;
        }
        ResultSet rs = null;
        try
        {
            rs = AMConnectionPool.executeQueryStmt("show table status where Comment like '%crashed%'");//No I18N
            while (rs.next())
            {
                tables.add(rs.getString("Name"));//No I18N
            }
        }
        catch (Exception e)
        {
            AMLog.debug("RepairTables.getCorruptedTables: " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closeStatement(rs);
        }
        return tables;
    }

    /** useFrm rebuilds the table from its definition file. */
    public static void RepairTable(String table, boolean useFrm)
    {
        try
        {
            AMConnectionPool.executeUpdateStmt("repair table " + table + (useFrm ? " USE_FRM" : ""));//No I18N
            AMLog.info("RepairTables: repaired " + table);//No I18N
        }
        catch (Exception e)
        {
            AMLog.fatal("RepairTables: can't repair " + table, e);//No I18N
        }
    }
}
