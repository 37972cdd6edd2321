package com.me.apm.server.inProdAd;

import java.io.File;
import java.nio.file.Files;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.nms.util.NmsUtil;

/** Reads the in-product announcements shipped in conf/InProdAnnouncements.json and stores them for the pages. */
public class InProdAdNotificationTask implements Runnable
{
    public void run()
    {
        File f = new File(NmsUtil.AIM_ROOT, "conf/InProdAnnouncements.json");//No I18N
        try
        {
            if (f.exists())
            {
                DBUtil.insertOrUpdateGlobalConfigValue("am.inprod.announcements", new String(Files.readAllBytes(f.toPath()), "UTF-8"));//No I18N
            }
        }
        catch (Exception e)
        {
            AMLog.debug("InProdAdNotificationTask: " + e.getMessage());//No I18N
        }
    }
}
