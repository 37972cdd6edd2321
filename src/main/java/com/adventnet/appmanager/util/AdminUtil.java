package com.adventnet.appmanager.util;

import com.adventnet.appmanager.logging.AMLog;

/** Admin server: moves the admin settings of AMServer.properties (am.admin.*) into AM_GLOBALCONFIG at start. */
public class AdminUtil
{
    public static void doMigrateAdminConfig()
    {
        if (!EnterpriseUtil.isAdminServer())
        {
            return;
        }
        java.util.Properties p = EnterpriseUtil.getServerProperties();
        for (String name : p.stringPropertyNames())
        {
            if (name.startsWith("am.admin."))//No I18N
            {
                DBUtil.insertOrUpdateGlobalConfigValue(name, p.getProperty(name));
                AMLog.debug("AdminUtil: " + name + " moved to the database");//No I18N
            }
        }
    }
}
