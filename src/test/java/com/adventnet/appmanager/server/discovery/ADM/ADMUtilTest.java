/*
 * Feeds fixed netstat and process-list text to the listening-port analysis and checks which ports
 * get an application type from the rules and which stay unknown. Linux text is read with one line
 * pattern and Windows text with another; each typed process is keyed by its PID with its type,
 * ports and extra details, and the result also maps parent PIDs to child PIDs. With no process
 * lines nothing is typed, and a last test drives the rule conditions directly with hand-built
 * rules.
 */
package com.adventnet.appmanager.server.discovery.ADM;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Finding the listening applications of a host from its netstat and ps text, by the rules of conf/ADDMRules.xml. */
public class ADMUtilTest
{
    /**
     * Covers IPv4 and IPv6 listeners, one process listening on the same port over both, a listener
     * with no PID, and an established connection that is not a listener.
     */
    static final String LINUX_NETSTAT = String.join("\n",
        "Active Internet connections (servers and established)",
        "Proto Recv-Q Send-Q Local Address           Foreign Address         State       PID/Program name",
        "tcp        0      0 0.0.0.0:22              0.0.0.0:*               LISTEN      812/sshd",
        "tcp        0      0 0.0.0.0:80              0.0.0.0:*               LISTEN      1201/httpd",
        "tcp        0      0 127.0.0.1:3306          0.0.0.0:*               LISTEN      1500/mysqld",
        "tcp6       0      0 :::8080                 :::*                    LISTEN      2345/java",
        "tcp6       0      0 :::8443                 :::*                    LISTEN      2345/java",
        "tcp        0      0 0.0.0.0:8443            0.0.0.0:*               LISTEN      2345/java",
        "tcp        0      0 0.0.0.0:111             0.0.0.0:*               LISTEN      -",
        "tcp        0      0 10.0.0.5:8080           10.0.0.9:51514          ESTABLISHED 2345/java");

    /** ps -eo ppid,pid,comm,args */
    static final Vector<String> LINUX_PS = new Vector<String>(Arrays.asList(
        "1 812 sshd /usr/sbin/sshd -D",
        "1 1201 httpd /usr/sbin/httpd -DFOREGROUND",
        "1201 1202 httpd /usr/sbin/httpd -DFOREGROUND",
        "1 1500 mysqld /usr/sbin/mysqld --datadir=/var/lib/mysql",
        "1 2345 java /usr/bin/java -Dcatalina.home=/opt/apache-tomcat-9.0.65 org.apache.catalina.startup.Bootstrap start",
        "1 2400 java /usr/bin/java -jar /opt/tools/report.jar"));

    /**
     * The ps lines give parent PID, PID, command name and arguments, which is how the process list
     * is read here.
     */
    @Test
    public void linuxHostGivesItsApplicationsByType() throws Exception
    {
        // For PID 2345 the ports come out as 8080 then 8443, with 8443 listed once although it
        // listens over both IPv4 and IPv6, and the established 8080 line adds nothing.
        JSONObject result = new ADMUtil().getListeningPorts(LINUX_NETSTAT, ADMUtil.CLI_PATTERN, LINUX_PS);

        JSONObject known = result.getJSONObject("knownPorts");
        assertEquals(3, known.length(), known.toString());
        assertEquals("Apache-server", known.getJSONObject("1201").getString("type"));
        assertEquals("[\"80\"]", known.getJSONObject("1201").getJSONArray("port").toString());
        assertEquals("MYSQL-DB-server", known.getJSONObject("1500").getString("type"));
        JSONObject tomcat = known.getJSONObject("2345");
        assertEquals("Tomcat-server", tomcat.getString("type"));
        assertEquals("[\"8080\",\"8443\"]", tomcat.getJSONArray("port").toString());
        // The version is read from the catalina.home path in the process's command line.
        assertEquals("9.0.65", tomcat.getJSONObject("ExtraProcessDetails").getString("Version"));
        // sshd has no rule and port 111 no process: both are unknown
        assertEquals("[\"22\",\"111\"]", result.getJSONArray("unknownPorts").toString());
        // a name-only rule types every process of that name; a path rule only the matching one
        JSONObject parents = result.getJSONObject("parentChildProcessesMap");
        // Child 1202 of httpd 1201 is listed under its parent.
        assertEquals("[\"1202\"]", parents.getJSONArray("1201").toString());
        // The second java process has no Tomcat path, so it is not typed and does not appear under
        // parent 1.
        assertFalse(parents.getJSONArray("1").toString().contains("2400"));
    }

