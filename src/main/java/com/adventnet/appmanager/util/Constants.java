package com.adventnet.appmanager.util;

import java.io.File;

/** Product-wide settings and state held in memory; ENCODEKEY is read from DBPOLL at start. */
public class Constants
{
    public static String ENCODEKEY = null;
    public static boolean sqlManager = false;
    public static boolean isIt360 = false;
    public static String WT_CERTFOLDER = System.getProperty("webnms.rootdir") + File.separator + "Cert" + File.separator + "WT" + File.separator;//No I18N
    public static String SCREENSHOT_TEMP_PATH = System.getProperty("webnms.rootdir") + File.separator + "projects" + File.separator + "webscripts" + File.separator + "temp" + File.separator;//No I18N

    /** The mail address of the first ADMIN-group user ("" when none). */
    public static String initAdminEmailID()
    {
        java.util.Vector<String> mails = com.adventnet.appmanager.db.DBQueryUtil.getVectorResponseForQuery("select EMAILID from AM_UserPasswordTable,AM_UserGroupTable where AM_UserPasswordTable.USERNAME=AM_UserGroupTable.USERNAME and AM_UserGroupTable.GROUPNAME='ADMIN' and EMAILID is not null order by AM_UserPasswordTable.USERID");//No I18N
        return mails.isEmpty() ? "" : mails.get(0);
    }

    private static String rumAPIKey = null;

    /** The RUM agents' API key, cached from DBPOLL at start. */
    public static String getRUMAPIKey()
    {
        return rumAPIKey;
    }

    public static void setRUMAPIKey(String key)
    {
        rumAPIKey = key;
    }

    /** The licence's user type: no licence ships, so this is the free edition ("F"). */
    public static String getUserType()
    {
        return "F";//No I18N
    }
}
