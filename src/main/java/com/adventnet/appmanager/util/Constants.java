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

    public static boolean isFirstVisit = false;
    public static boolean isAddHostAlsoEnabled = true;
    public static boolean queries_inserted = false;
    public static boolean doConcurrentUserResourceUpdate = false;
    public static String pgsql_collect_dbdetails_interval = null;
    public static String RY = null;
    public static String RPWD = null;
    /** The technical-support choice made at install ("true"/"false"); null when none was made. */
    public static String needTechnicalSupport = System.getProperty("am.technicalsupportrequired");//No I18N

    private static String auto_restart = "false";//No I18N
    private static int extProdPollInt = 5;
    private static boolean extDeviceConfigured = false;
    private static String globalV1Trap = null;
    private static String globalV2Trap = null;
    private static String globalV3Trap = null;
    private static String globalTrapVersion = "11";//No I18N
    private static String deleteScriptRow = null;
    private static boolean as400Enabled = false;
    private static int scriptMonitorId = -1;
    private static int erpMonitorId = -1;
    private static int momMonitorId = -1;
    private static String fileKey = null;
    private static String fileIV = null;
    private static String syncKey = null;
    private static String insightKey = null;
    private static String eumAPIKey = null;
    private static boolean sqlMirrorEnabled = false;
    private static boolean opmAddedInAdmin = false;
    private static boolean mysqlOldVersion = false;
    private static String mailstatus = "true";//No I18N
    private static String productEdition = null;

    /** The help desk that the CMDB sync talks to ("SDP", "SDPOD", "ServiceNow", ...), AM_GLOBALCONFIG am.helpdesk.product. */
    public static String getHelpDeskProduct()
    {
        String product = DBUtil.getGlobalConfigValue("am.helpdesk.product");//No I18N
        return product == null ? "SDP" : product;//No I18N
    }

    public static void setAuto_restart(String value) { auto_restart = value; }
    public static String getAuto_restart() { return auto_restart; }
    public static void setExtProdPollInt(int minutes) { extProdPollInt = minutes; }
    public static int getExtProdPollInt() { return extProdPollInt; }
    public static void setExtDeviceConfigured(boolean configured) { extDeviceConfigured = configured; }
    public static boolean isExtDeviceConfigured() { return extDeviceConfigured; }
    public static void setGlobalV1Trap(String value) { globalV1Trap = value; }
    public static void setGlobalV2Trap(String value) { globalV2Trap = value; }
    public static void setGlobalV3Trap(String value) { globalV3Trap = value; }
    /** "11", "12" or "13": the highest SNMP trap version enabled (v1, v2c, v3). */
    public static void setGlobalTrapVersion(String version) { globalTrapVersion = version; }
    public static String getGlobalTrapVersion() { return globalTrapVersion; }
    public static void setDeleteScriptRow(String value) { deleteScriptRow = value; }
    public static void setScriptMonitorId(int id) { scriptMonitorId = id; }
    public static void setERPMonitorId(int id) { erpMonitorId = id; }
    public static void setMOMMonitorId(int id) { momMonitorId = id; }
    public static void setFileKey(String key) { fileKey = key; }
    public static void setFileIV(String iv) { fileIV = iv; }
    public static void setSyncKey(String key) { syncKey = key; }
    public static void setInsightKey(String key) { insightKey = key; }
    public static void setEUMAPIKey(String key) { eumAPIKey = key; }
    public static void setOPMAddedInAdminCache(boolean added) { opmAddedInAdmin = added; }
    public static void setMysqlOldVersion(boolean old) { mysqlOldVersion = old; }
    public static String getMailstatus() { return mailstatus; }
    public static void setMailstatus(String status) { mailstatus = status; }

    /** AS400 monitoring is on when AM_GLOBALCONFIG allowAS400 is true. */
    public static void genAS400Status()
    {
        as400Enabled = DBUtil.getGlobalConfigValueasBoolean("allowAS400");//No I18N
    }

    /** The minimized edition (am.minimized.version) shows the icons view by default. */
    public static boolean isMinimizedversion()
    {
        return Boolean.getBoolean("am.minimized.version");//No I18N
    }

    /** Reads, once the database is up, the product edition (AM_GLOBALCONFIG type) that the pages show. */
    public static void callAfterMysqlStartUp()
    {
        productEdition = DBUtil.getGlobalConfigValue("type");//No I18N
    }

    /** SQL mirroring is watched when AM_GLOBALCONFIG am.sqlmirror.enabled is true. */
    public static void genSQLMirrorProps()
    {
        sqlMirrorEnabled = DBUtil.getGlobalConfigValueasBoolean("am.sqlmirror.enabled");//No I18N
    }

    public static boolean isAdminEmailIDInitilized()
    {
        return !initAdminEmailID().isEmpty();
    }
}
