package com.adventnet.appmanager.dbcache;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import com.adventnet.appmanager.util.DBUtil;

public class AMCacheHandler
{

    /** Group id to the device the group depends on (set when a group is bound to a device). */
    private static final Hashtable<String, Object> dependentDevices = new Hashtable<String, Object>();

    /** The device the group depends on, null when none. */
    public static Object getDependentDevice(String haid)
    {
        return dependentDevices.get(haid);
    }
    private static final Map<Integer, java.util.ArrayList> thresholdProfiles = new ConcurrentHashMap<Integer, java.util.ArrayList>();

    /** Caches the threshold profile's row of AM_THRESHOLDCONFIG (when it exists). */
    public static void setThresholdProfileinCache(int thresholdId)
    {
        java.util.ArrayList<java.util.ArrayList> rows = DBUtil.getRowsWithParams("select ID, NAME, TYPE, CRITICALTHRESHOLDCONDITION, CRITICALTHRESHOLDVALUE, WARNINGTHRESHOLDCONDITION, WARNINGTHRESHOLDVALUE, INFOTHRESHOLDCONDITION, INFOTHRESHOLDVALUE from AM_THRESHOLDCONFIG where ID=?", (long) thresholdId);//No I18N
        if (!rows.isEmpty())
        {
            thresholdProfiles.put(thresholdId, rows.get(0));
        }
    }

    /** Entity ("resourceid_attributeid") to the threshold profile mapped to it. */
    private static final Map<String, Long> thresholdConfigurations = new ConcurrentHashMap<String, Long>();

    public static void setThresholdConfiguration(String entity, long thresholdId)
    {
        thresholdConfigurations.put(entity, thresholdId);
    }

    public static void removeThresholdConfiguration(String entity)
    {
        thresholdConfigurations.remove(entity);
    }

    /** The threshold profile mapped to the entity ("resourceid_attributeid"), read from AM_ATTRIBUTETHRESHOLDMAPPER when not cached; null when none. */
    public static Object getThresholdConfiguration(String entity)
    {
        Long id = thresholdConfigurations.get(entity);
        if (id != null || entity.indexOf('_') == -1)
        {
            return id;
        }
        java.sql.PreparedStatement ps = null;
        java.sql.ResultSet rs = null;
        try
        {
            ps = com.adventnet.appmanager.db.AMConnectionPool.getPreparedStatement("select THRESHOLDCONFIGURATIONID from AM_ATTRIBUTETHRESHOLDMAPPER where ID=? and ATTRIBUTE=?");//No I18N
            ps.setLong(1, Long.parseLong(entity.substring(0, entity.indexOf('_'))));
            ps.setInt(2, Integer.parseInt(entity.substring(entity.indexOf('_') + 1)));
            rs = ps.executeQuery();
            if (rs.next())
            {
                id = rs.getLong(1);
                thresholdConfigurations.put(entity, id);
            }
        }
        catch (Exception e)
        {
            com.adventnet.appmanager.logging.AMLog.debug("AMCacheHandler.getThresholdConfiguration " + entity + ": " + e.getMessage());//No I18N
        }
        finally
        {
            com.adventnet.appmanager.db.AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return id;
    }
}
