package com.adventnet.appmanager.server.framework.datacollection;

import java.util.Vector;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;

public class DataCollectionControllerUtil
{

    /** Takes the monitors out of the group and, with delete, removes them. */
    public static void deleteMO(String haid, Vector ids, boolean delete)
    {
        for (Object id : ids)
        {
            long resId = Long.parseLong(String.valueOf(id));
            try
            {
                DBUtil.executeUpdate("delete from AM_PARENTCHILDMAPPER where PARENTID=? and CHILDID=?", Long.parseLong(haid), resId);//No I18N
                if (delete)
                {
                    DBUtil.executeUpdate("delete from AM_PARENTCHILDMAPPER where CHILDID=? or PARENTID=?", resId, resId);//No I18N
                    DBUtil.executeUpdate("delete from AM_ManagedObject where RESOURCEID=?", resId);//No I18N
                }
            }
            catch (Exception e)
            {
                AMLog.debug("DataCollectionControllerUtil.deleteMO " + resId + ": " + e.getMessage());//No I18N
            }
        }
    }
    /** Ends the maintenance windows that are over (AM_MAINTENANCE_RESOURCES rows whose ENDTIME has passed). */
    public static void updateMaintenanceTable() throws Exception
    {
        java.sql.PreparedStatement ps = AMConnectionPool.getPreparedStatement("delete from AM_MAINTENANCE_RESOURCES where ENDTIME < ?");//No I18N
        try
        {
            ps.setLong(1, System.currentTimeMillis());
            ps.executeUpdate();
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    /** Monitors under maintenance are not available-checked: their data collection is marked stopped. */
    public static void updateAvailabilityStatusUnderMaintenance() throws Exception
    {
        long now = System.currentTimeMillis();
        DBUtil.executeUpdate("update AM_ManagedObject set DCSTARTED=0 where RESOURCEID in (select RESOURCEID from AM_MAINTENANCE_RESOURCES where STARTTIME<=? and ENDTIME>=?)", now, now);//No I18N
    }

    /** Monitors whose maintenance is over get their data collection back. */
    public static void updateHealthUnderMaintenance() throws Exception
    {
        long now = System.currentTimeMillis();
        DBUtil.executeUpdate("update AM_ManagedObject set DCSTARTED=1 where DCSTARTED=0 and ACTIONSTATUS=1 and RESOURCEID not in (select RESOURCEID from AM_MAINTENANCE_RESOURCES where STARTTIME<=? and ENDTIME>=?)", now, now);//No I18N
    }

    /** Monitors the free edition may keep. */
    public static final int FREE_EDITION_MONITOR_LIMIT = 5;

    /** May one more monitor be added: the free edition keeps at most FREE_EDITION_MONITOR_LIMIT (monitor groups aside). */
    public static boolean isallowed()
    {
        if (!"F".equals(com.adventnet.appmanager.server.framework.FreeEditionDetails.getFreeEditionDetails().getUserType()))//No I18N
        {
            return true;
        }
        return com.adventnet.appmanager.db.DBQueryUtil.getCountValue("select count(*) from AM_ManagedObject where TYPE <> 'HAI'") < FREE_EDITION_MONITOR_LIMIT;//No I18N
    }

    /** True when the monitor is unmanaged (AM_ManagedObject.ACTIONSTATUS 0). */
    public static boolean isUnManaged(String resourceId)
    {
        return com.adventnet.appmanager.db.DBQueryUtil.getCountValue("select count(*) from AM_ManagedObject where ACTIONSTATUS=0 and RESOURCEID=?", Long.parseLong(resourceId)) > 0;//No I18N
    }

    /** True when a maintenance window of the resource (AM_MAINTENANCE_RESOURCES) holds the time; it covers every attribute. */
    public static boolean underMaintenance(int resourceId, int attributeId, long time)
    {
        return com.adventnet.appmanager.db.DBQueryUtil.getCountValue("select count(*) from AM_MAINTENANCE_RESOURCES where RESOURCEID=? and STARTTIME<=? and ENDTIME>=?", resourceId, time, time) > 0;//No I18N
    }

    /** Manages the monitors of the first list and unmanages those of the comma list (data collection stopped). */
    public static void updateUnManageMonitors(String[] manage, String unmanage)
    {
        for (String id : manage)
        {
            try
            {
                DBUtil.executeUpdate("update AM_ManagedObject set ACTIONSTATUS=1 where RESOURCEID=?", Long.parseLong(id.trim()));//No I18N
            }
            catch (Exception e)
            {
                AMLog.debug("DataCollectionControllerUtil.updateUnManageMonitors " + id + ": " + e.getMessage());//No I18N
            }
        }
        for (String id : unmanage.split(","))
        {
            if (!id.trim().isEmpty())
            {
                try
                {
                    DBUtil.executeUpdate("update AM_ManagedObject set ACTIONSTATUS=0, DCSTARTED=0 where RESOURCEID=?", Long.parseLong(id.trim()));//No I18N
                }
                catch (Exception e)
                {
                    AMLog.debug("DataCollectionControllerUtil.updateUnManageMonitors " + id + ": " + e.getMessage());//No I18N
                }
            }
        }
    }
}
