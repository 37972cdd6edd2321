/*
 * Builds a dependency map and monitor groups from stored discovery connections and checks the
 * result. Before each test a web server (1001), an application server (1002) and a database (1003)
 * are inserted, with one stored connection from 1001 to 1002 and one from 1002 to 1003. The tests
 * read the nested JSON map built from these rows, the next connection ID, the subgroups, mappings
 * and audit rows written when a connection is added or removed, the mail sent about those changes,
 * and the lookup of a configured monitor by host and port.
 */
package com.adventnet.appmanager.server.discovery.ADM;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.TestDatabase;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.management.scheduler.Scheduler;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** The dependency map and the monitor groups built from the connections that discovery stored. */
public class ADMGroupsTest
{
    /**
     * Runs before each test, so the database creation, the scheduler start and the shared rows are
     * repeated for every test method.
     */
    @BeforeEach
    public void database() throws Exception
    {
        // the working folder of the product home, as the start sets it
        System.setProperty("webnms.rootdir", System.getProperty("user.dir") + "/working");
        TestDatabase.create("adm");
        Scheduler.createScheduler("main").start();
        // the type rows that ship
        TestDatabase.insertShippedRows("'Apache-server'", "'Tomcat-server'");
        // The two connection rows carry IDs 50000001 and 50000002; the first links 1001 to 1002 on
        // port 8080, the second 1002 to 1003 on port 3306.
        String[] sql = {
            "insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE, DISPLAYNAME) values (1001, 'web1_80', 'Apache-server', 'web1 Apache')",
            "insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE, DISPLAYNAME) values (1002, 'app1_8080', 'Tomcat-server', 'app1 Tomcat')",
            "insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE, DISPLAYNAME) values (1003, 'db1_3306', 'MYSQL-DB-server', 'db1 MySQL')",
            "insert into ADMDISCOVERYINFO values (50000001, 1001, 1002, '10.0.0.4', 51000, '10.0.0.5', 8080, -1, -1)",
            "insert into ADMDISCOVERYINFO values (50000002, 1002, 1003, '10.0.0.5', 51200, '10.0.0.6', 3306, -1, -1)"};
        for (String s : sql)
        {
            AMConnectionPool.executeUpdateStmt(s);
        }
    }

    @Test
    public void dependencyMapNestsApplicationAndDatabase() throws Exception
    {
        // Starts the map from monitor 1001 alone, with level 1, an empty JSON array and "0"; the
        // result holds the nodes under "childrenToBeReturned" and the next node ID under "nextId".
        JSONObject result = new ADMUtil().getChildrenForResources(new JSONArray().put("1001"), 1, new JSONArray(), "0");
        JSONArray top = result.getJSONArray("childrenToBeReturned");
        JSONObject web = top.getJSONObject(0);
        assertEquals("Web Server/Services1", web.getJSONObject("data").getString("$displayName"));
        assertEquals("1001", web.getJSONArray("children").getJSONObject(0).getJSONObject("data").getString("$resourceID"));
        // the application group hangs under the web group, the database group under the application group
        JSONArray underWeb = top.getJSONObject(1).getJSONArray("children");
        // The second top-level entry has the same id as the web group and carries the groups
        // nested below it, so the application group hangs under the web group rather than at the
        // top.
        assertEquals(web.getString("id"), top.getJSONObject(1).getString("id"));
        JSONObject app = underWeb.getJSONObject(0);
        assertEquals("Application Servers1", app.getJSONObject("data").getString("$displayName"));
        assertEquals(web.getString("id"), app.getJSONObject("data").getString("$parentNodeID"));
        JSONObject tomcat = app.getJSONArray("children").getJSONObject(0);
        assertEquals("1002", tomcat.getJSONObject("data").getString("$resourceID"));
        assertTrue(tomcat.getString("name").contains("../images/dependency/images/icon_tomcat.png"));
        // The message text is passed as the failure message, so a mismatch shows the whole tooltip
        // markup.
        assertTrue(tomcat.getJSONObject("data").getString("$message").contains("<b>Tomcat</b>"), tomcat.getJSONObject("data").getString("$message"));
        // The database group is the second entry under the web group, but its parent node ID is
        // the application group's id, so it sits below the application server in the map.
        JSONObject db = underWeb.getJSONObject(1).getJSONArray("children").getJSONObject(0);
        assertEquals(app.getString("id"), db.getJSONObject("data").getString("$parentNodeID"));
        assertEquals("1003", db.getJSONArray("children").getJSONObject(0).getJSONObject("data").getString("$resourceID"));
        // Numbering starts from "0", and after this map the next free node ID is 10.
        assertEquals(10, result.getInt("nextId"));
    }

