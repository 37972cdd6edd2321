package com.calvodex.appmanager.diagnostics.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.TestDatabase;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.calvodex.appmanager.diagnostics.objects.DiagnosticsData;
import com.calvodex.appmanager.diagnostics.util.SelfDiagnosticUtil;
import com.sun.net.httpserver.HttpServer;

/** Self-diagnostics run from conf/SelfDiagnostics.xml (IDOUTOFRANGE warns from 90 %, POLLINGSTOPS fails from 10 % held 2 polls). */
public class DiagnosticAPMTest
{
    @BeforeEach
    void freshDatabase() throws Exception
    {
        TestDatabase.create("diag");
    }

    static void sql(String... statements) throws Exception
    {
        try (Statement st = AMConnectionPool.getConnection().createStatement())
        {
            for (String s : statements)
            {
                st.executeUpdate(s);
            }
        }
    }

    /** The severity that the result's log line shows. */
    static int severity(DiagnosticsData d)
    {
        return Integer.parseInt(d.toString().replaceFirst("(?s)^.*? severity (\\d+) at .*$", "$1"));
    }

    static Map<String, Integer> severities(Vector<DiagnosticsData> data)
    {
        Map<String, Integer> m = new TreeMap<String, Integer>();
        for (DiagnosticsData d : data)
        {
            m.put(d.getId(), severity(d));
        }
        return m;
    }

    /** Each id table is rated against this server's block: 99 % and over critical, the configured 90 % a warning. */
    @Test
    void reportsIdTablesNearTheirRange() throws Exception
    {
        sql("insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE) values (19950000,'h1','Linux')",
            "insert into Alert (ID) values (10000012)", "insert into Event (ID) values (19100000)",
            "insert into AM_PARENTCHILDMAPPER (PARENTID, CHILDID) values (1,19950000)");
        Map<String, Integer> expected = new TreeMap<String, Integer>(Map.of("IDOUTOFRANGE_AM_ManagedObject", 1, "IDOUTOFRANGE_Alert", 5,
            "IDOUTOFRANGE_Event", 4, "IDOUTOFRANGE_AM_PARENTCHILDMAPPER", 5));
        assertEquals(expected, severities(SelfDiagnosticUtil.runDiagnostics()));
    }

    /** Stopped polling is a failure only once the breach held for the configured consecutive runs. */
    @Test
    void pollingStopsNeedConsecutiveBreaches() throws Exception
    {
        long now = System.currentTimeMillis();
        sql("insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE, CREATIONTIME) values (1,'a','Linux',0),(2,'stoppedhost','Linux',0),(3,'c','Linux'," + now + ")",
            "insert into CollectData (RESOURCENAME, POLLINTERVAL) values ('a',300),('stoppedhost',300),('c',300)",
            "insert into AM_ManagedObjectData (RESID, COLLECTIONTIME) values (1," + (now - 60000) + "),(2," + (now - 3600000) + ")",
            "insert into Alert (ID) values (1)", "insert into Event (ID) values (1)");
        DiagnosticAPM tool = new DiagnosticAPM(new com.calvodex.appmanager.diagnostics.conf.DiagnosticsConf("POLLINGSTOPS", DiagnosticAPM.class.getName(), "NUMERIC", "10", 2));
        Vector<DiagnosticsData> first = tool.diagonise();
        Vector<DiagnosticsData> second = tool.diagonise();
        assertEquals(5, severity(first.get(0)));
        assertEquals(1, severity(second.get(0)));
        assertTrue(second.get(0).getDescription().contains("50 % of the monitors stopped collecting data:<br>1. stoppedhost"));
    }

    /** A managed server whose block is nearly used asks the admin server once to stop syncing it. */
    @Test
    void managedServerAsksAdminToDisableSync() throws Exception
    {
        StringBuilder posted = new StringBuilder();
        HttpServer admin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        admin.createContext("/", ex -> {
            posted.append(ex.getRequestURI().getPath()).append('?').append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).append('\n');
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        admin.start();
        System.setProperty("am.adminserver.url", "http://127.0.0.1:" + admin.getAddress().getPort());
        System.setProperty("am.managedserver.index", "1");
        EnterpriseUtil.isManagedServer = true;
        try
        {
            sql("insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE) values (19990000,'h1','Linux')",
                "insert into Alert (ID) values (19995000)", "insert into Event (ID) values (10000001)",
                "insert into AM_PARENTCHILDMAPPER (RELATIONSHIPID, PARENTID, CHILDID) values (50000001,1,2)");
            new DiagnosticAPM(new com.calvodex.appmanager.diagnostics.conf.DiagnosticsConf("IDOUTOFRANGE", DiagnosticAPM.class.getName(), "NUMERIC", "90", 1)).diagonise();
            String body = posted.toString();
            assertEquals(1, body.split("\n").length);
            assertTrue(body.startsWith("/AppManager/json/ApmAdminServices/syncDisableforManagedserver?"));
            assertTrue(body.contains("ALLOTED_GLOBAL_RANGE=10000000"));
        }
        finally
        {
            EnterpriseUtil.isManagedServer = false;
            System.clearProperty("am.managedserver.index");
            admin.stop(0);
        }
    }
}
