package com.adventnet.appmanager.fault;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

public class AMRCAnalyser
{

    /**
     * Works out the resource's state for the attribute (17 availability, 18 health) from its dependents in AM_RCAMAPPER:
     * the worst of their latest states in AM_ATTRIBUTESTATUS (1 critical, 4 warning, 5 clear), clear when none has one;
     * stores it with the time and returns it.
     */
    public int applyRCA(int resourceId, int attributeId, long time, boolean fromChild, boolean notify, int mode)
    {
        int severity = 5;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select min(s.SEVERITY) from AM_RCAMAPPER r join AM_ATTRIBUTESTATUS s on s.RESOURCEID=r.CHILDRESOURCEID and s.ATTRIBUTEID=r.CHILDATTRIBUTEID where r.PARENTRESOURCEID=? and r.PARENTATTRIBUTEID=?");//No I18N
            ps.setInt(1, resourceId);
            ps.setInt(2, attributeId);
            rs = ps.executeQuery();
            if (rs.next() && rs.getObject(1) != null)
            {
                severity = rs.getInt(1);
            }
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
            rs = null;
            ps = AMConnectionPool.getPreparedStatement("delete from AM_ATTRIBUTESTATUS where RESOURCEID=? and ATTRIBUTEID=?");//No I18N
            ps.setInt(1, resourceId);
            ps.setInt(2, attributeId);
            ps.executeUpdate();
            AMConnectionPool.closePreparedStatement(ps);
            ps = AMConnectionPool.getPreparedStatement("insert into AM_ATTRIBUTESTATUS (RESOURCEID, ATTRIBUTEID, SEVERITY, MODTIME) values (?, ?, ?, ?)");//No I18N
            ps.setInt(1, resourceId);
            ps.setInt(2, attributeId);
            ps.setInt(3, severity);
            ps.setLong(4, time);
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            AMLog.debug("AMRCAnalyser.applyRCA " + resourceId + "," + attributeId + ": " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return severity;
    }

    public int applyRCA(int resourceId, int attributeId, long time)
    {
        return applyRCA(resourceId, attributeId, time, false, true, 1);
    }
}
