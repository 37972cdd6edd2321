package com.me.apm.cmdb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.fault.SmtpMailer;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.extprod.cmdb.CITypeHandler;
import com.adventnet.appmanager.server.framework.extprod.notification.AddOnsNotificationUtil;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.UserUtil;
import com.adventnet.management.scheduler.Scheduler;
import com.me.apm.cmdb.cisync.SDPOD.SDPODCISyncUtil;
import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.factory.handler.defaults.AbstractHelpDeskHandler;
import com.me.helpdesk.object.ConfigurationItem;
import com.me.helpdesk.object.relationship.CIRelationShip;

/** Sends monitors to the configured help desk (the CMDB file that cmdb.xml.path names) as CIs, and its tickets. */
public class APMHelpDeskUtil
{
    static AbstractHelpDeskHandler handler;
    private static String handlerPath;
    private static Timer mailerTask;

    /** The handler of the CMDB file cmdb.xml.path names: its mediator, made once per file; loads the file's CI types. */
    public static synchronized AbstractHelpDeskHandler getHandler() throws Exception
    {
        String path = System.getProperty("cmdb.xml.path");//No I18N
        if (handler == null || !path.equals(handlerPath))
        {
            HandlerConf conf = new HandlerConf(path);
            CITypeHandler.loadTypeDetails(conf);
            handler = (AbstractHelpDeskHandler) Class.forName(conf.getMediatorClass()).getConstructor(HandlerConf.class).newInstance(conf);
            handlerPath = path;
        }
        return handler;
    }

