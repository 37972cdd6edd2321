package com.adventnet.appmanager.server.datacorrection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.Constants;

/**
 * Corrects the availability records (AM_MO_DowntimeData): a downtime still open (UPTIME 0) for a resource that no
 * longer exists is closed now; the resources still down are kept in Constants.availabiltyresourceids.
 */
public class AMDataCorrectionUtil
{
    public static void correctAllResourcesForAvailability() throws Exception
    {
        PreparedStatement ps = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("update AM_MO_DowntimeData set UPTIME=? where (UPTIME is null or UPTIME=0) and RESID not in (select RESOURCEID from AM_ManagedObject)");//No I18N
            ps.setLong(1, System.currentTimeMillis());
            int closed = ps.executeUpdate();
            AMLog.debug("AMDataCorrectionUtil: closed " + closed + " downtime(s) of deleted resources");//No I18N
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
        ResultSet rs = null;
        try
        {
            rs = AMConnectionPool.executeQueryStmt("select distinct RESID from AM_MO_DowntimeData where UPTIME is null or UPTIME=0 order by RESID");//No I18N
            java.util.ArrayList<String> down = new java.util.ArrayList<String>();
            while (rs.next())
            {
                down.add(rs.getString(1));
            }
            Constants.availabiltyresourceids = down;
        }
        finally
        {
            AMConnectionPool.closeStatement(rs);
        }
    }
}
