package com.adventnet.appmanager.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.adventnet.appmanager.logging.AMLog;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.appmanager.comm.HTTPResponse;
import org.json.JSONArray;

/**
 * The server's place in a distributed setup: a normal server (NORM), the admin server (ADMIN) or a managed server
 * (MAS), from the setting am.server.type of conf/AMServer.properties (or the system property of that name), and the
 * index that fixes the server's block of ids (RANGE ids each; a normal server has block 1, as the first managed server).
 */
public class EnterpriseUtil
{
    public static final String ADMIN_SERVER = "ADMIN";//No I18N
    public static final int RANGE = 10000000;

    public static boolean isAdminServer = ADMIN_SERVER.equals(getServerType());
    public static boolean isManagedServer = "MAS".equals(getServerType());//No I18N

    private static Properties serverProps;

    static synchronized Properties getServerProperties()
    {
        if (serverProps == null)
        {
            Properties p = new Properties();
            String home = NmsUtil.AIM_ROOT;
            try (InputStream in = new FileInputStream(new File(home, "conf/AMServer.properties")))//No I18N
            {
                p.load(in);
            }
            catch (Exception e)
            {
                // defaults below
            }
            serverProps = p;
        }
        return serverProps;
    }

    /** A server setting: the system property, else conf/AMServer.properties (read once), else def. */
    public static String setting(String name, String def)
    {
        return System.getProperty(name, getServerProperties().getProperty(name, def));
    }

    public static String getServerType()
    {
        return setting("am.server.type", "NORM");//No I18N
    }

    public static boolean isAdminServer()
    {
        return isAdminServer;
    }

    public static boolean isManagedServer()
    {
        return isManagedServer;
    }

    /** The index of this server's id block: 0 for the admin server, am.managedserver.index (default 1) for any other. */
    public static int getManagedServerIndex()
    {
        return !isAdminServer ? Integer.parseInt(setting("am.managedserver.index", "1")) : 0;//No I18N
    }

    /** The first resource id of this server's block. */
    public static String getDistributedStartResourceId()
    {
        return String.valueOf((long) RANGE * getManagedServerIndex());
    }

    /** On a managed server, keeps an update query in the file that is synced to the admin server. */
    public static synchronized void addUpdateQueryToFile(String query)
    {
        if (!isManagedServer)
        {
            return;
        }
        String home = NmsUtil.AIM_ROOT;
        File file = new File(home, "working/masupdatequeries.txt");//No I18N
        file.getParentFile().mkdirs();
        try (FileWriter fw = new FileWriter(file, true))
        {
            fw.write(query + "\n");
        }
        catch (Exception e)
        {
            AMLog.debug("EnterpriseUtil.addUpdateQueryToFile: " + e.getMessage());//No I18N
        }
    }

    /** The server's web address, from am.webserver.protocol/host/port. */
    public static String getApmUrl()
    {
        return setting("am.webserver.protocol", "http") + "://" + setting("am.webserver.host", "127.0.0.1") + ":" + setting("am.webserver.port", "9090");//No I18N
    }