    @Test
    public void windowsHostIsReadFromWmiProcessLines() throws Exception
    {
        // Windows netstat lines end with the PID, and the process lines are name, path, PID and
        // parent PID.
        String netstat = "  TCP    0.0.0.0:1433           0.0.0.0:0              LISTENING       4120\n"
            + "  TCP    0.0.0.0:135            0.0.0.0:0              LISTENING       880\n";
        Vector<String> ps = new Vector<String>(Arrays.asList(
            "sqlservr.exe C:\\Program Files\\Microsoft SQL Server\\sqlservr.exe 4120 600",
            "svchost.exe C:\\Windows\\system32\\svchost.exe 880 600"));
        JSONObject result = new ADMUtil().getListeningPorts(netstat, ADMUtil.WMI_PATTERN, ps);
        assertEquals("MSSQL-DB-server", result.getJSONObject("knownPorts").getJSONObject("4120").getString("type"));
        assertEquals("[\"135\"]", result.getJSONArray("unknownPorts").toString());
    }

    @Test
    public void noProcessLinesLeaveEveryPortUnknown() throws Exception
    {
        // Seven unknown ports are expected, one per LISTEN line: 8443 over IPv6 and IPv4 counts
        // twice, and the established line is left out.
        JSONObject result = new ADMUtil().getListeningPorts(LINUX_NETSTAT, ADMUtil.CLI_PATTERN, new Vector<String>());
        assertEquals(0, result.getJSONObject("knownPorts").length());
        assertEquals(7, result.getJSONArray("unknownPorts").length(), result.toString());
    }

    @Test
    public void ruleConditions() throws Exception
    {
        ADMUtil util = new ADMUtil();
        // The process's command path names a jar, not a Tomcat install.
        JSONObject process = new JSONObject().put("COMMANDPATH", "/usr/bin/java -jar /opt/jboss/jboss-modules.jar");
        JSONArray rules = new JSONArray()
            .put(new JSONObject("{CATEGORY:PROCESS,COMMANDNAME:JAVA,CONDITION:equals,IGNORECASE:false}"))
            .put(new JSONObject("{CATEGORY:PROCESS,COMMANDNAME:javaw,COMMANDPATH:tomcat,CONDITION:notcontains,IGNORECASE:true}"));
        // The first rule needs the name to equal "JAVA" with case kept, which "java" fails; the
        // second passes because "java" does not contain "javaw" and the path does not contain
        // "tomcat" in any case.
        JSONObject matched = util.checkRules(rules, process, "java", "JBoss");
        // the case-sensitive equals fails, the second rule passes on name and path
        assertTrue(matched.getBoolean("IsThisType"));
        assertTrue(matched.getBoolean("CheckCommandPath"));
        // The doubled escaping leaves an escaped dot in the path regex, so it matches a literal
        // dot; the anchored name pattern ^ja.a$ accepts "java" but not "javaw".
        JSONObject pattern = new JSONObject("{CATEGORY:PROCESS,COMMANDNAME:'^ja.a$',COMMANDPATH:'jboss-[a-z]+\\\\.jar',CONDITION:PATTERNMATCH,IGNORECASE:true}");
        assertTrue(util.checkRules(pattern, process, "java", "JBoss").getBoolean("IsThisType"));
        assertFalse(util.checkRules(pattern, process, "javaw", "JBoss").getBoolean("IsThisType"));
    }
}
