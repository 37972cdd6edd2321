package com.adventnet.appmanager.fault;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.nms.eventdb.Event;

public class FaultUtil
{
    /** The newest event of an entity ("resourceid_attributeid"): SEVERITY and MESSAGE; empty when it has none. */
    public static HashMap<String, String> getLatestEvent(String entity)
    {
        HashMap<String, String> event = new HashMap<String, String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select SEVERITY, TEXT from Event where ENTITY=? order by TTIME desc, ID desc");//No I18N
            ps.setString(1, entity);
            ps.setMaxRows(1);
            rs = ps.executeQuery();
            if (rs.next())
            {
                event.put("SEVERITY", rs.getString(1));//No I18N
                event.put("MESSAGE", rs.getString(2));//No I18N
            }
        }
        catch (SQLException e)
        {
            AMLog.debug("FaultUtil.getLatestEvent " + entity + ": " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return event;
    }

    public static String getString(String key, Object[] args)
    {
        return FormatUtil.getString(key, args);
    }

    /** The alarm group of a monitor type: its RESOURCEGROUP in AM_ManagedResourceType, else the type itself. */
    public static String getEventGroup(String resourceType, int attributeType)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select RESOURCEGROUP from AM_ManagedResourceType where RESOURCETYPE=?");//No I18N
            ps.setString(1, resourceType);
            rs = ps.executeQuery();
            if (rs.next() && rs.getString(1) != null)
            {
                return rs.getString(1);
            }
        }
        catch (SQLException e)
        {
            AMLog.debug("FaultUtil.getEventGroup " + resourceType + ": " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return resourceType;
    }

    /**
     * Records the event (Event) and raises, changes or clears the alarm of its entity (Alert): one alarm per entity,
     * holding the latest severity and message and the one before.
     */
    public static void addEvent(Event event, int attributeType, String resourceType) throws SQLException
    {
        Properties p = event.getProperties();
        String entity = p.getProperty("entity");//No I18N
        int severity = Integer.parseInt(p.getProperty("severity"));//No I18N
        long time = parseTime(p.getProperty("time"));//No I18N
        PreparedStatement ps = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("insert into Event (ID, TEXT, CATEGORY, NODE, ENTITY, SEVERITY, TTIME, SOURCE, GROUPNAME) values (?,?,?,?,?,?,?,?,?)");//No I18N
            ps.setLong(1, DBQueryUtil.getIncrementedID("ID", "Event"));//No I18N
            ps.setString(2, p.getProperty("text"));//No I18N
            ps.setString(3, p.getProperty("category"));//No I18N
            ps.setString(4, p.getProperty("node"));//No I18N
            ps.setString(5, entity);
            ps.setInt(6, severity);
            ps.setLong(7, time);
            ps.setString(8, p.getProperty("source"));//No I18N
            ps.setString(9, p.getProperty("groupName"));//No I18N
            ps.executeUpdate();
            AMConnectionPool.closePreparedStatement(ps);
            ps = AMConnectionPool.getPreparedStatement("update Alert set PREVIOUSSEVERITY=SEVERITY, SEVERITY=?, MMESSAGE=?, MODTIME=? where ENTITY=?");//No I18N
            ps.setInt(1, severity);
            ps.setString(2, p.getProperty("text"));//No I18N
            ps.setLong(3, time);
            ps.setString(4, entity);
            if (ps.executeUpdate() == 0)
            {
                AMConnectionPool.closePreparedStatement(ps);
                ps = AMConnectionPool.getPreparedStatement("insert into Alert (ID, GROUPNAME, CATEGORY, SEVERITY, PREVIOUSSEVERITY, ENTITY, CREATETIME, MODTIME, MMESSAGE, SOURCE) values (?,?,?,?,?,?,?,?,?,?)");//No I18N
                ps.setLong(1, DBQueryUtil.getIncrementedID("ID", "Alert"));//No I18N
                ps.setString(2, p.getProperty("groupName"));//No I18N
                ps.setString(3, p.getProperty("category"));//No I18N
                ps.setInt(4, severity);
                ps.setInt(5, -1);
                ps.setString(6, entity);
                ps.setLong(7, time);
                ps.setLong(8, time);
                ps.setString(9, p.getProperty("text"));//No I18N
                ps.setString(10, p.getProperty("source"));//No I18N
                ps.executeUpdate();
            }
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    private static long parseTime(String time)
    {
        try
        {
            return Long.parseLong(time);
        }
        catch (NumberFormatException e)
        {
            return System.currentTimeMillis();
        }
    }

    /** The alarm of res_att stays at the same severity: its time is brought up to now. */
    public static void repeatActions(int resourceId, int attributeId, int severity, int attributeType, String message) throws SQLException
    {
        PreparedStatement ps = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("update Alert set MODTIME=? where ENTITY=?");//No I18N
            ps.setLong(1, System.currentTimeMillis());
            ps.setString(2, resourceId + "_" + attributeId);
            ps.executeUpdate();
            AMLog.debug("FaultUtil.repeatActions " + resourceId + "_" + attributeId + " severity " + severity + ": " + message);//No I18N
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    /** Deletes the alerts of an entity ("resourceid_attributeid"). */
    public static void deleteAlertsForEntity(String entity)
    {
        PreparedStatement ps = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("delete from Alert where ENTITY=?");//No I18N
            ps.setString(1, entity);
            ps.executeUpdate();
        }
        catch (SQLException e)
        {
            AMLog.debug("FaultUtil.deleteAlertsForEntity " + entity + ": " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    /** Availability attribute id -> health attribute id of the resource kinds that report both. */
    public static final java.util.Map<String, String> availVsHealthIds = new java.util.concurrent.ConcurrentHashMap<String, String>();

    public static void singleHealthandAvailId(String availabilityAttributeId, String healthAttributeId)
    {
        availVsHealthIds.put(availabilityAttributeId, healthAttributeId);
    }

    /** Clears the entity's ("resourceid_attributeid") alarm: a clear event (severity 5) when its latest event is not one. */
    public static void clearAlert(String entity)
    {
        HashMap<String, String> latest = getLatestEvent(entity);
        if (latest.isEmpty() || "5".equals(latest.get("SEVERITY")))//No I18N
        {
            return;
        }
        String resourceId = entity.substring(0, entity.indexOf('_'));
        Properties p = new Properties();
        p.setProperty("entity", entity);//No I18N
        p.setProperty("severity", "5");//No I18N
        p.setProperty("time", String.valueOf(System.currentTimeMillis()));//No I18N
        p.setProperty("text", FormatUtil.getString("am.webclient.alarm.cleared"));//No I18N
        p.setProperty("source", resourceId);//No I18N
        Event event = new Event();
        event.setProperties(p);
        try
        {
            addEvent(event, 0, com.adventnet.appmanager.util.DBUtil.getResourceType(resourceId));
        }
        catch (SQLException e)
        {
            AMLog.debug("FaultUtil.clearAlert " + entity + ": " + e.getMessage());//No I18N
        }
    }
}
