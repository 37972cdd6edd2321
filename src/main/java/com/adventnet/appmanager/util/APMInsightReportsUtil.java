package com.adventnet.appmanager.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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
        for (String col : values("select VALUE_COL from AM_ATTRIBUTES_EXT where ATTRIBUTEID" + DBQueryUtil.getInPreparedStmt(ids.split(",").length), ids.split(",")))//No I18N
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
        if (!ids.matches("\\d+(,\\d+)*") || !tableName.matches("\\w+") || !archiveDataTableName.matches("\\w+") || !resourceColumnName.matches("\\w+"))
        {
            return;
        }
        String[] idList = ids.split(",");
        String expr = "(" + attributeColumnName + ")";
        String query = "insert into " + archiveDataTableName + " select ?," + tableName + "." + resourceColumnName + ",1,AM_ATTRIBUTES.ATTRIBUTEID,min" + expr + ",max" + expr + ",sum" + expr + ",count" + expr//No I18N
            + ",-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1 from " + tableName + ",AM_ATTRIBUTES where AM_ATTRIBUTES.ATTRIBUTEID" + DBQueryUtil.getInPreparedStmt(idList.length) + "and " + tableName + ".COLLECTIONTIME between ? and ?"//No I18N
            + " and " + expr + " is not null group by " + tableName + "." + resourceColumnName + ",AM_ATTRIBUTES.ATTRIBUTEID";//No I18N
        PreparedStatement ps = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement(query);
            int i = 1;
            ps.setLong(i++, endTime);
            for (String id : idList)
            {
                ps.setLong(i++, Long.parseLong(id));
            }
            ps.setLong(i++, startTime);
            ps.setLong(i, endTime);
            ps.executeUpdate();
        }
        catch (SQLException e)
        {
            AMLog.fatal("APMInsightReportsUtil.archiveDataForDerivedAttributes " + tableName + ": " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    private static List<String> values(String query, String[] ids)
    {
        List<String> values = new ArrayList<String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement(query);
            for (int i = 0; i < ids.length; i++)
            {
                ps.setLong(i + 1, Long.parseLong(ids[i]));
            }
            rs = ps.executeQuery();
            while (rs.next())
            {
                values.add(rs.getString(1));
            }
        }
        catch (SQLException e)
        {
            AMLog.debug("APMInsightReportsUtil: " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return values;
    }
}
