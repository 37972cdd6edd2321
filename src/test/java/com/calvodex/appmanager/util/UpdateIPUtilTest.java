package com.calvodex.appmanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.TestDatabase;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.nms.applnfw.datacollection.server.PerformDataCollection;
import com.adventnet.nms.store.relational.CommonTopoToRelational;

/** Changing a host's IP address or name across the tables, and the checks before it. */
public class UpdateIPUtilTest
{
    @BeforeEach
    public void database() throws Exception
    {
        // the working folder of the product home, as the start sets it
        System.setProperty("webnms.rootdir", System.getProperty("user.dir") + "/working");
        TestDatabase.create("updateip");
        // The service's resource name embeds the interface name IF-web1, so a host rename also
        // rewrites it, as the rename test checks.
        String svc = "IF-web1_MYSQL-DB-server_3306";
        String[] sql = {
            "insert into AM_ManagedResourceType (RESOURCETYPEID, RESOURCETYPE, RESOURCEGROUP, IMAGEPATH) values (1, 'Linux', 'SYS', '/images/linux.gif'), (2, 'MYSQL-DB-server', 'DBS', '/images/mysql.gif')",
            "insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE, DISPLAYNAME) values (2001, 'web1', 'Linux', 'web1'), (2002, '" + svc + "', 'MYSQL-DB-server', 'web1 MySQL'), (2003, 'web2', 'Linux', 'web2'), (2004, 'IF-web1', 'Interface', 'IF-web1')",
            "insert into CollectData values ('web1', 'Linux', '10.0.0.5', 'HOST', 'web1', 300), ('" + svc + "', 'MYSQL-DB-server', '10.0.0.5', 'MySQL', 'web1 MySQL', 300), ('web2', 'Linux', '10.0.0.6', 'HOST', 'web2', 300)",
            "insert into InetService values ('" + svc + "', 3306, 'IF-web1', '10.0.0.5', 'web1')",
            "insert into TopoObject values ('web1', '10.0.0.5'), ('IF-web1', '10.0.0.5'), ('web2', '10.0.0.6')",
            "insert into Node values ('web1')",
            "insert into IpAddress values ('web1', 'IF-web1')",
            "insert into HostDetails values ('web1')",
            "insert into ManagedObject values ('web1', 'Linux'), ('" + svc + "', 'MYSQL-DB-server')",
            "insert into AM_HOSTINFO values (2003, true)"};
        for (String s : sql)
        {
            AMConnectionPool.executeUpdateStmt(s);
        }
    }

    /**
     * Exactly one of the three mode keys is true, the one named by chosen; an unknown name leaves
     * all three false.
     */
    private static Map<String, Boolean> mode(String chosen, boolean allMonitors)
    {
        Map<String, Boolean> params = new HashMap<String, Boolean>();
        for (String m : new String[] {"replaceHostIP", "replaceHost", "replaceIP"})
        {
            params.put(m, m.equals(chosen));
        }
        params.put("updateAllMonitors", allMonitors);
        return params;
    }

    /** The listing of the update-IP page: address and name of each monitor, its resource ids bound as strings. */
    @Test
    public void listingAnswersHostAndService()
    {
        // similar compares the JSON by content, ignoring key order; the service row also reports
        // its host's name, web1, at 10.0.0.5.
        assertTrue(new JSONObject("{\"2001\":{\"10.0.0.5\":\"web1\"},\"2002\":{\"10.0.0.5\":\"web1\"}}")
            .similar(UpdateIPUtil.getHostnameAndIPfromDB(Arrays.asList("2001", "2002"))));
    }

