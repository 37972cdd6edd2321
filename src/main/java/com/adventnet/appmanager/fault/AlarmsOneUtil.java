package com.adventnet.appmanager.fault;

import java.util.HashMap;
import java.util.Map;

import com.adventnet.appmanager.util.DBUtil;

/** The AlarmsOne integration's settings (AM_GLOBALCONFIG am.alarmsone.*), cached at start. */
public class AlarmsOneUtil
{
    static final Map<String, String> alarmsOneInfo = new HashMap<String, String>();

    /** Caches the integration's settings; false when AlarmsOne is not configured (no am.alarmsone.url). */
    public static boolean addAlarmsOneInfoToMap()
    {
        String url = DBUtil.getGlobalConfigValue("am.alarmsone.url");//No I18N
        if (url == null || url.trim().isEmpty())
        {
            return false;
        }
        alarmsOneInfo.put("url", url.trim());//No I18N
        return true;
    }
}
