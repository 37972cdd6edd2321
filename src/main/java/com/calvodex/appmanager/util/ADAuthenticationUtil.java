package com.calvodex.appmanager.util;

import java.io.File;
import com.adventnet.appmanager.logging.AMLog;

public class ADAuthenticationUtil
{

    /** Checks at start that the LDAP settings file named by AD authentication (conf/ldap.conf) is there when AD login is on. */
    public static void checkLdapConfigFile()
    {
        if (Boolean.getBoolean("am.ad.authentication") && !new File(System.getProperty("webnms.rootdir", "."), "conf/ldap.conf").exists())//No I18N
        {
            AMLog.fatal("ADAuthenticationUtil: AD authentication is on but conf/ldap.conf is missing");//No I18N
        }
    }
}
