/*
 * Gathers the monitors that need syncing into CIs, grouped by monitor type and help-desk type, and
 * fills in each group's field data. It sends them all as one import job, writes the job id to a
 * file, and polls the job. Polling happens inline after a submit, or on a daemon thread through
 * startPollJob. When the job completes, polling stores each returned CI id that differs from
 * AM_CMDB_CI and links it. The file is deleted once the job leaves "in_progress".
 */
package com.me.apm.cmdb.cisync.SDPOD;

import java.io.File;
import java.io.FileWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.me.apm.cmdb.APMHelpDeskUtil;
import com.me.apm.cmdb.cisync.CISyncHandler;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.factory.handler.defaults.AbstractHelpDeskHandler;
import com.me.helpdesk.object.ConfigurationItem;

/**
 * SDP On-Demand CI sync: sends the monitors as one CI import job, keeps the job's id in SDPCLOUD_JOBID_FILE until
 * the job is done (a start resumes polling it) and then keeps the CIs' ids and links the new CIs.
 */
public class SDPODCISyncHandler implements CISyncHandler
{
    /**
     * With maxPolls these bound polling to 60 polls 30 seconds apart, about 30 minutes; when they
     * run out, pollJob returns false and the job id file stays.
     */
    static long pollIntervalMs = 30000;
    static int maxPolls = 60;

