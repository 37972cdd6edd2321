package com.adventnet.appmanager.server.confmonitor;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.sql.PreparedStatement;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

public class ConfMonitorUtil
{
    private static final ConfMonitorUtil INSTANCE = new ConfMonitorUtil();

    public static ConfMonitorUtil getInstance()
    {
        return INSTANCE;
    }

    /** The quote that wraps the (mixed-case) value columns of the data tables. */
    public static String getSpecialCharToAppend()
    {
        return com.adventnet.appmanager.db.DBQueryUtil.getSpecialCharToAppend();
    }

    /**
     * The data tables of an attribute's conf monitor, keyed by table prefix (the attribute's DATATABLE): every table
     * named prefix or prefix_&lt;suffix&gt;. The period is not used to narrow them.
     */
    public HashMap getTablesForAttribute(String attributeId, Long startTime, Long endTime)
    {
        HashMap<String, ArrayList<String>> result = new HashMap<String, ArrayList<String>>();
        String[] ext = com.adventnet.appmanager.util.DBUtil.getAttributeExtDetails(attributeId);
        if (ext == null || ext[0] == null)
        {
            return result;
        }
        result.put(ext[0], com.adventnet.appmanager.util.DBUtil.getTablesOfName(ext[0]));
        return result;
    }

    /** The column names of the prefix's table. */
    public ArrayList getAttlistForPrefix(String prefix)
    {
        ArrayList<String> columns = new ArrayList<String>();
        try (ResultSet rs = com.adventnet.appmanager.db.AMConnectionPool.getConnection().getMetaData().getColumns(null, null, prefix.toLowerCase(), null))
        {
            while (rs.next())
            {
                columns.add(rs.getString("COLUMN_NAME").toUpperCase());//No I18N
            }
        }
        catch (java.sql.SQLException e)
        {
            com.adventnet.appmanager.logging.AMLog.debug("ConfMonitorUtil.getAttlistForPrefix " + prefix + ": " + e.getMessage());//No I18N
        }
        return columns;
    }

    /** The data table the attribute used in [from, to]: the one in use since the latest start at or before to; null when none. */
    public String getDataTableForGivenID(String attributeID, long from, long to)
    {
        java.sql.PreparedStatement ps = null;
        java.sql.ResultSet rs = null;
        try
        {
            ps = com.adventnet.appmanager.db.AMConnectionPool.getPreparedStatement("select DATATABLE from AM_CONFMONITOR_DATATABLES where ATTRIBUTEID=? and STARTTIME<=? order by STARTTIME desc");//No I18N
            ps.setLong(1, Long.parseLong(attributeID.trim()));
            ps.setLong(2, to);
            rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
        catch (Exception e)
        {
            com.adventnet.appmanager.logging.AMLog.debug("ConfMonitorUtil.getDataTableForGivenID " + attributeID + ": " + e.getMessage());//No I18N
            return null;
        }
        finally
        {
            com.adventnet.appmanager.db.AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }

    /** The poll interval (minutes) of a monitor's data-collection component (AM_DCCOMPONENTS), -1 when it has none. */
    public long getDCCPollFrequency(String component, long resourceId)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select POLLINTERVAL from AM_DCCOMPONENTS where RESOURCEID=? and COMPONENTNAME=?");//No I18N
            ps.setLong(1, resourceId);
            ps.setString(2, component);
            rs = ps.executeQuery();
            return rs.next() && rs.getObject(1) != null ? rs.getLong(1) : -1;
        }
        catch (Exception e)
        {
            AMLog.debug("ConfMonitorUtil.getDCCPollFrequency " + resourceId + " " + component + ": " + e.getMessage());//No I18N
            return -1;
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }
}
