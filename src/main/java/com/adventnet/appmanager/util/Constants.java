package com.adventnet.appmanager.util;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.appmanager.util.DelegatedUserRoleUtil;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;
import org.json.XML;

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

    /** Language of each user name (a value may be null: the default locale). */
    public static Map<String, String> userLanguage = Collections.synchronizedMap(new HashMap<String, String>());
    /** The from-address of the product's mails and the administrator's address (mail server settings). */
    public static String EMAIL_ADDRESS = System.getProperty("am.mail.from", "appmanager@localhost");//No I18N
    public static String ADMIN_EMAIL_ADDRESS = System.getProperty("am.mail.admin", "admin@localhost");//No I18N

    /** Single sign-on is a setting of this server (AM_SERVERCONFIG am.sso.enabled). */
    public static boolean isSsoEnabled()
    {
        return DBUtil.getServerConfigValueasBoolean("am.sso.enabled");//No I18N
    }

    /** USERID and USERNAME of the user holding that API key, or null when no user holds it. */
    public static Hashtable<String, String> getUserDetailsForAPIKey(String apiKey)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select USERID, USERNAME from AM_UserPasswordTable where " + DBQueryUtil.decodeToString("APIKEY") + " = ?");//No I18N
            ps.setString(1, apiKey);
            rs = ps.executeQuery();
            if (!rs.next())
            {
                return null;
            }
            Hashtable<String, String> details = new Hashtable<String, String>();
            details.put("USERID", String.valueOf(rs.getLong("USERID")));//No I18N
            details.put("USERNAME", rs.getString("USERNAME"));//No I18N
            return details;
        }
        catch (Exception e)
        {
            AMLog.debug("Constants.getUserDetailsForAPIKey: " + e.getMessage());//No I18N
            return null;
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }

    /** A user whose view is limited to the monitors given to him: an operator or a delegated admin. */
    public static boolean isPrivilegedUser(HttpServletRequest request)
    {
        return request.isUserInRole("OPERATOR") || (request.isUserInRole("ADMIN") && DelegatedUserRoleUtil.isDelegatedAdmin(DBUtil.getUserID(request.getRemoteUser())));//No I18N
    }

    /** Monitors are given to users one by one (AM_USERRESOURCESTABLE) rather than through monitor groups. */
    public static boolean isUserResourceEnabled()
    {
        return DBUtil.getGlobalConfigValueasBoolean("am.userresource.enabled");//No I18N
    }

    public static Vector<String> getUserResourceID(String userId)
    {
        return DBUtil.valuesOrEmpty("select RESOURCEID from AM_USERRESOURCESTABLE where USERID=?", Long.parseLong(userId));//No I18N
    }

    /** The ids joined with commas; "-1" (no such id) for none, so that an IN list stays valid. */
    public static String convertVectorToString(String userGroupId, Vector<String> ids)
    {
        return ids == null || ids.isEmpty() ? "-1" : String.join(",", ids);//No I18N
    }

    public static String getCondition(String column, Vector<String> ids)
    {
        return column + " in (" + convertVectorToString(null, ids) + ")";//No I18N
    }

    /** Resource group code (AM_ManagedResourceType.RESOURCEGROUP) to the name of its group in the dependency map. */
    public static Map resGrpMap = new HashMap();
    /** Subgroup type (AM_HOLISTICAPPLICATION.GROUPTYPE) of each resource group code; 1 is a top monitor group. */
    private static final Map<String, String> groupIdOfType = new HashMap<String, String>();
    public static boolean doConcurrentUserResourceUpdate = true;

    static
    {
        resGrpMap.put("URL", FormatUtil.getString("Web Server/Services"));//No I18N
        resGrpMap.put("APP", FormatUtil.getString("Application Servers"));//No I18N
        resGrpMap.put("DBS", FormatUtil.getString("Database Servers"));//No I18N
        resGrpMap.put("SYS", FormatUtil.getString("Servers"));//No I18N
        groupIdOfType.put("URL", "1002");//No I18N
        groupIdOfType.put("APP", "1003");//No I18N
        groupIdOfType.put("DBS", "1004");//No I18N
        groupIdOfType.put("SYS", "1005");//No I18N
    }

    /** The ADDM rules (conf/ADDMRules.xml) as JSON; values stay text. Empty when the file can't be read. */
    public static JSONObject getRulesFromXmlAsJSONObject()
    {
        String home = NmsUtil.AIM_ROOT;
        try
        {
            return XML.toJSONObject(new String(Files.readAllBytes(new File(home, "conf/ADDMRules.xml").toPath()), StandardCharsets.UTF_8), true);//No I18N
        }
        catch (Exception e)
        {
            AMLog.debug("Constants.getRulesFromXmlAsJSONObject: " + e.getMessage());//No I18N
            return new JSONObject();
        }
    }

    /** The subgroup type of a resource group code, "1" (a plain group) for any other value. */
    public static String getGroupIdFromType(String type)
    {
        return groupIdOfType.getOrDefault(type, "1");//No I18N
    }

    /** For a subgroup type or a resource group code: "value" the code and "name" its group name (empty when unknown). */
    public static Map getResourceTypeToSelect(String typeOrCode)
    {
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, String> e : groupIdOfType.entrySet())
        {
            if (e.getKey().equals(typeOrCode) || e.getValue().equals(typeOrCode))
            {
                result.put("value", e.getKey());//No I18N
                result.put("name", (String) resGrpMap.get(e.getKey()));//No I18N
            }
        }
        return result;
    }

    /** The add-monitor API type of a type the UI sends: the UI type up to its ":port". */
    public static String getRESTAPITypeFromMonTypeInUI(String type)
    {
        return type == null ? null : (type.indexOf(':') != -1 ? type.substring(0, type.indexOf(':')) : type);
    }

    /** Thresholds held in memory, keyed "resourceid_attributeid"; the value tells an ML (anomaly) threshold. */
    private static final java.util.Map<String, Boolean> thresholdEntries = new java.util.concurrent.ConcurrentHashMap<String, Boolean>();

    public static void addThresholdEntry(Long attributeId, Long resourceId, boolean isMLThreshold)
    {
        thresholdEntries.put(resourceId + "_" + attributeId, isMLThreshold);
    }

    public static void removeThresholdEntry(String attributeId, String resourceId)
    {
        thresholdEntries.remove(resourceId + "_" + attributeId);
    }
    public static boolean isFirstVisit = false;
    public static boolean isAddHostAlsoEnabled = true;
    public static boolean queries_inserted = false;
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
    public static void setExtProdPollInt(int minutes) { extProdPollInt = minutes; }
    public static void setExtDeviceConfigured(boolean configured) { extDeviceConfigured = configured; }
    public static void setGlobalV1Trap(String value) { globalV1Trap = value; }
    public static void setGlobalV2Trap(String value) { globalV2Trap = value; }
    public static void setGlobalV3Trap(String value) { globalV3Trap = value; }
    /** "11", "12" or "13": the highest SNMP trap version enabled (v1, v2c, v3). */
    public static void setGlobalTrapVersion(String version) { globalTrapVersion = version; }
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

    /** Resources whose availability record is still open (currently down), as last found by the data correction. */
    public static java.util.List<String> availabiltyresourceids = new java.util.ArrayList<String>();

    /** The type id (AM_ManagedResourceType.RESOURCETYPEID) of a monitor type, as text; null when unknown. */
    public static String getTypeId(String type)
    {
        java.sql.PreparedStatement ps = null;
        java.sql.ResultSet rs = null;
        try
        {
            ps = com.adventnet.appmanager.db.AMConnectionPool.getPreparedStatement("select RESOURCETYPEID from AM_ManagedResourceType where RESOURCETYPE=?");//No I18N
            ps.setString(1, type);
            rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
        catch (java.sql.SQLException e)
        {
            com.adventnet.appmanager.logging.AMLog.debug("Constants.getTypeId " + type + ": " + e.getMessage());//No I18N
            return null;
        }
        finally
        {
            com.adventnet.appmanager.db.AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }

    /** The attributes of a monitor type: attribute name (AM_ATTRIBUTES.ATTRIBUTE) to its id as text. */
    public static Object getAttributeProps(String monitorType)
    {
        java.util.Properties p = new java.util.Properties();
        java.sql.PreparedStatement ps = null;
        java.sql.ResultSet rs = null;
        try
        {
            ps = com.adventnet.appmanager.db.AMConnectionPool.getPreparedStatement("select ATTRIBUTE,ATTRIBUTEID from AM_ATTRIBUTES where RESOURCETYPE=?");//No I18N
            ps.setString(1, monitorType);
            rs = ps.executeQuery();
            while (rs.next())
            {
                p.setProperty(rs.getString(1), rs.getString(2));
            }
        }
        catch (java.sql.SQLException e)
        {
            com.adventnet.appmanager.logging.AMLog.debug("Constants.getAttributeProps " + monitorType + ": " + e.getMessage());//No I18N
        }
        finally
        {
            com.adventnet.appmanager.db.AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return p;
    }

    /** The custom (script) monitor types, those with script tables or script attributes: type to its attribute properties. */
    public static java.util.Hashtable getCustomMonitors()
    {
        java.util.Hashtable<String, Object> types = new java.util.Hashtable<String, Object>();
        for (String type : com.adventnet.appmanager.db.DBQueryUtil.getVectorResponseForQuery("select RESOURCETYPE from AM_ManagedResourceType where RESOURCETYPEID in (select SCRIPTID from AM_SCRIPT_TABLES union select RESOURCEID from AM_Script_Resource_Attributes_Mapper)"))//No I18N
        {
            types.put(type, getAttributeProps(type));
        }
        return types;
    }

    /** When the data collection is taken as running: an hour after this server process started. */
    public static long getDcStartTime()
    {
        return java.lang.management.ManagementFactory.getRuntimeMXBean().getStartTime() + 3600000L;
    }

    /** Where the APM Insight metric columns chosen on the pages are kept. */
    public static String APMINSIGHT_FILE_PATH = NmsUtil.AIM_ROOT + "conf" + File.separator + "apminsight_metrics.properties";//No I18N

    /** The product category of this build (on-premises APM, not the cloud edition). */
    public static String getCategorytype()
    {
        return "APM";//No I18N
    }

    public static String getSyncKey()
    {
        return syncKey;
    }

    /** True when the text is a whole number that fits an int. */
    public static boolean isIntegerNumber(String value)
    {
        try
        {
            Integer.parseInt(value);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** Keys of the SAM-bundle counts besides the categories. */
    public enum SAM_BUNDLE
    {
        OPMPLUS_USED_COUNT
    }

    private static final java.util.concurrent.ConcurrentHashMap<String, Integer> samCategoryCount = new java.util.concurrent.ConcurrentHashMap<String, Integer>();

    /**
     * Counts the monitors of each SAM category (the RESOURCEGROUP of their type): "<category>" and
     * "<category>_MANAGED" hold the count, OPMPLUS_USED_COUNT the largest count of any category (the bundle size in use).
     */
    public static void refreshSAMCategoryCount()
    {
        java.util.concurrent.ConcurrentHashMap<String, Integer> counts = new java.util.concurrent.ConcurrentHashMap<String, Integer>();
        int max = 0;
        for (java.util.ArrayList row : DBUtil.getRows("select COALESCE(t.RESOURCEGROUP,''), count(*) from AM_ManagedObject mo join AM_ManagedResourceType t on mo.TYPE=t.RESOURCETYPE group by t.RESOURCEGROUP"))//No I18N
        {
            int n = Integer.parseInt(String.valueOf(row.get(1)));
            counts.put((String) row.get(0), n);
            counts.put(row.get(0) + "_MANAGED", n);//No I18N
            max = Math.max(max, n);
        }
        counts.put(SAM_BUNDLE.OPMPLUS_USED_COUNT.toString(), max);
        samCategoryCount.clear();
        samCategoryCount.putAll(counts);
    }

    public static java.util.concurrent.ConcurrentHashMap<String, Integer> getSAMCategoryCount()
    {
        return getSAMCategoryCount(false);
    }

    /** The counts of refreshSAMCategoryCount; refresh (or no counts yet) counts again first. */
    public static java.util.concurrent.ConcurrentHashMap<String, Integer> getSAMCategoryCount(boolean refresh)
    {
        if (refresh || samCategoryCount.isEmpty())
        {
            refreshSAMCategoryCount();
        }
        return samCategoryCount;
    }

    /** The SAM category of a monitor type: its RESOURCEGROUP ("" when the type is unknown). */
    public static String getSAMCategoryForType(String monitorType)
    {
        try
        {
            String category = DBUtil.getSingleValue("select COALESCE(RESOURCEGROUP,'') from AM_ManagedResourceType where RESOURCETYPE=?", monitorType);//No I18N
            return category == null ? "" : category;
        }
        catch (Exception e)
        {
            AMLog.debug("Constants.getSAMCategoryForType " + monitorType + ": " + e.getMessage());//No I18N
            return "";
        }
    }

    /** The server's own Java keystore (JKS), also used as key and trust store for TCPS database connections. */
    public static String APM_KEYSTORE_PATH = NmsUtil.AIM_ROOT + "conf" + File.separator + "server.keystore";//No I18N

    /** The base socket timeout in seconds; connection timeouts are multiples of it. */
    public static int socketTimeOut = 3;
}
