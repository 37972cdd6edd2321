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

    /** Marks that new daily report rows are ready for the admin server (global setting synchDailyReport). */
    public static void setSynchDailyReport(boolean ready)
    {
        DBUtil.insertOrUpdateGlobalConfigValue("synchDailyReport", String.valueOf(ready));//No I18N
    }
}