    @Test
    public void newNameAndAddressReachHostServicesAndTasks() throws Exception
    {
        // These create scheduled collection tasks for the host and the service under their old
        // names, so the update can be seen moving them.
        new PerformDataCollection("web1", "HOST", 300, false);
        new PerformDataCollection("IF-web1_MYSQL-DB-server_3306", "MySQL", 300, false);
        JSONObject input = new JSONObject().put("2001", "10.0.0.7").put("newResourceName_2001", "web1new");

        // replaceHostIP with updateAllMonitors true changes both address and name, and the reply
        // for 2001 names the host and its service.
        JSONObject result = UpdateIPUtil.updateIPInDBAndNmsCache(new ArrayList<String>(Arrays.asList("2001")), mode("replaceHostIP", true), input);

        assertEquals("The IP address or host name of web1, web1 MySQL is changed.", result.getString("2001"));
        assertEquals("10.0.0.7", DBUtil.getSingleDataFromDB("select TARGETADDRESS from CollectData where RESOURCENAME='web1new'"));
        assertEquals("2", DBUtil.getSingleDataFromDB("select count(*) from TopoObject where IPADDRESS='10.0.0.7' and NAME in ('web1new', 'IF-web1new')"));
        assertEquals("web1new", DBUtil.getSingleDataFromDB("select RESOURCENAME from AM_ManagedObject where RESOURCEID=2001"));
        assertEquals("IF-web1new_MYSQL-DB-server_3306", DBUtil.getSingleDataFromDB("select RESOURCENAME from AM_ManagedObject where RESOURCEID=2002"));
        assertEquals("10.0.0.7 web1new IF-web1new", DBUtil.getSingleDataFromDB("select TARGETADDRESS||' '||TARGETNAME||' '||INTERFACENAME from InetService"));
        assertEquals("IF-web1new_MYSQL-DB-server_3306", DBUtil.getSingleDataFromDB("select NAME from ManagedObject where TYPE='MYSQL-DB-server'"));
        // The node-name cache is keyed by the new address followed by true.
        assertEquals("web1new", new CommonTopoToRelational().getIpAddressToNodeNameCache().get("10.0.0.7true"));
        // One audit row of type 242 is written for the changed resource.
        assertEquals("1", DBUtil.getSingleDataFromDB("select count(*) from AM_AUDITLOG where AUDITTYPE=242 and RESOURCEID=2001"));
        // the host's and the service's collection run on under their new names
        assertTrue(PerformDataCollection.getScheduledTasks().containsKey("web1new\tHOST"));
        assertTrue(PerformDataCollection.getScheduledTasks().containsKey("IF-web1new_MYSQL-DB-server_3306\tMySQL"));
    }

    @Test
    public void renamingAHostLeavesHostsWhoseNameItBegins() throws Exception
    {
        // web10 begins with web1, and it must keep both its names when web1 is renamed.
        AMConnectionPool.executeUpdateStmt("insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE, DISPLAYNAME) values (2005, 'web10', 'Linux', 'web10')");
        JSONObject input = new JSONObject().put("2001", "10.0.0.5").put("newResourceName_2001", "web1new");

        UpdateIPUtil.updateIPInDBAndNmsCache(new ArrayList<String>(Arrays.asList("2001")), mode("replaceHost", false), input);

        assertEquals("web1new web1new", DBUtil.getSingleDataFromDB("select RESOURCENAME||' '||DISPLAYNAME from AM_ManagedObject where RESOURCEID=2001"));
        assertEquals("web10 web10", DBUtil.getSingleDataFromDB("select RESOURCENAME||' '||DISPLAYNAME from AM_ManagedObject where RESOURCEID=2005"));
    }

    @Test
    public void newAddressOfAServiceKeepsItsNames() throws Exception
    {
        // An empty new name with replaceIP keeps the resource and target names, and only the
        // addresses move to 10.0.0.9.
        JSONObject input = new JSONObject().put("2002", "10.0.0.9").put("newResourceName_2002", "");
        JSONObject result = UpdateIPUtil.updateIPInDBAndNmsCache(new ArrayList<String>(Arrays.asList("2002")), mode("replaceIP", false), input);
        assertEquals("The IP address or host name of web1 MySQL is changed.", result.getString("2002"));
        assertEquals("IF-web1_MYSQL-DB-server_3306", DBUtil.getSingleDataFromDB("select RESOURCENAME from AM_ManagedObject where RESOURCEID=2002"));
        assertEquals("10.0.0.9 web1", DBUtil.getSingleDataFromDB("select TARGETADDRESS||' '||TARGETNAME from InetService"));
        assertEquals("10.0.0.9", DBUtil.getSingleDataFromDB("select TARGETADDRESS from CollectData where COMPONENTNAME='MySQL'"));
    }

