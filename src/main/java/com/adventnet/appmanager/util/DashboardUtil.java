package com.adventnet.appmanager.util;

import java.sql.PreparedStatement;

import com.adventnet.appmanager.db.AMConnectionPool;

public class DashboardUtil
{
    /** Adds the dashboard of a VMware cluster group (AM_DASHBOARDS, type VMWareCluster) named after the cluster. */
    public static void createVMWareClusterDashboard(int haid, String name) throws Exception
    {
        PreparedStatement ps = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("insert into AM_DASHBOARDS (NAME, RESOURCEID, TYPE) values (?, ?, 'VMWareCluster')");//No I18N
            ps.setString(1, name);
            ps.setInt(2, haid);
            ps.executeUpdate();
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }
}
