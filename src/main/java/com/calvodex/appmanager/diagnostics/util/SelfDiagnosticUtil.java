package com.calvodex.appmanager.diagnostics.util;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import com.adventnet.nms.util.NmsUtil;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.management.scheduler.Scheduler;
import com.calvodex.appmanager.diagnostics.conf.DiagnosticsConf;
import com.calvodex.appmanager.diagnostics.objects.DiagnosticsData;
import com.calvodex.appmanager.diagnostics.tools.AbstractDiagnosticTool;

/**
 * Runs the self-diagnostics of conf/SelfDiagnostics.xml: each &lt;diagnostic name class thresholdtype critical
 * consecutivepolls&gt; builds its tool and runs its check; the root's interval (minutes) spaces the runs.
 */
public class SelfDiagnosticUtil
{
    public static Connection getConnection() throws SQLException
    {
        return AMConnectionPool.getConnection();
    }

    public static DiagnosticsData constructDiagData(String id, String message, String description, int severity, long time, Object details, Object actions)
    {
        return new DiagnosticsData(id, message, description, severity, time);
    }

    static File confFile()
    {
        return new File(NmsUtil.AIM_ROOT, "conf/SelfDiagnostics.xml");//No I18N
    }

    /** Builds and runs every configured diagnostic; a tool that fails is logged and skipped. Returns all results. */
    public static Vector<DiagnosticsData> runDiagnostics() throws Exception
    {
        Vector<DiagnosticsData> results = new Vector<DiagnosticsData>();
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(confFile()).getElementsByTagName("diagnostic");//No I18N
        for (int i = 0; i < list.getLength(); i++)
        {
            Element e = (Element) list.item(i);
            String consec = e.getAttribute("consecutivepolls");//No I18N
            DiagnosticsConf conf = new DiagnosticsConf(e.getAttribute("name"), e.getAttribute("class"), e.getAttribute("thresholdtype"),//No I18N
                e.getAttribute("critical"), consec.isEmpty() ? 1 : Integer.parseInt(consec));//No I18N
            try
            {
                AbstractDiagnosticTool tool = (AbstractDiagnosticTool) Class.forName(conf.getToolClass()).getConstructor(DiagnosticsConf.class).newInstance(conf);
                for (DiagnosticsData d : tool.diagonise())
                {
                    AMLog.info("SelfDiagnostics: " + d);//No I18N
                    results.add(d);
                }
            }
            catch (Exception ex)
            {
                AMLog.fatal("SelfDiagnostics: " + conf.getDiagonisticName() + " failed", ex);//No I18N
            }
        }
        return results;
    }

    /** Runs the diagnostics on the "main" scheduler every interval minutes (root attribute, default 60). */
    public static void scheduleDiagnostics() throws Exception
    {
        String interval = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(confFile()).getDocumentElement().getAttribute("interval");//No I18N
        final long period = (interval.isEmpty() ? 60 : Long.parseLong(interval)) * 60000L;
        final Scheduler scheduler = Scheduler.getScheduler("main");//No I18N
        scheduler.scheduleTask(new Runnable()
        {
            public void run()
            {
                try
                {
                    runDiagnostics();
                }
                catch (Exception e)
                {
                    AMLog.fatal("SelfDiagnostics: run failed", e);//No I18N
                }
                finally
                {
                    scheduler.scheduleTask(this, System.currentTimeMillis() + period);
                }
            }
        }, System.currentTimeMillis() + period);
    }
}
