package com.adventnet.appmanager.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.adventnet.appmanager.logging.AMLog;

/**
 * The server's place in a distributed setup: a normal server (NORM), the admin server (ADMIN) or a managed server
 * (MAS), from the setting am.server.type of conf/AMServer.properties (or the system property of that name), and the
 * managed server's index that fixes its block of ids (RANGE ids each).
 */
public class EnterpriseUtil
{
    public static final String ADMIN_SERVER = "ADMIN";//No I18N
    public static final String MANAGED_SERVER = "MAS";//No I18N
    public static final String NORMAL_SERVER = "NORM";//No I18N
    public static final int RANGE = 10000000;

    public static boolean isAdminServer = ADMIN_SERVER.equals(getServerType());
    public static boolean isManagedServer = MANAGED_SERVER.equals(getServerType());

    private static Properties serverProps;

    static synchronized Properties getServerProperties()
    {
        if (serverProps == null)
        {
            Properties p = new Properties();
            String home = System.getProperty("webnms.rootdir", System.getProperty("user.dir"));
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

    private static String setting(String name, String def)
    {
        return System.getProperty(name, getServerProperties().getProperty(name, def));
    }

    public static String getServerType()
    {
        return setting("am.server.type", NORMAL_SERVER);//No I18N
    }

    public static boolean isAdminServer()
    {
        return isAdminServer;
    }

    public static boolean isManagedServer()
    {
        return isManagedServer;
    }

    /** The managed server's index (0 for the admin or a normal server). */
    public static int getManagedServerIndex()
    {
        return isManagedServer ? Integer.parseInt(setting("am.managedserver.index", "1")) : 0;//No I18N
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
        String home = System.getProperty("webnms.rootdir", System.getProperty("user.dir"));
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
            for (java.util.ArrayList row : DBUtil.getRows("select KEYSTRING, " + com.adventnet.appmanager.db.DBQueryUtil.AES_DECRYPT("VALUESTRING", "'" + Constants.ENCODEKEY.replace("'", "''") + "'") + " from DBPOLL where KEYSTRING like 'SYNC_%'"))//No I18N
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
}
