package com.adventnet.appmanager.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;

public class AppManagerUtil
{

    /** The cloud instance id saved with a monitor (column InstanceId of AM_ARGS_<baseId>), null when there is none. */
    public static String getInstanceId(int baseId, String resourceId)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select " + DBQueryUtil.escapeDBColumn("InstanceId") + " from AM_ARGS_" + baseId + " where RESOURCEID=?");//No I18N
            ps.setLong(1, Long.parseLong(resourceId));
            rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
        catch (Exception e)
        {
            AMLog.debug("AppManagerUtil.getInstanceId " + baseId + " " + resourceId + ": " + e.getMessage());//No I18N
            return null;
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }

    /** A product text or property (conf/ApplicationResources.properties), e.g. product.build.number. */
    public static String getString(String key)
    {
        return FormatUtil.getString(key);
    }
}
