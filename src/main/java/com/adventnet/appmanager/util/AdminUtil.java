package com.adventnet.appmanager.util;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.nms.util.NmsUtil;

/**
 * Admin server: moves the admin settings of AMServer.properties (am.admin.*) into AM_GLOBALCONFIG at start, and takes
 * them out of the file, so a later start keeps the values changed in the database.
 */
public class AdminUtil
{
    public static void doMigrateAdminConfig() throws Exception
    {
        if (!EnterpriseUtil.isAdminServer())
        {
            return;
        }
        java.util.Properties p = EnterpriseUtil.getServerProperties();
        boolean moved = false;
        for (String name : p.stringPropertyNames())
        {
            if (name.startsWith("am.admin."))//No I18N
            {
                DBUtil.insertOrUpdateGlobalConfigValue(name, p.getProperty(name));
                p.remove(name);
                moved = true;
                AMLog.debug("AdminUtil: " + name + " moved to the database");//No I18N
            }
        }
        File file = new File(NmsUtil.AIM_ROOT, "conf/AMServer.properties");//No I18N
        if (moved && file.exists())
        {
            Files.write(file.toPath(), Files.readAllLines(file.toPath()).stream().filter(line -> !line.trim().startsWith("am.admin.")).collect(Collectors.toList()));//No I18N
        }
    }
}
