package com.adventnet.appmanager.server.framework;

import com.adventnet.appmanager.util.DBUtil;

/** Port and sign-on settings of the web server. */
public class AMAutomaticPortChanger
{
    /** Single sign-on: the server setting SSO_ENABLED. */
    public static boolean isSsoEnabled()
    {
        return DBUtil.getServerConfigValueasBoolean("SSO_ENABLED");//No I18N
    }
}
