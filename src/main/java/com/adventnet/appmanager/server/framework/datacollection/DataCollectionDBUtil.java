package com.adventnet.appmanager.server.framework.datacollection;

import java.security.SecureRandom;
import java.sql.PreparedStatement;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;

public class DataCollectionDBUtil
{

    /** Gives the user a new random API key (stored encoded). */
    public static void insertAPIKey(String userName) throws Exception
    {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder key = new StringBuilder();
        for (byte x : b)
        {
            key.append(String.format("%02x", x));//No I18N
        }
        PreparedStatement ps = AMConnectionPool.getPreparedStatement("update AM_UserPasswordTable set APIKEY=" + DBQueryUtil.encode("?") + " where USERNAME=?");//No I18N
        try
        {
            ps.setString(1, key.toString());
            ps.setString(2, userName);
            ps.executeUpdate();
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }
}
