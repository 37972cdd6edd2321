// Stand-in for the WebNMS platform's DBParamsParser: reads conf/database_params.conf ("key value" lines).
package com.adventnet.nms.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class DBParamsParser
{
    private final Properties params = new Properties();

    private DBParamsParser(File file) throws Exception
    {
        params.putAll(read(file));
    }

    /** The "key value" lines of a database_params.conf file (# starts a comment). */
    public static Properties read(File file) throws IOException
    {
        Properties props = new Properties();
        try (BufferedReader br = new BufferedReader(new FileReader(file)))
        {
            String line;
            while ((line = br.readLine()) != null)
            {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                {
                    continue;
                }
                String[] kv = line.split("\\s+", 2);
                props.setProperty(kv[0], kv.length > 1 ? kv[1].trim() : "");
            }
        }
        return props;
    }

    /** Returns null when the file can't be read. */
    public static DBParamsParser getInstance(File file)
    {
        try
        {
            return new DBParamsParser(file);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public String getDriverName()
    {
        return params.getProperty("drivername");
    }

    /** The url; the system property am.db.url points it elsewhere (tests use a database of their own). */
    public String getURL()
    {
        return System.getProperty("am.db.url", params.getProperty("url"));
    }

    public String getUserName()
    {
        return params.getProperty("username");
    }

    public String getPassword()
    {
        return params.getProperty("password", "");
    }

    public String getDatabaseName()
    {
        String url = getURL();
        String name = url.substring(url.lastIndexOf('/') + 1);
        int q = name.indexOf('?');
        return q < 0 ? name : name.substring(0, q);
    }
}
