package com.adventnet.appmanager.server.framework.comm;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

/**
 * Rebuilds the users' resource lists at start: drops the AM_USERRESOURCESTABLE rows of monitors that no longer exist
 * (on a thread of its own unless asked to run at once).
 */
public class AMUserResourcesUpdater
{
    public void initialize()
    {
        initialize(true);
    }

    public void initialize(boolean inThread)
    {
        Runnable r = () -> {
            try
            {
                int n = AMConnectionPool.executeUpdateStmt("delete from AM_USERRESOURCESTABLE where RESOURCEID not in (select RESOURCEID from AM_ManagedObject)");//No I18N
                AMLog.debug("AMUserResourcesUpdater: removed " + n + " rows of deleted monitors");//No I18N
            }
            catch (Exception e)
            {
                AMLog.debug("AMUserResourcesUpdater: " + e.getMessage());//No I18N
            }
        };
        if (inThread)
        {
            new Thread(r, "AMUserResourcesUpdater").start();//No I18N
        }
        else
        {
            r.run();
        }
    }
}
