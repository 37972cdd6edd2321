// Stand-in for OpManager's OPMDBParamsParser: reads OpManager's database_params.conf ("key value" lines).
package com.adventnet.opm.util;

import java.io.File;
import java.util.Properties;

import com.adventnet.nms.util.DBParamsParser;

public class OPMDBParamsParser
{
    private final Properties params;

    private OPMDBParamsParser(File file) throws Exception
    {
        params = DBParamsParser.read(file);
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
