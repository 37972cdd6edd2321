package com.adventnet.appmanager.server.framework;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.logging.AMLog;

public class NewMonitorUtil
{

    /** Adds a monitor row of the given type; resourceId -1 takes the next free id of this server's block. */
    public static int mocreate(String resName, String dispName, String type, int resourceId) throws SQLException
    {
        long id = resourceId;
        if (id < 0)
        {
            id = DBQueryUtil.getIncrementedID("RESOURCEID", "AM_ManagedObject");//No I18N
            id = Math.max(id, Long.parseLong(EnterpriseUtil.getDistributedStartResourceId()) + 1);
        }
        PreparedStatement ps = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE, DISPLAYNAME, DESCRIPTION, CREATIONTIME) values (?,?,?,?,?,?)");//No I18N
            ps.setLong(1, id);
            ps.setString(2, resName);
            ps.setString(3, type);
            ps.setString(4, dispName);
            ps.setString(5, dispName);
            ps.setLong(6, System.currentTimeMillis());
            ps.executeUpdate();
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
        return (int) id;
    }

    /** The table that holds the arguments of each monitor of the type: AM_ARGS_<type id>. */
    public static String getArgsTableName(String monitorType)
    {
        return "AM_ARGS_" + DBUtil.getBaseId(monitorType);//No I18N
    }

    /** The stored arguments of a monitor, column name to value (empty when it has none). */
    public static Properties getArgsasProps(String monitorType, String resourceId)
    {
        Properties args = new Properties();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select * from " + getArgsTableName(monitorType) + " where RESOURCEID=?");//No I18N
            ps.setLong(1, Long.parseLong(resourceId));
            rs = ps.executeQuery();
            if (rs.next())
            {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++)
                {
                    if (rs.getString(i) != null && !"resourceid".equalsIgnoreCase(md.getColumnLabel(i)))//No I18N
                    {
                        args.setProperty(md.getColumnLabel(i), rs.getString(i));
                    }
                }
            }
        }
        catch (Exception e)
        {
            com.adventnet.appmanager.logging.AMLog.debug("NewMonitorUtil.getArgsasProps " + monitorType + " " + resourceId + ": " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return args;
    }

    /**
     * True when a monitor of the type already exists for the host (resource name host or host_port); its id is then
     * put under EXISTING-RESID.
     */
    public static boolean checkIfMonitorAlreadyExists(Properties props, String type, boolean fromRESTAPI)
    {
        String host = props.getProperty("host");//No I18N
        if (host == null)
        {
            return false;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select RESOURCEID from AM_ManagedObject where TYPE=? and (RESOURCENAME=? or RESOURCENAME=?)");//No I18N
            ps.setString(1, type);
            ps.setString(2, host);
            ps.setString(3, host + "_" + props.getProperty("port"));//No I18N
            rs = ps.executeQuery();
            if (rs.next())
            {
                props.setProperty("EXISTING-RESID", rs.getString(1));//No I18N
                return true;
            }
        }
        catch (Exception e)
        {
            AMLog.debug("NewMonitorUtil.checkIfMonitorAlreadyExists: " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return false;
    }
}
