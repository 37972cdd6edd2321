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

    /** A measured value with decimals, rated as applyThreshold(long) rates it, rounded to the nearest whole number. */
    public void applyThreshold(int resourceId, int attributeId, double value, long time)
    {
        applyThreshold(resourceId, attributeId, Math.round(value), time, null);
    }
}
