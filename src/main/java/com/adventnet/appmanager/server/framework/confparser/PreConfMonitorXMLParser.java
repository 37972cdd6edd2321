package com.adventnet.appmanager.server.framework.confparser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.nms.util.NmsUtil;

/** The pre-configured monitor types: conf/PreConfMonitors.properties maps the type the UI sends to its resource type. */
public class PreConfMonitorXMLParser
{
    public HashMap getPreConfMonitorListSupported()
    {
        HashMap map = new HashMap();
        Properties p = new Properties();
        String home = NmsUtil.AIM_ROOT;
        try (InputStream in = new FileInputStream(new File(home, "conf/PreConfMonitors.properties")))//No I18N
        {
            p.load(in);
        }
        catch (Exception e)
        {
            AMLog.debug("PreConfMonitorXMLParser: " + e.getMessage());//No I18N
        }
        map.putAll(p);
        return map;
    }
}
