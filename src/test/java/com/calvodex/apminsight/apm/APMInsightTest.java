/*
 * Exercises the APM Insight server helpers against a test database seeded once, covering agent
 * configuration profiles from creation to deletion, monitor detail lookups for applications and
 * instances, the default view held in sessions, and the retention job that drops partitions,
 * traces and surplus transactions. setUp must run first because it initialises the query, utility
 * and cache APIs and loads the SQL and agent-config files that every helper call needs. The seed
 * gives application 501 two JAVA instances on different hosts, one with an encrypted environment
 * and one without, and gives application 504 none. All tests share one database, so rows added by
 * one test stay visible to the others.
 */
package com.calvodex.apminsight.apm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.TestDatabase;
import com.adventnet.appmanager.util.AMEncryption;
import com.adventnet.appmanager.util.DBUtil;
import com.calvodex.apminsight.apm.datamgmt.APMInsightDataManager;
import com.calvodex.apminsight.apm.db.APMQueryEnv;
import com.calvodex.apminsight.apm.util.APMInsightAgentConfigProfileUtil;
import com.calvodex.apminsight.apm.util.APMInsightServerUtil;
import com.calvodex.apminsight.apm.util.ApmReferencedUtil;
import com.calvodex.apminsight.framework.datamgmt.DataManagementPolicy;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.config.AgentConfigAPI;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.util.InsightUtilApi;

