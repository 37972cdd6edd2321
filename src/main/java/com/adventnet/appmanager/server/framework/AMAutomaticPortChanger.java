package com.adventnet.appmanager.server.framework;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.nms.util.NmsUtil;

/**
 * The server's port and performance settings from conf/AMServer.properties: writes the ports in use to
 * conf/AMPorts.properties, copies am.serverconfig.<name> settings into AM_SERVERCONFIG and the raw-data retention
 * (am.rawdata.retention.hours) into AM_GLOBALCONFIG.
 */
public class AMAutomaticPortChanger
{
    public static Properties props = new Properties();
    public static int rawDataRetentionTime = -1;

    static
    {
        loadCommonProps();
    }

    private static File conf(String name)
    {
        return new File(NmsUtil.AIM_ROOT, "conf" + File.separator + name);//No I18N
    }

    public static boolean isWindows()
    {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");//No I18N
    }

    public static void loadCommonProps()
    {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(conf("AMServer.properties")))//No I18N
        {
            p.load(in);
        }
        catch (Exception e)
        {
            AMLog.debug("AMAutomaticPortChanger.loadCommonProps: " + e.getMessage());//No I18N
        }
        props = p;
    }

    public static void updateserverConfigValues()
    {
        for (String name : props.stringPropertyNames())
        {
            if (name.startsWith("am.serverconfig."))//No I18N
            {
                String key = name.substring("am.serverconfig.".length());//No I18N
                if (!props.getProperty(name).equals(DBUtil.getServerConfigValue(key)))
                {
                    DBUtil.insertOrUpdateServerConfigValue(key, props.getProperty(name));
                }
            }
        }
    }

    public static void createLatestPortPropertiesFile() throws Exception
    {
        Properties ports = new Properties();
        ports.setProperty("am.webserver.port", props.getProperty("am.webserver.port", "9090"));//No I18N
        ports.setProperty("am.ssl.port", props.getProperty("am.ssl.port", "8443"));//No I18N
        ports.setProperty("traplistener.port", System.getProperty("traplistener.port", "1620"));//No I18N
        try (OutputStream out = new FileOutputStream(conf("AMPorts.properties")))//No I18N
        {
            ports.store(out, "Ports in use");//No I18N
        }
    }

    public static void callfirstPerformanceProps()
    {
        try
        {
            rawDataRetentionTime = Integer.parseInt(props.getProperty("am.rawdata.retention.hours", "-1").trim());//No I18N
        }
        catch (NumberFormatException e)
        {
            rawDataRetentionTime = -1;
        }
    }

    public static void updateDatacleanupEntries()
    {
        DBUtil.insertOrUpdateGlobalConfigValue("am.rawdata.retention.hours", String.valueOf(rawDataRetentionTime));//No I18N
    }

    /** Single sign-on: the server setting SSO_ENABLED. */
    public static boolean isSsoEnabled()
    {
        return DBUtil.getServerConfigValueasBoolean("SSO_ENABLED");//No I18N
    }
}
