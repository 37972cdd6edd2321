// Stand-in for OpManager's OPMDBParamsParser: reads OpManager's database_params.conf ("key value" lines).
package com.adventnet.opm.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Properties;

public class OPMDBParamsParser
{
    private final Properties params = new Properties();

    private OPMDBParamsParser(File file) throws Exception
    {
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
                params.setProperty(kv[0], kv.length > 1 ? kv[1].trim() : "");
            }
        }
    }

    public static OPMDBParamsParser getInstance(File file) throws Exception
    {
        return new OPMDBParamsParser(file);
    }

    public String getURL()
    {
        return params.getProperty("url");
    }

    public String getUserName()
    {
        return params.getProperty("username");
    }
}
