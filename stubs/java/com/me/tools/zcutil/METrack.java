// Replacement for the usage-tracking client com.me.tools.zcutil.METrack: posts the product's records to the tracking
// URL of the setting (system property am.metrack.url, else "url" in <conf>/METrack.properties), and reads views from it.
package com.me.tools.zcutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class METrack implements Runnable
{
    private static ZCUtil zcUtil;
    private final String productHome;
    private final Properties proxy;
    private final int dbType;

    /** dbType: 1 MySQL, 2 MSSQL, 3 PostgreSQL. */
    public METrack(String confDir, String productHome, Object a, Object b, Object c, boolean d, Properties proxy, Object e, int dbType)
    {
        this.productHome = productHome;
        this.proxy = proxy;
        this.dbType = dbType;
        init(confDir);
    }

    private static synchronized void init(String confDir)
    {
        Properties conf = new Properties();
        try (InputStream in = new FileInputStream(new File(confDir, "METrack.properties")))//No I18N
        {
            conf.load(in);
        }
        catch (Exception ex)
        {
            System.err.println("METrack: " + ex.getMessage());//No I18N
        }
        conf.setProperty("url", System.getProperty("am.metrack.url", conf.getProperty("url", "http://127.0.0.1:9095/metrack")));//No I18N
        zcUtil = new ZCUtil(conf);
    }

    public static synchronized ZCUtil getZCUtil()
    {
        if (zcUtil == null)
        {
            init(System.getProperty("webnms.rootdir", ".") + File.separator + "conf");//No I18N
        }
        return zcUtil;
    }

    /** Posts the installation record (database kind, OS, Java). */
    public void run()
    {
        Properties p = new Properties();
        p.setProperty("productHome", String.valueOf(productHome));//No I18N
        p.setProperty("dbType", String.valueOf(dbType));//No I18N
        p.setProperty("os", System.getProperty("os.name") + " " + System.getProperty("os.version"));//No I18N
        p.setProperty("java", System.getProperty("java.version"));//No I18N
        updateRecord(p, "installation", proxy);//No I18N
    }

    /** Posts the host name and the installation's DID (system property did). */
    public static void updateUserDetails(Properties proxy)
    {
        Properties p = new Properties();
        try
        {
            p.setProperty("host", java.net.InetAddress.getLocalHost().getHostName());//No I18N
        }
        catch (Exception ex)
        {
            p.setProperty("host", "unknown");//No I18N
        }
        p.setProperty("did", System.getProperty("did", ""));//No I18N
        updateRecord(p, "userdetails", proxy);//No I18N
    }

    public static void updateMultiFormdData(ApplicationData data, Properties proxy)
    {
        for (Object[] rec : data.getRecords())
        {
            updateRecord((Properties) rec[1], (String) rec[0], proxy);
        }
    }

    public static boolean updateRecord(Properties record, String form, Properties proxy)
    {
        return getZCUtil().addRecord(form, record, proxy);
    }

    public static void shutdown(Properties proxy)
    {
        Properties p = new Properties();
        p.setProperty("time", String.valueOf(System.currentTimeMillis()));//No I18N
        updateRecord(p, "shutdown", proxy);//No I18N
    }

    public static void shutdown()
    {
        shutdown(null);
    }
}
