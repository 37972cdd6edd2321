package com.adventnet.appmanager.fault;

public class AMThresholdApplier
{

    /** Availability (attribute 17): 1 is up (clear, 5), anything else down (critical, 1). */
    public void applyThreshold(int resourceId, int attributeId, long value, long time)
    {
        applyThreshold(resourceId, attributeId, (double) value, time);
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
