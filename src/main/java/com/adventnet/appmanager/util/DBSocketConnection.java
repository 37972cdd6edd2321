package com.adventnet.appmanager.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import com.adventnet.appmanager.server.framework.AMAutomaticPortChanger;

/**
 * Opens a monitored database's JDBC connection with a socket read timeout, so a hung server ends a query with a
 * "Socket read timed out" error instead of blocking the poll. The setting am.oracle.url (system property or
 * conf/AMServer.properties) replaces every Oracle URL, e.g. to point the Oracle monitors at a stand-in, whose driver
 * class the setting am.oracle.driver names.
 */
public class DBSocketConnection
{
    /**
     * props: url, driverName, userName, passWord, oracleSocketTimeout (seconds) and for TCPS the javax.net.ssl.*
     * key and trust store entries, which go to the driver as connection properties.
     */
    public Connection connect(Properties props) throws Exception
    {
        String url = props.getProperty("url");//No I18N
        String driverName = props.getProperty("driverName");//No I18N
        String override = System.getProperty("am.oracle.url", AMAutomaticPortChanger.props.getProperty("am.oracle.url"));//No I18N
        if ("oracle.jdbc.driver.OracleDriver".equals(driverName) && override != null && !override.trim().isEmpty())//No I18N
        {
            url = override.trim();
            String overrideDriver = System.getProperty("am.oracle.driver", AMAutomaticPortChanger.props.getProperty("am.oracle.driver"));//No I18N
            if (overrideDriver != null && !overrideDriver.trim().isEmpty())
            {
                Class.forName(overrideDriver.trim());
            }
        }
        else if (driverName != null)
        {
            Class.forName(driverName);
        }
        Properties info = new Properties();
        info.setProperty("user", props.getProperty("userName", ""));//No I18N
        info.setProperty("password", props.getProperty("passWord", ""));//No I18N
        long timeout = Long.parseLong(props.getProperty("oracleSocketTimeout", "60")) * 1000L;//No I18N
        info.setProperty("oracle.jdbc.ReadTimeout", String.valueOf(timeout));//No I18N
        info.setProperty("oracle.net.CONNECT_TIMEOUT", String.valueOf(timeout));//No I18N
        for (String name : props.stringPropertyNames())
        {
            if (name.startsWith("javax.net.ssl."))//No I18N
            {
                info.setProperty(name, props.getProperty(name));
            }
        }
        return DriverManager.getConnection(url, info);
    }
}
