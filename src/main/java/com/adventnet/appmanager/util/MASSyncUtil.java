package com.adventnet.appmanager.util;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.management.scheduler.Scheduler;
import com.calvodex.appmanager.comm.HTTPResponse;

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

    /**
     * Sends the queued calls, by priority and age, to their managed servers (with each server's API key). A call that
     * every target server answered with success leaves the queue; the others stay for the next run. Returns the
     * number of calls sent.
     */
    public static synchronized int sendTasks()
    {
        int sent = 0;
        for (ArrayList row : DBUtil.getRows("select TASKID, SERVERID, URI, METHOD, PARAMS from AM_MAS_SYNCTASKS order by PRIORITY, TASKID"))//No I18N
        {
            String serverId = (String) row.get(1);
            List<Properties> servers = "all".equals(serverId) ? EnterpriseUtil.getManagedServers(null, null) : EnterpriseUtil.getManagedServers("ID=?", Long.parseLong(serverId));//No I18N
            boolean done = true;
            for (Properties mas : servers)
            {
                Properties params = new Properties();
                JSONObject json = new JSONObject((String) row.get(4));
                for (String key : json.keySet())
                {
                    params.setProperty(key, json.optString(key));
                }
                params.setProperty("apikey", String.valueOf(mas.getProperty("MAS_APIKEY")));//No I18N
                String url = "https://" + mas.getProperty("MAS_HOST") + ":" + mas.getProperty("MAS_SSLPORT") + row.get(2);//No I18N
                try
                {
                    HTTPResponse response = EnterpriseUtil.sendAsynchRequestToProbe(url, (String) row.get(3), params, null, 0);
                    done &= response.getStatusCode() < 300;
                    response.releaseConnection();
                }
                catch (Exception e)
                {
                    AMLog.debug("MASSyncUtil.sendTasks " + url + ": " + e.getMessage());//No I18N
                    done = false;
                }
            }
            if (done)
            {
                sent++;
                PreparedStatement ps = null;
                try
                {
                    ps = AMConnectionPool.getPreparedStatement("delete from AM_MAS_SYNCTASKS where TASKID=?");//No I18N
                    ps.setLong(1, Long.parseLong((String) row.get(0)));
                    ps.executeUpdate();
                }
                catch (Exception e)
                {
                    AMLog.debug("MASSyncUtil.sendTasks: " + e.getMessage());//No I18N
                }
                finally
                {
                    AMConnectionPool.closePreparedStatement(ps);
                }
            }
        }
        return sent;
    }

    /** Sends the queue a minute from now, and again every minute after (the admin server's start calls this). */
    public static void scheduleSender(final Scheduler scheduler)
    {
        scheduler.scheduleTask(new Runnable()
        {
            public void run()
            {
                try
                {
                    sendTasks();
                }
                finally
                {
                    scheduleSender(scheduler);
                }
            }
        }, System.currentTimeMillis() + 60 * 1000L);
    }
}
