package com.calvodex.appmanager.vservers.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

public class VMMonitorDBUtil
{
    /**
     * The resource id of the ESX/ESXi monitor with the host name, or whose stored hardware uuid (configuration
     * attribute 7535) is the given one; "0" when there is none.
     */
    public static String isESXpresent(String uuid, String hostName)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select RESOURCEID from AM_ManagedObject where TYPE='VMWare ESX/ESXi' and (RESOURCENAME=? or RESOURCEID in (select RESOURCEID from AM_CONFIGURATION_INFO where ATTRIBUTEID=7535 and LATEST=1 and CONFVALUE=?))");//No I18N
            ps.setString(1, hostName);
            ps.setString(2, uuid);
            rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : "0";//No I18N
        }
        catch (Exception e)
        {
            AMLog.debug("VMMonitorDBUtil.isESXpresent " + hostName + ": " + e.getMessage());//No I18N
            return "0";//No I18N
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }
}