    @Override
    public void processData(long modTime, int masId)
    {
        // Keys are "apmType\nhdType", kept in first-seen order; each inner map keys that pair's
        // CIs by resource id for addFieldsData.
        Map<String, Map<Long, ConfigurationItem>> byType = new LinkedHashMap<String, Map<Long, ConfigurationItem>>();
        List<ConfigurationItem> cis = new ArrayList<ConfigurationItem>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        AbstractHelpDeskHandler hd;
        try
        {
            hd = APMHelpDeskUtil.getHandler();
            ps = SDPODCISyncUtil.getQuery(modTime, 0);
            rs = ps.executeQuery();
            while (rs.next())
            {
                long resId = rs.getLong("RESOURCEID");//No I18N
                // A positive masId keeps only ids strictly inside its block: masId 2 keeps
                // 20000001 through 29999999 and skips 20000000 itself.
                if (masId > 0 && (resId <= masId * 10000000L || resId >= (masId + 1) * 10000000L))
                {
                    continue;
                }
                String ciid = rs.getString("CIID");//No I18N
                String apmType = rs.getString("APM_TYPE");//No I18N
                String hdType = rs.getString("HD_TYPE");//No I18N
                long ciNum;
                try
                {
                    // A null CI id becomes 0 and the monitor is sent as a new CI; a non-numeric id
                    // skips the monitor, whereas addAsCI still sends one.
                    ciNum = ciid == null ? 0 : Long.parseLong(ciid);
                }
                catch (NumberFormatException e)
                {
                    AMLog.logCiSync("SDPODCISyncHandler.processData | skipping resource " + resId + " with CI id " + ciid);//No I18N
                    continue;
                }
                ConfigurationItem ci = SDPODCISyncUtil.getCI(rs.getString("CINAME"), apmType, hdType, resId, ciNum);//No I18N
                // The newline separates the two types and is split back out below, which holds as
                // long as neither type contains a newline.
                byType.computeIfAbsent(apmType + "\n" + hdType, k -> new LinkedHashMap<Long, ConfigurationItem>()).put(resId, ci);
                cis.add(ci);
            }
        }
        catch (Exception e)
        {
            AMLog.logCiSync("SDPODCISyncHandler.processData | " + e.getMessage());//No I18N
            // If the query fails, nothing is sent; finally still closes the statement. This return
            // also lets hd be used after the try, since hd is assigned only inside it.
            return;
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        // With nothing to send, no job is submitted, no file is written and nothing is polled.
        if (cis.isEmpty())
        {
            return;
        }
        for (Map.Entry<String, Map<Long, ConfigurationItem>> types : byType.entrySet())
        {
            String[] type = types.getKey().split("\n");
            SDPODCISyncUtil.addFieldsData(SDPODCISyncUtil.getFieldsMetaInfo(type[0], type[1]), types.getValue());
        }
        try
        {
            long jobId = hd.submitImportJob(cis);
            // The file is written only after submitImportJob returns an id; FileWriter truncates
            // it, so it holds just this job's id and a newline.
            try (FileWriter out = new FileWriter(HelpDeskConstants.SDPCLOUD_JOBID_FILE))
            {
                out.write(jobId + "\n");
            }
            AMLog.logCiSync("SDPODCISyncHandler.processData | " + cis.size() + " CIs sent as the job " + jobId);//No I18N
            // Polling runs on the calling thread here, so processData returns only once the job
            // ends or polling gives up.
            pollJob(jobId);
        }
        catch (Exception e)
        {
            AMLog.logCiSync("SDPODCISyncHandler.processData | the import job failed: " + e.getMessage());//No I18N
        }
    }

    /** Polls the import job in the background (the start calls this for the job its file names). */
    public static void startPollJob(long jobId)
    {
        Thread poller = new Thread(() -> pollJob(jobId), "SDPODCISyncPoll-" + jobId);//No I18N
        // As a daemon, the poller does not keep the JVM running.
        poller.setDaemon(true);
        poller.start();
    }

    /** Polls the job until it is done; then keeps its CIs' ids (linking the new ones) and drops the job id file. */
    static boolean pollJob(long jobId)
    {
        for (int poll = 0; poll < maxPolls; poll++)
        {
            try
            {
                // The handler is fetched on each poll, so a change of cmdb.xml.path while polling
                // takes effect on the next poll.
                AbstractHelpDeskHandler hd = APMHelpDeskUtil.getHandler();
                JSONObject job = hd.getImportJob(jobId);
                String status = job.getString("status");//No I18N
                if ("completed".equals(status))//No I18N
                {
                    JSONArray items = job.getJSONArray("items");//No I18N
                    for (int i = 0; i < items.length(); i++)
                    {
                        JSONObject item = items.getJSONObject(i);
                        // source_id carries the resource id as text; id may come back as a number
                        // or as text, so toString turns either into the stored form.
                        long resId = Long.parseLong(item.getString("source_id"));//No I18N
                        String ciid = item.get("id").toString();//No I18N
                        // An item whose id is already stored is neither stored again nor relinked,
                        // so polling the same completed job again adds no duplicate links.
                        if (!ciid.equals(getCIID(resId)))
                        {
                            APMHelpDeskUtil.storeCIID(resId, ciid);
                            APMHelpDeskUtil.addRelationShips(hd, resId, ciid);
                        }
                    }
                }
                // Any status other than "in_progress" ends polling and deletes the file; only
                // "completed" returns true.
                if (!"in_progress".equals(status))//No I18N
                {
                    AMLog.logCiSync("SDPODCISyncHandler.pollJob | job " + jobId + " " + status + " " + job.optString("message"));//No I18N
                    new File(HelpDeskConstants.SDPCLOUD_JOBID_FILE).delete();
                    return "completed".equals(status);//No I18N
                }
            }
            catch (Exception e)
            {
                // A failed poll is logged and counts as one of maxPolls; the loop sleeps and then
                // tries again.
                AMLog.logCiSync("SDPODCISyncHandler.pollJob | job " + jobId + " | " + e.getMessage());//No I18N
            }
            try
            {
                Thread.sleep(pollIntervalMs);
            }
            catch (InterruptedException e)
            {
                // An interrupt returns false without deleting the file, so a later start resumes
                // the same job.
                return false;
            }
        }
        return false;
    }

    private static String getCIID(long resId) throws Exception
    {
        PreparedStatement ps = AMConnectionPool.getPreparedStatement("select CIID from AM_CMDB_CI where RESOURCEID=?");//No I18N
        ResultSet rs = null;
        try
        {
            ps.setLong(1, resId);
            rs = ps.executeQuery();
            // Null when the resource has no row yet, which makes any returned id count as new.
            return rs.next() ? rs.getString(1) : null;
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }
}
