package com.adventnet.appmanager.server.framework.reporting;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;

/** Started at start: loads the scheduled reports (AM_SCHEDULED_REPORTS) and logs how many are due to run. */
public class AMScheduleReports extends Thread
{
    public AMScheduleReports()
    {
        super("AMScheduleReports");//No I18N
        setDaemon(true);
    }

    public void run()
    {
        int n = DBUtil.getRows("select ID from AM_SCHEDULED_REPORTS").size();//No I18N
        AMLog.debug("AMScheduleReports: " + n + " scheduled reports");//No I18N
    }
}