class APMInsightTest
{
    /**
     * One day in milliseconds, 86,400,000, used to place partitions and trace folders relative to
     * now. The final multiplication is done in long, so 40 * DAY (3,456,000,000) does not overflow
     * int.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @BeforeAll
    static void setUp() throws Exception
    {
        TestDatabase.create("apminsight");
        // The query environment must be in place before loadSQLFiles reads the schema and query
        // XML below.
        SQLQueryAPI.initialize(new APMQueryEnv());
        InsightUtilApi.init(new ApmReferencedUtil(), null);
        APMInsightCacheAPI.init(new InsightCacheForAPM());
        SQLQueryAPI.loadSQLFiles(new String[] { "conf/PGSQL/APMInsight-DatabaseSchema.xml", "conf/APMInsight_Queries.xml" });
        AgentConfigAPI.loadConfigFile("apminsight/conf/APMInsight-AgentConfig.xml");
        // Application 504 gets no apm_instances rows, and the empty-application assertions rely on
        // that.
        AMConnectionPool.executeUpdateStmt("insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE, DISPLAYNAME, CREATIONTIME) values "
                + "(501,'shop','APM-Insight-Application','Shop',0),(502,'shop-1','APM-Insight-Instance','shop-1',1700000000000),(503,'shop-2','APM-Insight-Instance','shop-2',1700000000000),(504,'idle','APM-Insight-Application','Idle',0)");
        // ENVIRONMENT is stored encrypted, and the instance lookup must decrypt it to report the
        // Java Version. Instance 503 gets null instead to cover the missing case.
        String env = AMEncryption.encrypt("{\"Java Version\":\"17.0.9\",\"OS\":\"Linux\"}");
        AMConnectionPool.executeUpdateStmt("insert into apm_instances (RESOURCEID, APPLICATIONID, TYPE, HOST, PORT, AGENT_VERSION, ENVIRONMENT) values (502,501,'JAVA','localhost',8080,'6.2.0','" + env + "'),(503,501,'JAVA','127.0.0.1',8081,'6.2.0',null)");
    }

    @Test
    void profileIsCreatedListedReadBackUpdatedAndDeleted() throws Exception
    {
        JSONObject config = new JSONObject();
        config.put("apdex.threshold", 800L);
        config.put("sql.capture.enabled", false);
        config.put("transaction.trace.enabled", true);
        config.put("log.level", "FINE");
        // The util splits the keys: apdex, sql and trace settings come back under agent_config,
        // while log.level is returned under agent_specific_info, as the reads below show.
        JSONObject created = APMInsightAgentConfigProfileUtil.createNewAPMAgentConfigurationProfile("checkout", "JAVA", config);
        Long id = (Long) created.get("profile_id");

        List<JSONObject> java = APMInsightAgentConfigProfileUtil.getAPMAgentConfigurationProfilesListShort("JAVA");
        assertEquals(2, java.size(), "the default JAVA profile is made first");
        JSONObject profile = APMInsightAgentConfigProfileUtil.getAPMAgentConfigurationProfileById(id);
        Map settings = (Map) profile.get("agent_config");
        assertEquals(800L, settings.get("apdex.threshold"));
        assertEquals(false, settings.get("sql.capture.enabled"));
        assertEquals(true, settings.get("transaction.trace.enabled"));
        assertEquals("FINE", ((JSONObject) profile.get("agent_specific_info")).get("log.level"));
        // The default JAVA profile keeps its own threshold of 500, so creating a profile with 800
        // leaves the default untouched.
        Map defaults = (Map) APMInsightAgentConfigProfileUtil.getDefaultAPMAgentConfigurationProfile("JAVA").get("agent_config");
        assertEquals(500L, defaults.get("apdex.threshold"));

        // Associating the profile with application 501 also covers its instances, so instance 503
        // then reports the profile id. used_by is returned as the string "1" for this single
        // association.
        APMInsightAgentConfigProfileUtil.associateConfigProfileWithMonitor(id, new java.util.ArrayList<Long>(List.of(501L)));
        assertEquals(id, APMInsightAgentConfigProfileUtil.getAssociatedAPMAgentConfigProfileId(503L));
        assertEquals("1", APMInsightAgentConfigProfileUtil.getAPMAgentConfigurationProfilesListShort().stream()
                .filter(p -> id.equals(p.get("id"))).findFirst().get().get("used_by"));
        // Deleting a profile that is in use does not throw; it returns a map carrying a message
        // and leaves the profile in place.
        assertTrue(APMInsightAgentConfigProfileUtil.deleteApmAgentConfigurationProfile(id).containsKey("message"), "a profile in use is not deleted");

        // Removing the mapping rows directly frees the profile, so the update and the final delete
        // are not blocked by the in-use check.
        AMConnectionPool.executeUpdateStmt("delete from apm_agentconfig_profile_mapping");
        JSONObject update = new JSONObject();
        update.put("profile_name", "checkout-2");
        update.put("agent_type", "JAVA");
        update.put("is_default", false);
        JSONObject newConfig = new JSONObject();
        newConfig.put("apdex.threshold", 300L);
        update.put("agent_config", newConfig);
        // The update replaces 800 with 300. Both the returned profile and a fresh read by id must
        // show 300.
        JSONObject updated = APMInsightAgentConfigProfileUtil.updateAPMAgentConfigProfile(id, update);
        assertEquals(300L, ((Map) updated.get("agent_config")).get("apdex.threshold"), "the returned profile holds the new configuration");
        assertEquals(300L, ((Map) APMInsightAgentConfigProfileUtil.getAPMAgentConfigurationProfileById(id).get("agent_config")).get("apdex.threshold"));

        // Deletion also removes the profile's rows in apm_agentconfig_settings, which the count
        // query confirms as the string "0".
        APMInsightAgentConfigProfileUtil.deleteApmAgentConfigurationProfile(id);
        assertEquals(null, APMInsightAgentConfigProfileUtil.getAPMAgentConfigurationProfileById(id));
        assertEquals("0", DBUtil.getSingleDataFromDB("select count(*) from apm_agentconfig_settings where PROFILE_ID=" + id));
    }

    @Test
    void serverUtilShowsTheApplicationAndItsInstances()
    {
        // Lookups wrap their fields under a data key, and counts come back as strings: two
        // instances on two hosts give "2" and "2".
        JSONObject app = (JSONObject) ((JSONObject) APMInsightServerUtil.fetchMonitorDetailsForApplication(501)).get("data");
        assertEquals("Shop", app.get("displayName"));
        assertEquals("JAVA", app.get("agentType"));
        assertEquals("2", app.get("Instances"));
        assertEquals("2", app.get("hosts"));
        JSONObject empty = (JSONObject) ((JSONObject) APMInsightServerUtil.fetchMonitorDetailsForApplication(504)).get("data");
        assertEquals("N/A", empty.get("agentType"), "an application without instances has no agent type");
        assertEquals("0", empty.get("Instances"));

        // Instance fields the seed leaves empty, such as install path and last communication time,
        // are reported as "N/A" rather than null.
        JSONObject ins = (JSONObject) ((JSONObject) APMInsightServerUtil.fetchMonitorDetailsForInstance(502)).get("data");
        assertEquals("shop-1", ins.get("displayName"));
        assertEquals("8080", ins.get("port"));
        assertEquals("6.2.0", ins.get("agentVersion"));
        assertEquals("17.0.9", ins.get("javaVersion"));
        assertEquals("N/A", ins.get("agentInstallPath"));
        assertEquals("N/A", ins.get("lastCommunicationTime"));
    }

    @Test
    void instanceWithoutHostOrCreationTimeStillShowsItsDetails() throws Exception
    {
        // Instances 505 and 506 point at application 509, which has no AM_ManagedObject row. The
        // lookups must still return their ports, while the null host or null creation time falls
        // back to "N/A".
        String env = AMEncryption.encrypt("{\"Java Version\":\"17.0.9\"}");
        AMConnectionPool.executeUpdateStmt("insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE, DISPLAYNAME, CREATIONTIME) values "
                + "(505,'nohost','APM-Insight-Instance','nohost',1700000000000),(506,'notime','APM-Insight-Instance','notime',null)");
        AMConnectionPool.executeUpdateStmt("insert into apm_instances (RESOURCEID, APPLICATIONID, TYPE, HOST, PORT, AGENT_VERSION, ENVIRONMENT) values "
                + "(505,509,'JAVA',null,8080,'6.2.0','" + env + "'),(506,509,'JAVA','localhost',8081,'6.2.0','" + env + "')");

        JSONObject noHost = (JSONObject) ((JSONObject) APMInsightServerUtil.fetchMonitorDetailsForInstance(505)).get("data");
        assertEquals("N/A", noHost.get("host"));
        assertEquals("8080", noHost.get("port"));
        JSONObject noTime = (JSONObject) ((JSONObject) APMInsightServerUtil.fetchMonitorDetailsForInstance(506)).get("data");
        assertEquals("N/A", noTime.get("monitorCreationTime"));
        assertEquals("8081", noTime.get("port"));
    }

    /**
     * Builds a minimal request from dynamic proxies. The session reads and writes the given map,
     * getParameter("method") answers viewAPMInsightHome, and every other call returns null.
     * Passing the same map again stands for the same session seen on a later request.
     */
    private static HttpServletRequest viewRequest(Map<String, Object> attributes)
    {
        HttpSession session = (HttpSession) Proxy.newProxyInstance(APMInsightTest.class.getClassLoader(), new Class[] {HttpSession.class}, (p, m, a) -> {
            if ("setAttribute".equals(m.getName()))
            {
                return attributes.put((String) a[0], a[1]);
            }
            return "getAttribute".equals(m.getName()) ? attributes.get(a[0]) : null;
        });
        return (HttpServletRequest) Proxy.newProxyInstance(APMInsightTest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
            (p, m, a) -> "getSession".equals(m.getName()) ? session : "getParameter".equals(m.getName()) && "method".equals(a[0]) ? "viewAPMInsightHome" : null);
    }

