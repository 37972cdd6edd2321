package com.adventnet.appmanager.server.framework.rum;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.management.scheduler.Scheduler;

/** Checks every 5 minutes how many real-user-monitoring agents are registered (AM_RUMAGENTDATA, which RUMUtil.checkAndRegisterAgent writes) and logs a change. */
public class RUMAgentThread implements Runnable
{
    private int last = -1;

    public void run()
    {
        int n = DBUtil.getRows("select AGENTID from AM_RUMAGENTDATA").size();//No I18N
        if (n != last)
        {
            AMLog.debug("RUMAgentThread: " + n + " RUM agents");//No I18N
            last = n;
        }
        Scheduler s = Scheduler.getScheduler("RUM_AgentThread");//No I18N
        if (s != null)
        {
            s.scheduleTask(this, System.currentTimeMillis() + 5 * 60 * 1000L);
        }
    }
}
