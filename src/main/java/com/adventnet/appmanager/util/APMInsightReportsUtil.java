package com.adventnet.appmanager.util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;

/**
 * Report data of APM Insight: each instance keeps its values in a table of its own, named by the attribute's data table
 * (AM_ATTRIBUTES_EXT.DATATABLE of the attributes archived into AM_APM_Insight_MinMaxAvgData) plus a suffix. A derived
 * attribute's VALUE_COL is an expression over that table's columns.
 */
public class APMInsightReportsUtil
{
    public static List<String> reportSupportedTables = new ArrayList<String>(DBQueryUtil.getVectorResponseForQuery("select distinct DATATABLE from AM_ATTRIBUTES_EXT where ARCHIVEDDATA_TABLENAME='AM_APM_Insight_MinMaxAvgData' and DATATABLE is not null"));//No I18N

    /** The instance tables in the database whose names start with a report-supported table name. */
    public static List<String> getInsightCurrentTableForReports()
    {
        List<String> tables = new ArrayList<String>();
        ResultSet rs = null;
        try
        {
            rs = AMConnectionPool.getConnection().getMetaData().getTables(null, null, null, new String[] {"TABLE"});//No I18N
            while (rs.next())
            {
                String name = rs.getString("TABLE_NAME");//No I18N
                for (String prefix : reportSupportedTables)
                {
                    if (name.toLowerCase().startsWith(prefix.toLowerCase()) && name.length() > prefix.length())
                    {
                        tables.add(name);
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            AMLog.debug("APMInsightReportsUtil.getInsightCurrentTableForReports: " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closeResultSet(rs);
        }
        return tables;
    }

    /** True when the value column of one of the (comma-separated) attributes is an expression, not a column name. */
    public static boolean isDerivedAttribute(String attributeID)
    {
        String ids = attributeID == null ? "" : attributeID.replace(" ", "");
        if (!ids.matches("\\d+(,\\d+)*"))
        {
            return false;
        }
        for (String col : DBQueryUtil.getVectorResponseForQuery("select VALUE_COL from AM_ATTRIBUTES_EXT where ATTRIBUTEID in (" + ids + ")"))//No I18N
        {
            if (col != null && !col.matches("\\w+"))
            {
                return true;
            }
        }
        return false;
    }

    /** Hourly min/max/sum/count of the attribute's expression over the instance table's rows in [startTime, endTime]. */
    public static void archiveDataForDerivedAttributes(String tableName, String attributeID, String attributeColumnName, String resourceColumnName, long startTime, long endTime, String archiveDataTableName)
    {
        String ids = attributeID.replace(" ", "");
        String table = tableName;
        String archive = archiveDataTableName;
        if (!ids.matches("\\d+(,\\d+)*") || !table.matches("\\w+") || !archive.matches("\\w+") || !resourceColumnName.matches("\\w+"))
        {
            return;
        }
        String expr = "(" + attributeColumnName + ")";
        String query = "insert into " + archive + " select " + endTime + "," + table + "." + resourceColumnName + ",1,AM_ATTRIBUTES.ATTRIBUTEID,min" + expr + ",max" + expr + ",sum" + expr + ",count" + expr//No I18N
            + ",-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1 from " + table + ",AM_ATTRIBUTES where AM_ATTRIBUTES.ATTRIBUTEID in (" + ids + ") and " + table + ".COLLECTIONTIME between " + startTime + " and " + endTime//No I18N
            + " and " + expr + " is not null group by " + table + "." + resourceColumnName + ",AM_ATTRIBUTES.ATTRIBUTEID";//No I18N
        DBQueryUtil.executeUpdateStmt(query);
    }
}