    /** URL-encodes a value (URLEncoder form: a space becomes +). */
    public static String encodeString(String value)
    {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** The file a managed server keeps the ids of deleted monitors in, for the admin server to read. */
    public static String deleteDetailsFilePath = NmsUtil.AIM_ROOT + "working" + File.separator + "deletedmonitors.properties";//No I18N
    public static String deleteMonitorsKey = "deletedMonitors";//No I18N

    /** Monitors per managed-server index, as the admin server knows them (filled by initializeMonitorCountCache). */
    private static final HashMap<Integer, Integer> masMonitorCountMap = new HashMap<Integer, Integer>();

    /** The index of the managed server whose block holds the resource id. */
    public static int getManagedServerIndex(int resourceId)
    {
        return resourceId / RANGE;
    }

    /** Joins the values with commas. */
    public static String convertListToString(List<String> list)
    {
        return list == null ? "" : String.join(",", list);
    }

    /** Managed servers of AM_MAS_SERVER, each as Properties (MAS_ID, MAS_HOST, MAS_SSLPORT, MAS_APIKEY, MAS_DISPLAYNAME, MAS_MAXMONITORS, MAS_MONITORCOUNT); where is a condition with one parameter or null. */
    public static List<Properties> getManagedServers(String where, Object param)
    {
        List<Properties> list = new ArrayList<Properties>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select ID, HOST, SSLPORT, APIKEY, DISPLAYNAME, MAXMONITORS from AM_MAS_SERVER where ENABLE='TRUE'" + (where == null ? "" : " and " + where) + " order by ID");//No I18N
            if (where != null)
            {
                ps.setObject(1, param);
            }
            rs = ps.executeQuery();
            while (rs.next())
            {
                Properties p = new Properties();
                long id = rs.getLong("ID");//No I18N
                p.setProperty("MAS_ID", String.valueOf(id));//No I18N
                p.setProperty("MAS_HOST", rs.getString("HOST"));//No I18N
                p.setProperty("MAS_SSLPORT", rs.getString("SSLPORT"));//No I18N
                p.setProperty("MAS_APIKEY", rs.getString("APIKEY"));//No I18N
                p.setProperty("MAS_DISPLAYNAME", rs.getString("DISPLAYNAME"));//No I18N
                p.setProperty("MAS_MAXMONITORS", String.valueOf(rs.getInt("MAXMONITORS")));//No I18N
                p.setProperty("MAS_MONITORCOUNT", String.valueOf(getMonitorCountOfServer(id)));//No I18N
                list.add(p);
            }
        }
        catch (Exception e)
        {
            AMLog.debug("EnterpriseUtil.getManagedServers: " + e.getMessage());//No I18N
            throw new RuntimeException("Could not list the managed servers", e);//No I18N
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return list;
    }

    /** Monitors of the managed server's id block that the admin server holds. */
    private static long getMonitorCountOfServer(long masIndex)
    {
        return com.adventnet.appmanager.db.DBQueryUtil.getCountValue("select count(*) from AM_ManagedObject where RESOURCEID >= ? and RESOURCEID < ?", masIndex * RANGE, (masIndex + 1) * RANGE);//No I18N
    }

    /** "name:port" of the managed server that holds the resource, "" when none does. */
    public static String getManagedServerNameWithPort(String resourceId)
    {
        try
        {
            List<Properties> list = getManagedServers("ID=?", (long) getManagedServerIndex(Integer.parseInt(resourceId)));//No I18N
            if (!list.isEmpty())
            {
                return list.get(0).getProperty("MAS_DISPLAYNAME") + ":" + list.get(0).getProperty("MAS_SSLPORT");//No I18N
            }
        }
        catch (NumberFormatException e)
        {
            AMLog.debug("EnterpriseUtil.getManagedServerNameWithPort: " + resourceId);//No I18N
        }
        return "";
    }

    public static boolean checkMASGroupExists(String groupName)
    {
        return !getManagedServersDetailsByGroup(groupName).isEmpty();
    }

    public static List getManagedServersDetailsByGroup(String groupName)
    {
        return getManagedServers("MASGROUP=?", groupName);//No I18N
    }

    /** Takes each listed server's monitor count into the cache when the cache has none for it. */
    public static void initializeMonitorCountCache(List servers)
    {
        synchronized (masMonitorCountMap)
        {
            for (Object o : servers)
            {
                Properties p = (Properties) o;
                masMonitorCountMap.putIfAbsent(Integer.parseInt(p.getProperty("MAS_ID")), Integer.parseInt(p.getProperty("MAS_MONITORCOUNT")));//No I18N
            }
        }
    }

    public static HashMap<Integer, Integer> getMasMonitorCountMap()
    {
        return masMonitorCountMap;
    }

    /**
     * The server to add to: the one named by ManagedServerID when listed, else the first of the (load-sorted) list
     * that has room (MAXMONITORS 0 means no limit). Empty when none has.
     */
    public static Properties getManagedServerProperties(HashMap<String, String> prefs, List servers)
    {
        String wanted = prefs.get("ManagedServerID");//No I18N
        for (Object o : servers)
        {
            Properties p = (Properties) o;
            if (wanted != null && wanted.equals(p.getProperty("MAS_ID")))
            {
                return p;
            }
        }
        for (Object o : servers)
        {
            Properties p = (Properties) o;
            int max = Integer.parseInt(p.getProperty("MAS_MAXMONITORS"));//No I18N
            Integer count;
            synchronized (masMonitorCountMap)
            {
                count = masMonitorCountMap.get(Integer.parseInt(p.getProperty("MAS_ID")));//No I18N
            }
            if (max <= 0 || count == null || count < max)
            {
                return p;
            }
        }
        return new Properties();
    }

    /** Adds the monitor to the monitor group. */
    public static void associateToMonitorGroup(int haid, String resourceType, int resourceId)
    {
        DBUtil.insertParentChildMapper(haid, resourceId);
        AMLog.debug("EnterpriseUtil.associateToMonitorGroup: " + resourceType + " " + resourceId + " to group " + haid);//No I18N
    }

    /**
     * Sends the parameters to a managed server (form-encoded for Post) and returns its response. The setting
     * am.endpoint.&lt;host&gt; replaces the scheme, host and port of the url (e.g. http://127.0.0.1:9443).
     */
    public static HTTPResponse sendAsynchRequestToProbe(String url, String method, Properties params, Object headers, int timeout) throws Exception
    {
        URL u = new URL(url);
        String base = setting("am.endpoint." + u.getHost(), null);//No I18N
        if (base != null)
        {
            u = new URL(base + u.getFile());
        }
        HttpURLConnection con = (HttpURLConnection) u.openConnection();
        con.setConnectTimeout(timeout > 0 ? timeout : 30000);
        con.setReadTimeout(timeout > 0 ? timeout : 60000);
        send(con, method, params);
        return new HTTPResponse(con);
    }

    /** For Post, sends the parameters form-encoded; then reads the response code. */
    private static void send(HttpURLConnection con, String method, java.util.Map<?, ?> params) throws Exception
    {
        if ("Post".equalsIgnoreCase(method))
        {
            StringBuilder body = new StringBuilder();
            for (java.util.Map.Entry<?, ?> e : params.entrySet())
            {
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));//No I18N
            }
            con.setRequestMethod("POST");//No I18N
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");//No I18N
            try (OutputStream out = con.getOutputStream())
            {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        con.getResponseCode();
    }

    /** Sends the group's monitors to each managed server that holds some (mgTable: server index to monitor ids). */
    public static void syncAdminMGAssociatedMonitorsInAllMAS(Hashtable<String, JSONArray> mgTable, String haid, int action)
    {
        for (String masIndex : mgTable.keySet())
        {
            List<Properties> list = getManagedServers("ID=?", Long.parseLong(masIndex));//No I18N
            if (list.isEmpty())
            {
                continue;
            }
            Properties mas = list.get(0);
            Properties params = new Properties();
            params.setProperty("apikey", mas.getProperty("MAS_APIKEY"));//No I18N
            params.setProperty("haid", haid);//No I18N
            params.setProperty("action", String.valueOf(action));//No I18N
            params.setProperty("resourceids", mgTable.get(masIndex).join(","));//No I18N
            try
            {
                sendAsynchRequestToProbe("https://" + mas.getProperty("MAS_HOST") + ":" + mas.getProperty("MAS_SSLPORT") + "/AppManager/xml/SyncMonitorGroup", "Post", params, null, 0).releaseConnection();//No I18N
            }
            catch (Exception e)
            {
                AMLog.debug("EnterpriseUtil.syncAdminMGAssociatedMonitorsInAllMAS " + masIndex + ": " + e.getMessage());//No I18N
            }
        }
    }
    private static boolean eventMgrCanStart = false;
    private static final java.util.Map<String, String> syncKeys = new java.util.HashMap<String, String>();

    /** The admin server caches each managed server's sync key (DBPOLL SYNC_<index> rows, under the DB key). */
    public static void populateSyncKeyCache()
    {
        if (Constants.ENCODEKEY == null)
        {
            return;
        }
        synchronized (syncKeys)
        {
            syncKeys.clear();
            for (java.util.ArrayList row : DBUtil.getRowsWithParams("select KEYSTRING, " + com.adventnet.appmanager.db.DBQueryUtil.AES_DECRYPT("VALUESTRING", "?") + " from DBPOLL where KEYSTRING like 'SYNC_%'", Constants.ENCODEKEY))//No I18N
            {
                syncKeys.put((String) row.get(0), (String) row.get(1));
            }
        }
    }

    /** An install upgraded from version 6 carries AM_GLOBALCONFIG am.upgraded.from.version6=true. */
    public static boolean isUpgradeFromVersion6()
    {
        return DBUtil.getGlobalConfigValueasBoolean("am.upgraded.from.version6");//No I18N
    }

    /** The event manager may start once the distribution markers are in place. */
    public static void setEventMgrCanStart(boolean canStart)
    {
        eventMgrCanStart = canStart;
    }

    public static boolean isIt360MSPEdition()
    {
        return Constants.isIt360 && "MSP".equalsIgnoreCase(setting("am.it360.edition", ""));//No I18N
    }

    /** The professional edition: am.edition=PROF in AMServer.properties. */
    public static boolean isProfEdition()
    {
        return "PROF".equalsIgnoreCase(setting("am.edition", "PROF"));//No I18N
    }

    public static boolean isCloudEdition()
    {
        return "CLOUD".equalsIgnoreCase(setting("am.edition", "PROF"));//No I18N
    }

    /** Marks that new daily report rows are ready for the admin server (global setting synchDailyReport). */
    public static void setSynchDailyReport(boolean ready)
    {
        DBUtil.insertOrUpdateGlobalConfigValue("synchDailyReport", String.valueOf(ready));//No I18N
    }

    /** On a managed server: whether its data is synced to the admin server (global setting adminSyncEnabled, default true). */
    public static boolean isAdminSyncEnabled()
    {
        return !"false".equalsIgnoreCase(DBUtil.getGlobalConfigValue("adminSyncEnabled"));//No I18N
    }

    /** POSTs the form parameters to uri on the admin server (setting am.adminserver.url, default https://127.0.0.1:8443). */
    public static HTTPClient.HTTPResponse getResponseFromAdminUsingPostMethod(String uri, java.util.Map<String, String> params) throws Exception
    {
        HttpURLConnection con = (HttpURLConnection) new URL(setting("am.adminserver.url", "https://127.0.0.1:8443") + uri).openConnection();//No I18N
        send(con, "Post", params);//No I18N
        return new HTTPClient.HTTPResponse(con);
    }

    private static boolean adminServerRunning = true;

    /** On a managed server: whether the admin server answered its last call (set false when a call fails). */
    public static boolean isAdminServerRunning()
    {
        return adminServerRunning;
    }

    public static void setAdminServerStatus(boolean running)
    {
        adminServerRunning = running;
    }
}