    @Test
    void everyOpenSessionPicksUpANewDefaultView() throws Exception
    {
        // Two maps act as two separate open sessions.
        Map<String, Object> first = new HashMap<String, Object>();
        Map<String, Object> second = new HashMap<String, Object>();
        DBUtil.insertOrUpdateGlobalConfigValue("APMINSIGHTVIEW", "instances");
        APMInsightServerUtil.setSessionValues(viewRequest(first));
        APMInsightServerUtil.setSessionValues(viewRequest(second));

        // Both sessions already hold "instances" when the stored view changes. The updated-status
        // flag is what makes setSessionValues refresh selectedView, and both sessions must pick up
        // "applications", so the first session must not use up the flag alone.
        DBUtil.insertOrUpdateGlobalConfigValue("APMINSIGHTVIEW", "applications");
        APMInsightServerUtil.setAPMInsightViewUpdatedStatus(true);
        APMInsightServerUtil.setSessionValues(viewRequest(first));
        APMInsightServerUtil.setSessionValues(viewRequest(second));
        assertEquals("applications", first.get("selectedView"));
        assertEquals("applications", second.get("selectedView"));
    }

    @Test
    void retentionDropsOldPartitionsOldTracesAndInactiveTransactionsOverTheLimit() throws Exception
    {
        // One partition is 40 days old and one is current. With raw retention of 30 days only the
        // old one falls outside the window, because 40 > 30.
        long now = System.currentTimeMillis();
        String old = DefaultPartitionHandler.createPartition(APMDataTableType.WT_APDEX_DATA, 501, now - 40 * DAY);
        String current = DefaultPartitionHandler.createPartition(APMDataTableType.WT_APDEX_DATA, 501, now);
        // Transactions 1 and 2 have rows in the current partition and transaction 3 has none. With
        // am.apminsight.txn.limit at 2, the inactive transaction 3 is the one removed, which
        // leaves "1,2".
        AMConnectionPool.executeUpdateStmt("insert into apm_transactions (ID, APPLICATIONID, NAME) values (1,501,'/cart'),(2,501,'/pay'),(3,501,'/old')");
        AMConnectionPool.executeUpdateStmt("insert into " + current + " (INSTANCEID, TXNID, COLLECTIONTIME, RESPONSETIME) values (502,1," + now + ",20),(503,2," + now + ",30)");
        DBUtil.insertOrUpdateGlobalConfigValue("am.apminsight.rawdata.retentionperiod", "30");
        DBUtil.insertOrUpdateGlobalConfigValue("am.apminsight.txn.limit", "2");

        // Trace folders sit under traces/<instance id>/yyyy-MM-dd below apminsight.tracesdir. The
        // assertions expect the 12-day-old folder to go and today's to stay.
        File traces = Files.createTempDirectory("traces").toFile();
        System.setProperty("apminsight.tracesdir", traces.getPath());
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        File oldTrace = new File(traces, "traces/502/" + fmt.format(new Date(now - 12 * DAY)));
        File newTrace = new File(traces, "traces/502/" + fmt.format(new Date(now)));
        oldTrace.mkdirs();
        newTrace.mkdirs();

        DataManagementPolicy policy = new DataManagementPolicy();
        policy.setRetentionFor(DataType.RAW, 30 * DAY);
        APMInsightDataManager manager = new APMInsightDataManager(policy);
        // A view that depends on the old table makes PostgreSQL refuse the plain drop. The first
        // dropDataTables must therefore keep the apm_partition_info entry, and only the call made
        // after the view is removed drops the table.
        AMConnectionPool.executeUpdateStmt("create view old_rows as select * from " + old);
        manager.dropDataTables();
        assertEquals("1", DBUtil.getSingleDataFromDB("select count(*) from apm_partition_info where TABLENAME='" + old + "'"), "a table that could not be dropped keeps its partition entry");
        AMConnectionPool.executeUpdateStmt("drop view old_rows");
        manager.dropDataTables();
        manager.dropTraces();

        assertFalse(DBUtil.isTableExists(old));
        assertTrue(DBUtil.isTableExists(current));
        // After the drop, getTables lists only the current partition for application 501.
        assertEquals(List.of(current), List.of(DefaultPartitionHandler.getTables(APMDataTableType.WT_APDEX_DATA, DataType.RAW, 501)));
        // string_agg with an ORDER BY returns the surviving ids in a single comparable string.
        assertEquals("1,2", DBUtil.getSingleDataFromDB("select string_agg(cast(ID as varchar), ',' order by ID) from apm_transactions"));
        assertFalse(oldTrace.exists());
        assertTrue(newTrace.exists());
    }
}
