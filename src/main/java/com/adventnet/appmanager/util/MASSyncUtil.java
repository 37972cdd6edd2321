package com.adventnet.appmanager.util;

import java.sql.PreparedStatement;
import java.util.HashMap;

import org.json.JSONObject;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

/** The admin server's queue of calls to make on its managed servers (AM_MAS_SYNCTASKS). */
public class MASSyncUtil
{
    /**
     * Queues a call of uri with the form params on the managed server serverId ("all" for every managed server).
     */
    public static void addTasktoSync(HashMap<String, String> params, String uri, String serverId, String method, int taskType, int priority)
    {
        PreparedStatement ps = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("insert into AM_MAS_SYNCTASKS (SERVERID, URI, METHOD, PARAMS, TASKTYPE, PRIORITY, CREATIONTIME) values (?,?,?,?,?,?,?)");//No I18N
            ps.setString(1, serverId);
            ps.setString(2, uri);
            ps.setString(3, method);
            ps.setString(4, new JSONObject(params).toString());
            ps.setInt(5, taskType);
            ps.setInt(6, priority);
            ps.setLong(7, System.currentTimeMillis());
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            AMLog.debug("MASSyncUtil.addTasktoSync " + uri + " " + serverId + ": " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }
}