    @Test
    public void connectionIdsFollowTheStoredOnes() throws Exception
    {
        ADMUtil util = new ADMUtil();
        // The first ID follows the highest stored one, 50000002; the second call gives 50000004
        // although nothing was inserted in between, so each call hands out a new ID rather than
        // only reading the current maximum.
        assertEquals(50000003, util.getNextID("ADMDISCOVERYINFO", "ID"));
        assertEquals(50000004, util.getNextID("ADMDISCOVERYINFO", "ID"));
    }

    @Test
    public void newConnectionPutsMonitorInSubgroupAndMailsTheChanges() throws Exception
    {
        // The SMTP server listens on a free port (0) on the loopback; the chosen port reaches the
        // code under test through am.smtp.port, which the finally block clears along with stopping
        // the server.
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        mail.start();
        System.setProperty("am.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        try
        {
            // Adds a global mail address, an admin user with a mail ID in the ADMIN group, a top
            // group 500 holding application group 501 (group type 1003) which holds monitor 1002,
            // and marks relationship 91 as automatically mapped under top group 500.
            String[] sql = {
                "insert into AM_GLOBALCONFIG values ('GlobalEMailAddress', 'apm@example.com')",
                "insert into AM_UserPasswordTable (USERNAME, USERID, EMAILID) values ('admin', 1, 'admin@example.com')",
                "insert into AM_UserGroupTable (USERNAME, GROUPNAME) values ('admin', 'ADMIN')",
                "insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE, DISPLAYNAME) values (500, 'Shop', 'HAI', 'Shop'), (501, 'Shop app', 'HAI', 'Shop app')",
                "insert into AM_HOLISTICAPPLICATION (HAID, TYPE, GROUPTYPE) values (500, 0, '1'), (501, 1, '1003')",
                "insert into AM_PARENTCHILDMAPPER (RELATIONSHIPID, PARENTID, CHILDID) values (90, 500, 501), (91, 501, 1002)",
                "insert into ADDMGROUPAUTOMANUALCONNECTIONS values (500, 91, 'true')"};
            for (String s : sql)
            {
                AMConnectionPool.executeUpdateStmt(s);
            }
            Map<String, Set<Set<Long>>> connections = new HashMap<String, Set<Set<Long>>>();
            // One new connection between 1002 and 1003; the inner set is unordered, so the pair
            // carries no direction.
            connections.put("NewConnections", Collections.singleton(new HashSet<Long>(Arrays.asList(1002L, 1003L))));
            connections.put("RemovedConnections", new HashSet<Set<Long>>());

            // The call must report true; the two longs, "nightly" and "7" are passed as they
            // stand.
            assertTrue(new ADMUtil().manageApplicationsBasedOnConnections(connections, 1000L, 2000L, "nightly", "7"));

            // the database monitor goes into a new subgroup of the application group
            String subgroup = DBUtil.getSingleDataFromDB("select CHILDID from AM_PARENTCHILDMAPPER where PARENTID=501 and CHILDID<>1002");
            // The subgroup is the child of group 501 that is not monitor 1002; it gets group type
            // 1004 and holds the database monitor 1003.
            assertEquals("1004", DBUtil.getSingleDataFromDB("select GROUPTYPE from AM_HOLISTICAPPLICATION where HAID=" + subgroup));
            assertEquals("1003", DBUtil.getSingleDataFromDB("select CHILDID from AM_PARENTCHILDMAPPER where PARENTID=" + subgroup));
            // The new mapping of 1003 is recorded as automatic under top group 500, like the one
            // already stored for 1002.
            assertEquals("true", DBUtil.getSingleDataFromDB("select ISAUTOMAPPED from ADDMGROUPAUTOMANUALCONNECTIONS a join AM_PARENTCHILDMAPPER m on a.RELATIONSHIPID=m.RELATIONSHIPID where m.CHILDID=1003 and a.TOPGROUPID=500"));
            // Two audit rows are expected, one for the application group and one for the new
            // subgroup.
            assertEquals("2", DBUtil.getSingleDataFromDB("select count(*) from AM_AUDITLOG where RESOURCEID in (501, " + subgroup + ")"));

            // Waits up to five seconds for one message, which goes to the admin user's mail ID
            // rather than to the global address.
            assertTrue(mail.waitForIncomingEmail(5000, 1));
            MimeMessage sent = mail.getReceivedMessages()[0];
            assertEquals("Monitor Group changes Information On Discovery", sent.getSubject());
            assertEquals("admin@example.com", sent.getAllRecipients()[0].toString());
            // Body part 1 of the multipart message is the attachment, checked only by its .pdf
            // file name.
            MimeBodyPart pdf = (MimeBodyPart) ((MimeMultipart) sent.getContent()).getBodyPart(1);
            assertTrue(pdf.getFileName().endsWith(".pdf"));
        }
        finally
        {
            System.clearProperty("am.smtp.port");
            mail.stop();
        }
    }

    @Test
    public void removedConnectionTakesOutOnlyTheMonitorLeftWithoutConnections() throws Exception
    {
        // Builds the full chain: top group 500 holds web group 501 (type 1002) with 1001, and
        // application group 502 (type 1003) with 1002 and database group 503 (type 1004) with
        // 1003; all three monitor mappings are automatic. Deleting stored connection 50000002
        // leaves only the web-to-application connection.
        String[] sql = {
            "insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE, DISPLAYNAME) values (500, 'Shop', 'HAI', 'Shop'), (501, 'Shop web', 'HAI', 'Shop web'), (502, 'Shop app', 'HAI', 'Shop app'), (503, 'Shop db', 'HAI', 'Shop db')",
            "insert into AM_HOLISTICAPPLICATION (HAID, TYPE, GROUPTYPE) values (500, 0, '1'), (501, 1, '1002'), (502, 1, '1003'), (503, 1, '1004')",
            "insert into AM_PARENTCHILDMAPPER (RELATIONSHIPID, PARENTID, CHILDID) values (90, 500, 501), (91, 501, 1001), (92, 501, 502), (93, 502, 1002), (94, 502, 503), (95, 503, 1003)",
            "insert into ADDMGROUPAUTOMANUALCONNECTIONS values (500, 91, 'true'), (500, 93, 'true'), (500, 95, 'true')",
            "delete from ADMDISCOVERYINFO where ID=50000002"};
        for (String s : sql)
        {
            AMConnectionPool.executeUpdateStmt(s);
        }
        Map<String, Set<Set<Long>>> connections = new HashMap<String, Set<Set<Long>>>();
        connections.put("NewConnections", new HashSet<Set<Long>>());
        // Only the application-to-database pair is removed; nothing is added.
        connections.put("RemovedConnections", Collections.singleton(new HashSet<Long>(Arrays.asList(1002L, 1003L))));

        new ADMUtil().manageApplicationsBasedOnConnections(connections, 1000L, 2000L, "nightly", "7");

        // the application server still talks to the web server of the group; the database talks to no one
        assertEquals("1002", DBUtil.getSingleDataFromDB("select CHILDID from AM_PARENTCHILDMAPPER where PARENTID=502 and CHILDID<>503"));
        assertEquals("0", DBUtil.getSingleDataFromDB("select count(*) from AM_PARENTCHILDMAPPER where PARENTID=503"));
        assertEquals("1", DBUtil.getSingleDataFromDB("select count(*) from AM_AUDITLOG where AUDITTYPE=6 and RESOURCEID=503"));
    }

    @Test
    public void configuredMonitorOnTheSamePortOfAnotherHostIsNotTaken() throws Exception
    {
        // Registers resource type 9990 with an argument table whose quoted lowercase "port" column
        // holds the port; both monitors of that type use port 9000, and their resource names are
        // host addresses that differ.
        String[] sql = {
            "insert into AM_ManagedResourceType (RESOURCETYPEID, RESOURCETYPE, RESOURCEGROUP, IMAGEPATH) values (9990, 'PortConf', 'APP', '/images/conf.gif')",
            "create table AM_ARGS_9990 (RESOURCEID bigint, \"port\" varchar(10))",
            "insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE, DISPLAYNAME) values (3001, '10.0.0.6', 'PortConf', 'other host'), (3002, '10.0.0.5', 'PortConf', 'this host')",
            "insert into AM_ARGS_9990 values (3001, '9000'), (3002, '9000')"};
        for (String s : sql)
        {
            AMConnectionPool.executeUpdateStmt(s);
        }
        // Asking for the second host on port 9000 gives 3002, not 3001, so the host must match as
        // well as the port.
        Properties found = new ADMUtil().getConfApplicationResourceID("10.0.0.5", "9000", new JSONArray());
        assertEquals("3002", found.getProperty("resourceid"));
    }
}
