package com.calvodex.appmanager.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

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
}
