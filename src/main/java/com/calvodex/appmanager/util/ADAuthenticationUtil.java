package com.calvodex.appmanager.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import java.io.File;
import com.adventnet.nms.util.NmsUtil;

public class ADAuthenticationUtil
{
    /** The Active Directory domain the user comes from, -1 for a local user. */
    public static int getDomainIDforUser(String userName)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select m.DOMAINID from AM_DOMAINUSER_MAPPER m, AM_UserPasswordTable p where m.USERID=p.USERID and p.USERNAME=?");//No I18N
            ps.setString(1, userName);
            rs = ps.executeQuery();
            return rs.next() ? rs.getInt(1) : -1;
        }
        catch (Exception e)
        {
            AMLog.debug("ADAuthenticationUtil.getDomainIDforUser " + userName + ": " + e.getMessage());//No I18N
            return -1;
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }
    /** Checks at start that the LDAP settings file named by AD authentication (conf/ldap.conf) is there when AD login is on. */
    public static void checkLdapConfigFile()
    {
        if (Boolean.getBoolean("am.ad.authentication") && !new File(NmsUtil.AIM_ROOT, "conf/ldap.conf").exists())//No I18N
        {
            AMLog.fatal("ADAuthenticationUtil: AD authentication is on but conf/ldap.conf is missing");//No I18N
        }
    }
}
