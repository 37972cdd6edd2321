package com.adventnet.appmanager.server.discovery.ADM;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.WMIUtil;

/**
 * Discovery over the command line. On a Linux host this server runs on, "netstat -antp" and "ps -eo ppid,pid,comm,args"
 * give the listening applications (by the ADDM rules) and the established connections, which are stored in
 * ADMDISCOVERYINFO: a connection to a listening port has the local application as destination, any other has it as
 * source. Other hosts need a remote shell, which this server does not have: they give no details.
 * credProps: host (name or IP), resourceid (the host monitor's id).
 */
public class CLIProtocolListener implements DeviceProtocolListener
{
    private static final Pattern CONNECTION = Pattern.compile("(\\S+):(\\d+)\\s+(\\S+):(\\d+)\\s+ESTABLISHED\\s+(\\d+)");//No I18N

    public Properties addForeignHostDetailsToDB(Properties credProps)
    {
        Properties result = new Properties();
        String host = credProps.getProperty("host");//No I18N
        String hostId = credProps.getProperty("resourceid", "-1");//No I18N
        if (host == null || !new WMIUtil().isResourceLocalHost(host) || !runsHere())
        {
            AMLog.logDiscoveryInfo("CLIProtocolListener: no remote shell for " + host);//No I18N
            return result;
        }
        try
        {
            String netstat = netstat();
            Vector<String> ps = new Vector<String>(Arrays.asList(processes().split("\\r?\\n")));//No I18N
            ADMUtil util = new ADMUtil();
            JSONObject ports = util.getListeningPorts(util.filterNetstatForCLI(netstat), patternNo(), ps);
            JSONObject known = ports.getJSONObject("knownPorts");//No I18N
            Properties monitors = util.getAllPorts(hostId);
            Properties portToPid = new Properties();
            Properties appOfPid = new Properties();
            for (Iterator<String> it = known.keys(); it.hasNext();)
            {
                String pid = it.next();
                JSONArray pidPorts = known.getJSONObject(pid).getJSONArray("port");//No I18N
                for (int i = 0; i < pidPorts.length(); i++)
                {
                    portToPid.setProperty(pidPorts.getString(i), pid);
                    if (monitors.getProperty(pidPorts.getString(i)) != null)
                    {
                        appOfPid.setProperty(pid, monitors.getProperty(pidPorts.getString(i)));
                    }
                }
            }
            Matcher m = CONNECTION.matcher(netstat);
            while (m.find())
            {
                String localPort = m.group(2);
                if (portToPid.containsKey(localPort))
                {
                    store(util, "-1", m.group(3), m.group(4), "-1", monitors.getProperty(localPort, "-1"), m.group(1), localPort, hostId);//No I18N
                }
                else if (appOfPid.containsKey(m.group(5)))
                {
                    store(util, appOfPid.getProperty(m.group(5)), m.group(1), localPort, hostId, "-1", m.group(3), m.group(4), "-1");//No I18N
                }
            }
            result.setProperty("knownPorts", known.toString());//No I18N
            result.setProperty("unknownPorts", ports.getJSONArray("unknownPorts").toString());//No I18N
        }
        catch (Exception e)
        {
            AMLog.logDiscoveryInfo("CLIProtocolListener " + host + ": " + e);//No I18N
        }
        return result;
    }

    /** True when this server's system has the commands. */
    protected boolean runsHere()
    {
        return !System.getProperty("os.name", "").toLowerCase().startsWith("windows");//No I18N
    }

    protected String netstat() throws Exception
    {
        return run("netstat", "-antp");//No I18N
    }

    /** One process a line, in the form of patternNo(). */
    protected String processes() throws Exception
    {
        return run("ps", "-eo", "ppid,pid,comm,args", "--no-headers");//No I18N
    }

    protected int patternNo()
    {
        return ADMUtil.CLI_PATTERN;
    }

    private static void store(ADMUtil util, String sourceApp, String sourceIp, String sourcePort, String sourceHost, String destApp, String destIp, String destPort, String destHost) throws Exception
    {
        PreparedStatement ps = AMConnectionPool.getPreparedStatement("insert into ADMDISCOVERYINFO (ID, SOURCEAPPID, SOURCEIP, SOURCEPORT, SOURCEHOSTID, DESTINATIONAPPID, DESTINATIONIP, DESTINATIONPORT, DESTINATIONHOSTID) values (?, ?, ?, ?, ?, ?, ?, ?, ?)");//No I18N
        try
        {
            ps.setLong(1, util.getNextID("ADMDISCOVERYINFO", "ID"));//No I18N
            ps.setLong(2, Long.parseLong(sourceApp));
            ps.setString(3, sourceIp);
            ps.setInt(4, Integer.parseInt(sourcePort));
            ps.setLong(5, Long.parseLong(sourceHost));
            ps.setLong(6, Long.parseLong(destApp));
            ps.setString(7, destIp);
            ps.setInt(8, Integer.parseInt(destPort));
            ps.setLong(9, Long.parseLong(destHost));
            ps.executeUpdate();
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    protected static String run(String... command) throws Exception
    {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (InputStream in = p.getInputStream())
        {
            String out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            return out;
        }
    }
}