    /**
     * Sends the monitor to the help desk as a CI: added when it has no CI yet (then linked to the CIs of its parent
     * and child monitors), else updated. The desk's id is kept in AM_CMDB_CI. A monitor whose type the desk has no CI
     * type for is left out.
     */
    public static void addAsCI(int resId)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            AbstractHelpDeskHandler hd = getHandler();
            ps = SDPODCISyncUtil.getQuery(0, resId);
            rs = ps.executeQuery();
            if (!rs.next())
            {
                AMLog.logCiSync("APMHelpDeskUtil.addAsCI | no CI type for the monitor " + resId);//No I18N
                return;
            }
            String ciid = rs.getString("CIID");//No I18N
            long numericId = ciid != null && SDPODCISyncUtil.isNumber(ciid) ? Long.parseLong(ciid) : 0;
            String apmType = rs.getString("APM_TYPE");//No I18N
            String hdType = rs.getString("HD_TYPE");//No I18N
            ConfigurationItem ci = SDPODCISyncUtil.getCI(rs.getString("CINAME"), apmType, hdType, resId, numericId);//No I18N
            if (ciid != null && numericId == 0)
            {
                ci.setAttribute("CIID", ciid);//No I18N
            }
            Map<Long, ConfigurationItem> resIdCIMap = new HashMap<Long, ConfigurationItem>();
            resIdCIMap.put((long) resId, ci);
            SDPODCISyncUtil.addFieldsData(SDPODCISyncUtil.getFieldsMetaInfo(apmType, hdType), resIdCIMap);
            String newId = hd.addOrUpdateCI(ci);
            if (ciid == null)
            {
                storeCIID(resId, newId);
                addRelationShips(hd, resId, newId);
            }
            AMLog.logCiSync("APMHelpDeskUtil.addAsCI | " + resId + " sent as the CI " + newId);//No I18N
        }
        catch (Exception e)
        {
            AMLog.logCiSync("APMHelpDeskUtil.addAsCI | " + resId + " | " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }

    public static void storeCIID(long resId, String ciid) throws Exception
    {
        PreparedStatement ps = AMConnectionPool.getPreparedStatement("insert into AM_CMDB_CI (RESOURCEID, CIID) values (?, ?) on conflict (RESOURCEID) do update set CIID=excluded.CIID");//No I18N
        try
        {
            ps.setLong(1, resId);
            ps.setString(2, ciid);
            ps.executeUpdate();
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    /** Links a new CI to the CIs of the monitor's parents (AM_PARENTCHILDMAPPER) and children, with the CMDB file's relation type. */
    public static void addRelationShips(AbstractHelpDeskHandler hd, long resId, String ciid) throws Exception
    {
        String type = hd.getHandlerConf().getRelationType();
        for (String parent : getRelatedCIIDs("select ci.CIID from AM_PARENTCHILDMAPPER p join AM_CMDB_CI ci on ci.RESOURCEID=p.PARENTID where p.CHILDID=?", resId))//No I18N
        {
            hd.addRelationShip(new CIRelationShip(parent, ciid, type));
        }
        for (String child : getRelatedCIIDs("select ci.CIID from AM_PARENTCHILDMAPPER p join AM_CMDB_CI ci on ci.RESOURCEID=p.CHILDID where p.PARENTID=?", resId))//No I18N
        {
            hd.addRelationShip(new CIRelationShip(ciid, child, type));
        }
    }

    private static List<String> getRelatedCIIDs(String query, long resId) throws Exception
    {
        List<String> ids = new ArrayList<String>();
        PreparedStatement ps = AMConnectionPool.getPreparedStatement(query);
        ResultSet rs = null;
        try
        {
            ps.setLong(1, resId);
            rs = ps.executeQuery();
            while (rs.next())
            {
                ids.add(rs.getString(1));
            }
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return ids;
    }

    /** Raises one ticket per resource for the alerts it had while the help desk was down. */
    public static void raiseTicketsForAlertsRaisedDuringHDDown(Map<Integer, List<String>> alertDetails)
    {
        for (Map.Entry<Integer, List<String>> alerts : alertDetails.entrySet())
        {
            try
            {
                Properties fields = APMHDSettingsUtil.getTicketSettingsCache().getFields();
                fields.setProperty("subject", FormatUtil.getString("am.webclient.helpdesk.ticket.hddown.subject") + " " + alerts.getKey());//No I18N
                fields.setProperty("description", String.join(", ", alerts.getValue()));//No I18N
                getHandler().raiseTicket(fields);
            }
            catch (Exception e)
            {
                AMLog.logCiSync("APMHelpDeskUtil.raiseTicketsForAlertsRaisedDuringHDDown | " + alerts.getKey() + " | " + e.getMessage());//No I18N
            }
        }
    }

    /** Mails the admin that the help desk is down (again every hour until it is up) or up again. */
    public static synchronized void sendMailForHdStatusChange(AddOnsNotificationUtil.NotificationType type, boolean isDown)
    {
        final String subject = FormatUtil.getString(isDown ? "am.webclient.helpdesk.status.down" : "am.webclient.helpdesk.status.up");//No I18N
        final String to = getAdminMail();
        AMLog.logCiSync("APMHelpDeskUtil.sendMailForHdStatusChange | " + type + " | " + subject + " | " + to);//No I18N
        if (to == null)
        {
            return;
        }
        new SmtpMailer(to, to, null, subject).sendMessage(subject, null, false, null, 0, null, null);
        if (isDown && mailerTask == null)
        {
            mailerTask = new Timer("HDDownMailer", true);//No I18N
            mailerTask.schedule(new TimerTask()
            {
                public void run()
                {
                    new SmtpMailer(to, to, null, subject).sendMessage(subject, null, false, null, 0, null, null);
                }
            }, 3600000L, 3600000L);
        }
    }

    public static synchronized void stopMailerTask()
    {
        if (mailerTask != null)
        {
            mailerTask.cancel();
            mailerTask = null;
        }
    }

    private static String getAdminMail()
    {
        String mail = UserUtil.getUserMailId("admin");//No I18N
        return mail == null || mail.isEmpty() ? null : mail;
    }

    /**
     * Runs a CI-sync pass now and then every am.cmdb.cisync.interval minutes (AM_GLOBALCONFIG, default 60) on the
     * "main" scheduler: the first pass sends every monitor, later ones the monitors added since the last pass. The
     * pass's handler is CMDBResyncThread's choice (SDP On-Demand, SDP), or every monitor through addAsCI for ServiceNow.
     */
    public static void scheduleCISync()
    {
        scheduleCISync(0, System.currentTimeMillis());
    }

    private static void scheduleCISync(final long modTime, long next)
    {
        Scheduler.getScheduler("main").scheduleTask(new Runnable()//No I18N
        {
            public void run()
            {
                long started = System.currentTimeMillis();
                CMDBResyncThread thread = CMDBResyncThread.getInstance();
                if (thread.getState() != Thread.State.NEW)
                {
                    // the last pass still runs: the next one covers its time too
                    started = modTime;
                }
                else
                {
                    if (System.getProperty("cmdb.xml.path", "").endsWith("CMDB_ServiceNow.xml"))//No I18N
                    {
                        thread.setResyncObject(new CMDBResyncObject(null));
                    }
                    thread.setModTime(modTime);
                    thread.start();
                }
                String interval = DBUtil.getGlobalConfigValue("am.cmdb.cisync.interval");//No I18N
                scheduleCISync(started, System.currentTimeMillis() + Long.parseLong(interval == null ? "60" : interval) * 60000L);
            }
        }, next);
    }
}
