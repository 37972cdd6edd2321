package com.adventnet.appmanager.server.framework;

import java.sql.PreparedStatement;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

public class AMPredefinedThresholdConfiguration
{

    /** Maps the monitor's attributes to the thresholds of the group's template for its type. */
    public static void updateThreshold(int resourceId, int groupId, String resourceType)
    {
        PreparedStatement del = null;
        PreparedStatement ins = null;
        try
        {
            del = AMConnectionPool.getPreparedStatement("delete from AM_ATTRIBUTETHRESHOLDMAPPER where ID=? and ATTRIBUTE in (select ATTRIBUTEID from AM_PredefinedThreshold where ID=? and RESOURCETYPE=?)");//No I18N
            del.setInt(1, resourceId);
            del.setInt(2, groupId);
            del.setString(3, resourceType);
            del.executeUpdate();
            ins = AMConnectionPool.getPreparedStatement("insert into AM_ATTRIBUTETHRESHOLDMAPPER (ID, ATTRIBUTE, THRESHOLDCONFIGURATIONID) select ?, ATTRIBUTEID, THRESHOLDCONFIGURATIONID from AM_PredefinedThreshold where ID=? and RESOURCETYPE=?");//No I18N
            ins.setInt(1, resourceId);
            ins.setInt(2, groupId);
            ins.setString(3, resourceType);
            ins.executeUpdate();
        }
        catch (Exception e)
        {
            AMLog.debug("AMPredefinedThresholdConfiguration.updateThreshold " + resourceId + ": " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(del);
            AMConnectionPool.closePreparedStatement(ins);
        }
    }
}
