// Stand-in for the WebNMS platform's NmsUtil: product home, registered APIs and shared platform state.
package com.adventnet.nms.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.management.scheduler.Scheduler;

public class NmsUtil
{
    /** The product home with a trailing separator (the working directory, or the home NmsMainBE starts from). */
    public static String AIM_ROOT = System.getProperty("user.dir") + java.io.File.separator;

    /** The database parameters the platform opened its pool with. */
    public static RelationalAPIParams relapi = new RelationalAPIParams();

    /** The platform's own scheduler. */
    public static Scheduler scheduler = Scheduler.createScheduler("NmsUtil");//No I18N

    /** The SNMP API, set by the server once it is started. */
    public static Object snmpapi;

    private static final Map<String, Object> apis = new ConcurrentHashMap<String, Object>();

    private static boolean freshStart = false;

    /** The registered platform API of that name, or null while none is registered. */
    public static Object getAPI(String name)
    {
        return apis.get(name);
    }

    public static void registerAPI(String name, Object api)
    {
        apis.put(name, api);
    }

    /** True when the platform started on a database it had just created. */
    public static boolean isFreshStart()
    {
        return freshStart;
    }

    public static void setFreshStart(boolean fresh)
    {
        freshStart = fresh;
    }

    /** The platform's texts: no resource bundle ships, so a text stands for itself. */
    public static String GetString(String key)
    {
        return key;
    }

    /** A user may run an operation when it is a user of the product (AM_UserPasswordTable). */
    public static boolean checkAuthorization(String user, String operation, java.util.Properties prop)
    {
        if (user == null)
        {
            return false;
        }
        java.sql.PreparedStatement ps = null;
        java.sql.ResultSet rs = null;
        try
        {
            ps = com.adventnet.appmanager.db.AMConnectionPool.getPreparedStatement("select USERNAME from AM_UserPasswordTable where USERNAME=?");//No I18N
            ps.setString(1, user);
            rs = ps.executeQuery();
            return rs.next();
        }
        catch (java.sql.SQLException e)
        {
            return false;
        }
        finally
        {
            com.adventnet.appmanager.db.AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }

    /** The JDBC parameters (public fields, as the platform's RelationalAPI publishes them). */
    public static class RelationalAPIParams
    {
        public String driverName;
        public String url;
        public String userName;
        public String password;
    }
}
