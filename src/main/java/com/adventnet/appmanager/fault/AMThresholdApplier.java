package com.adventnet.appmanager.fault;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.nms.eventdb.Event;

public class AMThresholdApplier
{

    /** True when value stands in the condition (GT, GE, LT, LE, EQ, NE) to the threshold value. */
    public boolean doesThresholdMatch(long value, String condition, long thresholdValue)
    {
        if (condition == null)
        {
            return false;
        }
        switch (condition.trim().toUpperCase())
        {
            case "GT"://No I18N
                return value > thresholdValue;
            case "GE"://No I18N
                return value >= thresholdValue;
            case "LT"://No I18N
                return value < thresholdValue;
            case "LE"://No I18N
                return value <= thresholdValue;
            case "EQ"://No I18N
                return value == thresholdValue;
            case "NE"://No I18N
                return value != thresholdValue;
            default:
                return false;
        }
    }

    public void applyThreshold(int resourceId, int attributeId, long value, long time)
    {
        applyThreshold(resourceId, attributeId, value, time, null);
    }

    /**
     * Rates the value by the threshold profile mapped to the resource's attribute (critical 1, warning 4, clear 5) and
     * adds an alarm event when the severity differs from the latest one. Nothing happens without a profile or when no
     * level matches. A null message gets a plain "attribute value" text.
     */
    public void applyThreshold(int resourceId, int attributeId, long value, long time, String message)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        int severity = -1;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select CRITICALTHRESHOLDCONDITION, CRITICALTHRESHOLDVALUE, WARNINGTHRESHOLDCONDITION, WARNINGTHRESHOLDVALUE, INFOTHRESHOLDCONDITION, INFOTHRESHOLDVALUE from AM_THRESHOLDCONFIG, AM_ATTRIBUTETHRESHOLDMAPPER where AM_THRESHOLDCONFIG.ID=AM_ATTRIBUTETHRESHOLDMAPPER.THRESHOLDCONFIGURATIONID and AM_ATTRIBUTETHRESHOLDMAPPER.ID=? and AM_ATTRIBUTETHRESHOLDMAPPER.ATTRIBUTE=?");//No I18N
            ps.setLong(1, resourceId);
            ps.setInt(2, attributeId);
            rs = ps.executeQuery();
            if (!rs.next())
            {
                return;
            }
            if (doesThresholdMatch(value, rs.getString(1), rs.getLong(2)))
            {
                severity = 1;
            }
            else if (doesThresholdMatch(value, rs.getString(3), rs.getLong(4)))
            {
                severity = 4;
            }
            else if (doesThresholdMatch(value, rs.getString(5), rs.getLong(6)))
            {
                severity = 5;
            }
        }
        catch (SQLException e)
        {
            AMLog.debug("AMThresholdApplier.applyThreshold " + resourceId + "_" + attributeId + ": " + e.getMessage());//No I18N
            return;
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        if (severity == -1 || String.valueOf(severity).equals(getPreviousSeverityAndMessage(resourceId, attributeId)[0]))
        {
            return;
        }
        String type = DBUtil.getResourceType(String.valueOf(resourceId));
        if (message == null || message.isEmpty())
        {
            String[] attribute = DBUtil.getAttributeDetails(String.valueOf(attributeId));
            message = (attribute != null && attribute.length > 3 && attribute[3] != null ? attribute[3] : String.valueOf(attributeId)) + " = " + value;
        }
        addEvent(String.valueOf(resourceId), String.valueOf(attributeId), type, 0, String.valueOf(time), String.valueOf(severity), message);
    }

    /** Records an alarm event of severity for the entity resourceId_attributeId and raises, changes or clears its alarm. */
    public void addEvent(String resourceId, String attributeId, String monitorType, int attributeType, String time, String severity, String message)
    {
        Properties p = new Properties();
        p.setProperty("entity", resourceId + "_" + attributeId);//No I18N
        p.setProperty("severity", severity);//No I18N
        p.setProperty("time", time);//No I18N
        p.setProperty("text", message == null ? "" : message);//No I18N
        p.setProperty("category", attributeId);//No I18N
        p.setProperty("source", resourceId);//No I18N
        p.setProperty("groupName", FaultUtil.getEventGroup(monitorType, attributeType));//No I18N
        Event event = new Event();
        event.setProperties(p);
        try
        {
            FaultUtil.addEvent(event, attributeType, monitorType);
        }
        catch (SQLException e)
        {
            AMLog.fatal("AMThresholdApplier.addEvent " + resourceId + "_" + attributeId + " not recorded", e);//No I18N
        }
    }

    /** The severity ("-1" when it has none) and message of the latest event of resourceId_attributeId. */
    public String[] getPreviousSeverityAndMessage(int resourceId, int attributeId)
    {
        HashMap<String, String> latest = FaultUtil.getLatestEvent(resourceId + "_" + attributeId);
        return new String[] {latest.containsKey("SEVERITY") ? latest.get("SEVERITY") : "-1", latest.containsKey("MESSAGE") ? latest.get("MESSAGE") : ""};//No I18N
    }

    /**
     * The value's severity for the attribute of the resource: availability (17) as above; other attributes by the
     * threshold profile mapped to them (AM_ATTRIBUTETHRESHOLDMAPPER, AM_THRESHOLDCONFIG): critical (1) when the
     * critical condition holds, else warning (4) when the warning one holds, else clear (5). Kept in
     * AM_ATTRIBUTESTATUS; a change of severity is raised as an event. Returns it, -1 when the attribute has no profile.
     */
    public int applyThreshold(int resourceId, int attributeId, double value, long time)
    {
        int severity = -1;
        java.sql.PreparedStatement ps = null;
        java.sql.ResultSet rs = null;
        try
        {
            if (attributeId == 17)
            {
                severity = value == 1 ? 5 : 1;
            }
            else
            {
                ps = com.adventnet.appmanager.db.AMConnectionPool.getPreparedStatement("select t.CRITICALTHRESHOLDCONDITION, t.CRITICALTHRESHOLDVALUE, t.WARNINGTHRESHOLDCONDITION, t.WARNINGTHRESHOLDVALUE from AM_ATTRIBUTETHRESHOLDMAPPER m join AM_THRESHOLDCONFIG t on t.ID=m.THRESHOLDCONFIGURATIONID where m.ID=? and m.ATTRIBUTE=?");//No I18N
                ps.setInt(1, resourceId);
                ps.setInt(2, attributeId);
                rs = ps.executeQuery();
                if (rs.next())
                {
                    severity = matches(value, rs.getString(1), rs.getDouble(2)) ? 1 : matches(value, rs.getString(3), rs.getDouble(4)) ? 4 : 5;
                }
                com.adventnet.appmanager.db.AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
                rs = null;
                ps = null;
            }
            if (severity == -1)
            {
                return -1;
            }
            ps = com.adventnet.appmanager.db.AMConnectionPool.getPreparedStatement("select SEVERITY from AM_ATTRIBUTESTATUS where RESOURCEID=? and ATTRIBUTEID=?");//No I18N
            ps.setInt(1, resourceId);
            ps.setInt(2, attributeId);
            rs = ps.executeQuery();
            int previous = rs.next() ? rs.getInt(1) : -1;
            com.adventnet.appmanager.db.AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
            rs = null;
            ps = com.adventnet.appmanager.db.AMConnectionPool.getPreparedStatement(previous == -1 ? "insert into AM_ATTRIBUTESTATUS (SEVERITY, MODTIME, RESOURCEID, ATTRIBUTEID) values (?, ?, ?, ?)" : "update AM_ATTRIBUTESTATUS set SEVERITY=?, MODTIME=? where RESOURCEID=? and ATTRIBUTEID=?");//No I18N
            ps.setInt(1, severity);
            ps.setLong(2, time);
            ps.setInt(3, resourceId);
            ps.setInt(4, attributeId);
            ps.executeUpdate();
            if (previous != severity)
            {
                java.util.Properties p = new java.util.Properties();
                p.put("node", "");//No I18N
                p.put("source", String.valueOf(resourceId));//No I18N
                p.put("category", String.valueOf(attributeId));//No I18N
                p.put("groupName", "AppManager");//No I18N
                p.put("entity", resourceId + "_" + attributeId);//No I18N
                p.put("time", String.valueOf(time));//No I18N
                p.put("severity", String.valueOf(severity));//No I18N
                p.put("text", "Value " + value);//No I18N
                com.adventnet.nms.eventdb.Event event = new com.adventnet.nms.eventdb.Event();
                event.setProperties(p);
                FaultUtil.addEvent(event, attributeId == 17 ? 1 : 0, "");
            }
        }
        catch (Exception e)
        {
            com.adventnet.appmanager.logging.AMLog.debug("AMThresholdApplier " + resourceId + "_" + attributeId + ": " + e.getMessage());//No I18N
        }
        finally
        {
            com.adventnet.appmanager.db.AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return severity;
    }

    /** Does the value meet the condition (GT, LT, EQ, NE, GE, LE) against the threshold; false for no condition. */
    private static boolean matches(double value, String condition, double threshold)
    {
        switch (condition == null ? "" : condition.trim().toUpperCase())
        {
            case "GT": return value > threshold;//No I18N
            case "LT": return value < threshold;//No I18N
            case "EQ": return value == threshold;//No I18N
            case "NE": return value != threshold;//No I18N
            case "GE": return value >= threshold;//No I18N
            case "LE": return value <= threshold;//No I18N
            default: return false;
        }
    }
}
