package com.adventnet.appmanager.server.framework.extprod.cmdb;

import java.io.File;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;

/** Checks at start that the help desk's CI type file (conf/CMDB_<product>.xml) is there and records its time. */
public class CITypeHandler
{
    public static void checkAndUpdateTypeDetails(String product)
    {
        File f = new File(System.getProperty("webnms.rootdir", "."), "conf/CMDB_" + product + ".xml");//No I18N
        if (!f.exists())
        {
            AMLog.logCiSync("CITypeHandler: no CI type file for " + product);//No I18N
            return;
        }
        DBUtil.insertOrUpdateGlobalConfigValue("am.cmdb.citypes." + product + ".updated", String.valueOf(f.lastModified()));//No I18N
    }
}
