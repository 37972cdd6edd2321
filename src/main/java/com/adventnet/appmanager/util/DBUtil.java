package com.adventnet.appmanager.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

/**
 * Database lookups shared by the product: global settings (AM_GLOBALCONFIG), server settings (AM_SERVERCONFIG)
 * and plain row reads.
 */
public class DBUtil
{
    public static String getGlobalConfigValue(String name)
    {
        return getConfigValue("AM_GLOBALCONFIG", name);//No I18N
    }

    public static boolean getGlobalConfigValueasBoolean(String name)
    {
        return "true".equalsIgnoreCase(getGlobalConfigValue(name));//No I18N
    }

    public static boolean hasGlobalConfigValue(String name)
    {
        return getGlobalConfigValue(name) != null;
    }

    public static void insertIntoGlobalConfig(String name, String value) throws SQLException
    {
        PreparedStatement ps = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("insert into AM_GLOBALCONFIG (NAME, VALUE) values (?, ?)");//No I18N
            ps.setString(1, name);
            ps.setString(2, value);
            ps.executeUpdate();
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    /** Returns the number of rows updated (0 when the name has no row). */
    public static int updateGlobalConfigValue(String name, String value)
    {
        PreparedStatement ps = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("update AM_GLOBALCONFIG set VALUE=? where NAME=?");//No I18N
            ps.setString(1, value);
            ps.setString(2, name);
            return ps.executeUpdate();
        }
        catch (SQLException e)
        {
            AMLog.debug("DBUtil.updateGlobalConfigValue " + name + ": " + e.getMessage());//No I18N
            return 0;
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    public static void insertOrUpdateGlobalConfigValue(String name, String value)
    {
        try
        {
            if (updateGlobalConfigValue(name, value) == 0)
            {
                insertIntoGlobalConfig(name, value);
            }
        }
        catch (SQLException e)
        {
            AMLog.debug("DBUtil.insertOrUpdateGlobalConfigValue " + name + ": " + e.getMessage());//No I18N
        }
    }

    public static String getServerConfigValue(String name)
    {
        return getConfigValue("AM_SERVERCONFIG", name);//No I18N
    }

    public static boolean getServerConfigValueasBoolean(String name)
    {
        return "true".equalsIgnoreCase(getServerConfigValue(name));//No I18N
    }

    private static String getConfigValue(String table, String name)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select VALUE from " + table + " where NAME=?");//No I18N
            ps.setString(1, name);
            rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
        catch (SQLException e)
        {
            AMLog.debug("DBUtil.getConfigValue " + table + " " + name + ": " + e.getMessage());//No I18N
            return null;
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }

    /** Every row of the query, each a list of its column values as strings. */
    public static ArrayList<ArrayList> getRows(String query)
    {
        ArrayList<ArrayList> rows = new ArrayList<ArrayList>();
        ResultSet rs = null;
        try
        {
            rs = AMConnectionPool.executeQueryStmt(query);
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next())
            {
                ArrayList<String> row = new ArrayList<String>();
                for (int i = 1; i <= md.getColumnCount(); i++)
                {
                    row.add(rs.getString(i));
                }
                rows.add(row);
            }
        }
        catch (SQLException e)
        {
            AMLog.debug("DBUtil.getRows " + query + ": " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closeStatement(rs);
        }
        return rows;
    }

    /** The first column of the first row, or null. */
    public static String getSingleDataFromDB(String query)
    {
        ArrayList<ArrayList> rows = getRows(query);
        return rows.isEmpty() ? null : (String) rows.get(0).get(0);
    }

    public static boolean isTableExists(String table)
    {
        ResultSet rs = null;
        try
        {
            rs = AMConnectionPool.getConnection().getMetaData().getTables(null, null, table.toLowerCase(), null);
            return rs.next();
        }
        catch (SQLException e)
        {
            return false;
        }
        finally
        {
            AMConnectionPool.closeResultSet(rs);
        }
    }

    /** AM_ATTRIBUTES of an attribute: TYPE, DISPLAYNAME, UNITS, ATTRIBUTE, ATTRIBUTEID, RESOURCETYPE; null when unknown. */
    public static String[] getAttributeDetails(String attributeId)
    {
        return getAttributeRow("select TYPE, DISPLAYNAME, UNITS, ATTRIBUTE, ATTRIBUTEID, RESOURCETYPE from AM_ATTRIBUTES where ATTRIBUTEID=?", attributeId);//No I18N
    }

    /**
     * AM_ATTRIBUTES_EXT of an attribute: DATATABLE, RESID_COL, VALUE_COL, COLTIME_COL, ARCHIVEDDATA_TABLENAME, ATTID_COL
     * ("-1" when the table holds one attribute), EXPRESSION ("" when none); null when unknown.
     */
    public static String[] getAttributeExtDetails(String attributeId)
    {
        String[] row = getAttributeRow("select DATATABLE, RESID_COL, VALUE_COL, COLTIME_COL, ARCHIVEDDATA_TABLENAME, ATTID_COL, EXPRESSION from AM_ATTRIBUTES_EXT where ATTRIBUTEID=?", attributeId);//No I18N
        if (row != null)
        {
            row[5] = row[5] == null ? "-1" : row[5];
            row[6] = row[6] == null ? "" : row[6];
        }
        return row;
    }

    private static String[] getAttributeRow(String query, String attributeId)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement(query);
            ps.setLong(1, Long.parseLong(attributeId));
            rs = ps.executeQuery();
            if (!rs.next())
            {
                return null;
            }
            String[] row = new String[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < row.length; i++)
            {
                row[i] = rs.getString(i + 1);
            }
            return row;
        }
        catch (SQLException | NumberFormatException e)
        {
            AMLog.debug("DBUtil.getAttributeRow " + attributeId + ": " + e.getMessage());//No I18N
            return null;
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }

    /** The parent monitor of a child monitor (AM_PARENTCHILDMAPPER), -1 when it has none. */
    public static int getParentIdForChildMo(int childId)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select PARENTID from AM_PARENTCHILDMAPPER where CHILDID=?");//No I18N
            ps.setLong(1, childId);
            rs = ps.executeQuery();
            return rs.next() ? rs.getInt(1) : -1;
        }
        catch (SQLException e)
        {
            AMLog.debug("DBUtil.getParentIdForChildMo " + childId + ": " + e.getMessage());//No I18N
            return -1;
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }
}
