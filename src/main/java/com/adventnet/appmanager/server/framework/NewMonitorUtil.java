package com.adventnet.appmanager.server.framework;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;
import com.adventnet.appmanager.server.framework.confparser.PreConfMonitorXMLParser;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.logging.AMLog;

public class NewMonitorUtil
{

    /**
     * Adds a monitor row of the given type and returns its id (-1 when it could not be added); resourceId -1 takes
     * the next free id of this server's block.
     */
    public static int mocreate(String resName, String dispName, String type, int resourceId)
    {
        PreparedStatement ps = null;
        try
        {
            long id = resourceId;
            if (id < 0)
            {
                id = DBQueryUtil.getIncrementedID("RESOURCEID", "AM_ManagedObject");//No I18N
                id = Math.max(id, Long.parseLong(EnterpriseUtil.getDistributedStartResourceId()) + 1);
            }
            ps = AMConnectionPool.getPreparedStatement("insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE, DISPLAYNAME, DESCRIPTION, CREATIONTIME) values (?,?,?,?,?,?)");//No I18N
            ps.setLong(1, id);
            ps.setString(2, resName);
            ps.setString(3, type);
            ps.setString(4, dispName);
            ps.setString(5, dispName);
            ps.setLong(6, System.currentTimeMillis());
            ps.executeUpdate();
            return (int) id;
        }
        catch (SQLException e)
        {
            AMLog.debug("NewMonitorUtil.mocreate " + type + " " + resName + ": " + e.getMessage());//No I18N
            return -1;
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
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
            AMLog.debug("NewMonitorUtil.getArgsasProps " + monitorType + " " + resourceId + ": " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        addParentArgs(args, resourceId);
        return args;
    }

    /**
     * True when a monitor of the type (a pre-configured type as its resource type) already exists for the host
     * (resource name host or host_port); its id is then put under EXISTING-RESID.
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
            Object resourceType = new PreConfMonitorXMLParser().getPreConfMonitorListSupported().get(type);
            ps.setString(1, resourceType == null ? type : (String) resourceType);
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

    /** A child monitor (AM_PARENTCHILDMAPPER) also gets the arguments of its parent monitors that it lacks. */
    private static void addParentArgs(Properties args, String resourceId)
    {
        java.util.Map<String, String> parents = new java.util.LinkedHashMap<String, String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select AM_ManagedObject.RESOURCEID, AM_ManagedObject.TYPE from AM_PARENTCHILDMAPPER join AM_ManagedObject on AM_PARENTCHILDMAPPER.PARENTID=AM_ManagedObject.RESOURCEID where AM_PARENTCHILDMAPPER.CHILDID=?");//No I18N
            ps.setLong(1, Long.parseLong(resourceId));
            rs = ps.executeQuery();
            while (rs.next())
            {
                parents.put(rs.getString(1), rs.getString(2));
            }
        }
        catch (Exception e)
        {
            com.adventnet.appmanager.logging.AMLog.debug("NewMonitorUtil.addParentArgs " + resourceId + ": " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        for (java.util.Map.Entry<String, String> parent : parents.entrySet())
        {
            if (DBUtil.getBaseId(parent.getValue()) != -1)
            {
                for (java.util.Map.Entry<Object, Object> arg : getArgsasProps(parent.getValue(), parent.getKey()).entrySet())
                {
                    args.putIfAbsent(arg.getKey(), arg.getValue());
                }
            }
        }
    }

    /** The type id of the monitor type, the id in its AM_ARGS_<id> table name; -1 when the type is unknown. */
    public static int getBaseId(String monitorType)
    {
        return DBUtil.getBaseId(monitorType);
    }

    /** As mocreate, with the new monitor's data-collection state (AM_ManagedObject.DCSTARTED). */
    public static int mocreate(String resName, String dispName, String type, int resourceId, int dcStarted)
    {
        int id = mocreate(resName, dispName, type, resourceId);
        if (id > 0)
        {
            try
            {
                DBUtil.executeUpdate("update AM_ManagedObject set DCSTARTED=? where RESOURCEID=?", dcStarted, id);//No I18N
            }
            catch (SQLException e)
            {
                AMLog.debug("NewMonitorUtil.mocreate " + resName + ": " + e.getMessage());//No I18N
            }
        }
        return id;
    }

    /** The argument names of the type: the columns of its AM_ARGS table other than RESOURCEID (none when it has no table). */
    public static java.util.ArrayList getArgsforConfMon(String type)
    {
        java.util.ArrayList<String> args = new java.util.ArrayList<String>();
        ResultSet rs = null;
        try
        {
            rs = AMConnectionPool.executeQueryStmt("select * from " + getArgsTableName(type) + " where 1=0");//No I18N
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++)
            {
                if (!"resourceid".equalsIgnoreCase(md.getColumnLabel(i)))//No I18N
                {
                    args.add(md.getColumnLabel(i));
                }
            }
        }
        catch (SQLException e)
        {
            AMLog.debug("NewMonitorUtil.getArgsforConfMon " + type + ": " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closeStatement(rs);
        }
        return args;
    }

    /** Stores the monitor's arguments (the named ones, values from props) as its row of AM_ARGS_<baseid>, replacing any row it had. */
    public void insertArgumentsforResource(java.util.ArrayList args, int resourceId, int baseId, Properties props, boolean isNewMonitor)
    {
        if (baseId <= 0 || args.isEmpty())
        {
            return;
        }
        StringBuilder sql = new StringBuilder("insert into AM_ARGS_").append(baseId).append(" (RESOURCEID");//No I18N
        for (Object arg : args)
        {
            sql.append(", ").append(DBQueryUtil.escapeDBColumn(String.valueOf(arg)));
        }
        sql.append(") values (?").append(", ?".repeat(args.size())).append(')');
        PreparedStatement ps = null;
        try
        {
            DBUtil.executeUpdate("delete from AM_ARGS_" + baseId + " where RESOURCEID=?", resourceId);//No I18N
            ps = AMConnectionPool.getPreparedStatement(sql.toString());
            ps.setLong(1, resourceId);
            for (int i = 0; i < args.size(); i++)
            {
                ps.setString(i + 2, props.getProperty(String.valueOf(args.get(i))));
            }
            ps.executeUpdate();
        }
        catch (SQLException e)
        {
            AMLog.debug("NewMonitorUtil.insertArgumentsforResource " + resourceId + ": " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }
}
