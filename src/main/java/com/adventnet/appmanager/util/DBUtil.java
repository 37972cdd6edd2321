package com.adventnet.appmanager.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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

    /** The OS of each EC2 instance monitor (resource id to OS), as kept in AM_Amazon_EC2InstanceOSMAPPING. */
    public static Map<String, String> ec2InstanceOSMapping = loadEc2InstanceOSMapping();

    private static Map<String, String> loadEc2InstanceOSMapping()
    {
        Map<String, String> map = new ConcurrentHashMap<String, String>();
        try
        {
            for (ArrayList row : getRows("select RESOURCEID, INSTANCEOS from AM_Amazon_EC2InstanceOSMAPPING"))//No I18N
            {
                map.put((String) row.get(0), (String) row.get(1));
            }
        }
        catch (Exception e)
        {
            AMLog.debug("DBUtil: EC2 instance OS mapping not loaded: " + e.getMessage());//No I18N
        }
        return map;
    }

    /** The type id of a monitor type (AM_ManagedResourceType.RESOURCETYPEID), -1 when the type is unknown. */
    public static int getBaseId(String monitorType)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select RESOURCETYPEID from AM_ManagedResourceType where RESOURCETYPE=?");//No I18N
            ps.setString(1, monitorType);
            rs = ps.executeQuery();
            return rs.next() ? rs.getInt(1) : -1;
        }
        catch (SQLException e)
        {
            AMLog.debug("DBUtil.getBaseId " + monitorType + ": " + e.getMessage());//No I18N
            return -1;
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }

    /** Monitor type to its AMCREATED flag ("YES" for the types the product itself made). */
    public static java.util.HashMap<String, String> getAmcreatedMap()
    {
        java.util.HashMap<String, String> map = new java.util.HashMap<String, String>();
        for (ArrayList row : getRows("select RESOURCETYPE, AMCREATED from AM_ManagedResourceType"))//No I18N
        {
            map.put((String) row.get(0), String.valueOf(row.get(1)));
        }
        return map;
    }

    /** The archive tables named by the attribute settings (AM_ATTRIBUTES_EXT.ARCHIVEDDATA_TABLENAME). */
    public static ArrayList getAllArchiveTableNames()
    {
        ArrayList<String> tables = new ArrayList<String>();
        for (ArrayList row : getRows("select distinct ARCHIVEDDATA_TABLENAME from AM_ATTRIBUTES_EXT where ARCHIVEDDATA_TABLENAME is not null order by 1"))//No I18N
        {
            tables.add((String) row.get(0));
        }
        return tables;
    }
}