    @Test
    public void valuesOfAnotherHostAndShortNamesOfKerberosHostsAreRefused() throws Exception
    {
        JSONObject input = new JSONObject().put("2001", "10.0.0.6").put("newResourceName_2001", "web1")
            .put("2003", "10.0.0.6").put("newResourceName_2003", "web2b");
        JSONObject result = UpdateIPUtil.updateIPInDBAndNmsCache(new ArrayList<String>(Arrays.asList("2001")), mode("replaceIP", false), input);
        assertEquals("Another server monitor, web2, has this IP address or host name.", result.getString("2001"));
        result = UpdateIPUtil.updateIPInDBAndNmsCache(new ArrayList<String>(Arrays.asList("2003")), mode("replaceHost", false), input);
        assertEquals("web2 uses Kerberos: give a fully qualified host name.", result.getString("2003"));
        assertEquals("10.0.0.5", DBUtil.getSingleDataFromDB("select TARGETADDRESS from CollectData where RESOURCENAME='web1'"));
        assertEquals("web2", DBUtil.getSingleDataFromDB("select RESOURCENAME from AM_ManagedObject where RESOURCEID=2003"));
    }

    @Test
    public void namesAreResolvedThroughTheConfiguredServer() throws Exception
    {
        // Bound to loopback on a free port; closing the socket at the end of the try makes receive
        // throw, which ends the server thread.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
        {
            Thread server = new Thread(() -> answer(socket));
            // As a daemon, a thread still blocked on the socket cannot keep the JVM alive.
            server.setDaemon(true);
            server.start();
            System.setProperty("dns.server", "127.0.0.1:" + socket.getLocalPort());
            // dnsjava rereads dns.server only on refresh, so it refreshes after setting the
            // property and again after clearing it.
            ResolverConfig.refresh();
            try
            {
                JSONObject names = UpdateIPUtil.getResolvednames(new JSONObject().put("2001", "10.0.0.5").put("2003", "10.0.0.6"));
                assertEquals("web1.example.lan.", names.getString("2001"));
                assertEquals("Not resolved", names.getString("2003"));
                assertEquals("10.0.0.5", UpdateIPUtil.getResolvedname("web1.example.lan", "replaceIP"));
            }
            finally
            {
                System.clearProperty("dns.server");
                ResolverConfig.refresh();
            }
        }
    }

    /** A DNS server that knows web1.example.lan (10.0.0.5) only. */
    private static void answer(DatagramSocket socket)
    {
        try
        {
            while (true)
            {
                // 512 bytes is the classic size limit of a DNS message over UDP; copying to the
                // received length drops the unused tail before parsing.
                DatagramPacket in = new DatagramPacket(new byte[512], 512);
                socket.receive(in);
                Message query = new Message(Arrays.copyOf(in.getData(), in.getLength()));
                Record q = query.getQuestion();
                // The reply carries the query's ID and the QR flag, so the resolver matches it to
                // its query as an answer, and it echoes the question.
                Message reply = new Message(query.getHeader().getID());
                reply.getHeader().setFlag(org.xbill.DNS.Flags.QR);
                reply.addRecord(q, Section.QUESTION);
                Name host = Name.fromString("web1.example.lan.");
                if (q.getType() == Type.A && q.getName().equals(host))
                {
                    reply.addRecord(new ARecord(host, DClass.IN, 60, InetAddress.getByName("10.0.0.5")), Section.ANSWER);
                }
                else if (q.getType() == Type.PTR && q.getName().toString().equals("5.0.0.10.in-addr.arpa."))
                {
                    reply.addRecord(new PTRRecord(q.getName(), DClass.IN, 60, host), Section.ANSWER);
                }
                else
                {
                    reply.getHeader().setRcode(Rcode.NXDOMAIN);
                }
                byte[] out = reply.toWire();
                // The reply goes back to the address and port the query came from.
                socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            }
        }
        catch (Exception e)
        {
            // socket closed
        }
    }
}
