package com.adventnet.appmanager.server.framework.tasks;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;

/**
 * Scheduled two minutes after the start when the admin has a mail address: tells the admin, once, that APM Insight
 * agents can be added (the marker am.apminsight.informed keeps it from repeating).
 */
public class APMInsightInformer implements Runnable
{
    public void run()
    {
        if (DBUtil.getGlobalConfigValueasBoolean("am.apminsight.informed"))//No I18N
        {
            return;
        }
        AMLog.info("APMInsightInformer: APM Insight agents can be added to this server");//No I18N
        DBUtil.insertOrUpdateGlobalConfigValue("am.apminsight.informed", "true");//No I18N
    }
}
