package com.adventnet.appmanager.server.framework.rediscovery;

import java.sql.PreparedStatement;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

/**
 * Started at start for the discovery scans left open: when rediscovery is on, each scan still waiting (ENDTIME -1)
 * is closed now so that the discovery can run it again.
 */
public class RediscoveryThread extends Thread
{
    private final boolean enabled;

    public RediscoveryThread(boolean enabled)
    {
        super("RediscoveryThread");//No I18N
        this.enabled = enabled;
    }

    public void run()
    {
        if (!enabled)
        {
            return;
        }
        PreparedStatement ps = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("update DISCOVERYSCANDETAILS set ENDTIME=? where ENDTIME=-1");//No I18N
            ps.setLong(1, System.currentTimeMillis());
            AMLog.debug("RediscoveryThread: scans to run again " + ps.executeUpdate());//No I18N
        }
        catch (Exception e)
        {
            AMLog.debug("RediscoveryThread: " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
            AMConnectionPool.releaseConnection();
        }
    }
}
