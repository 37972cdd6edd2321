/*
 * Runs Initializer.init once against a seeded database and checks what it sets up, then checks the
 * licence answers of the edition under test. start seeds application 601 with one JAVA instance
 * 602, the Availability and Health attributes, and an apdex partition holding two collection rows
 * a minute apart. All of this is in place before init, so init sees it. The tests then read the
 * cache, TemplateAPI.configMap, the default JAVA profile and FaultUtil.availVsHealthIds.
 */
package com.calvodex.apminsight.apm.initializer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.TestDatabase;
import com.adventnet.appmanager.fault.FaultUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.apminsight.apm.InsightCacheForAPM;
import com.calvodex.apminsight.apm.util.APMInsightAgentConfigProfileUtil;
import com.calvodex.apminsight.apm.util.ApmInsightLicenseUtil;
import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.framework.db.TemplateAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;

class InitializerTest
{
    /**
     * This is the collection time of the newer apdex row. init is expected to cache it as both the
     * application's and the instance's communication time.
     */
    private static long lastPoll;

    @BeforeAll
    static void start() throws Exception
    {
        TestDatabase.create("apminit");
        NmsUtil.AIM_ROOT = System.getProperty("user.dir") + java.io.File.separator;
        AMConnectionPool.executeUpdateStmt("insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE, DISPLAYNAME) values "
                + "(601,'crm','APM-Insight-Application','CRM'),(602,'crm-1','APM-Insight-Instance','crm-1')");
        AMConnectionPool.executeUpdateStmt("insert into apm_instances (RESOURCEID, APPLICATIONID, TYPE, HOST) values (602,601,'JAVA','localhost')");
        AMConnectionPool.executeUpdateStmt("insert into AM_ATTRIBUTES (ATTRIBUTEID, RESOURCETYPE, ATTRIBUTE) values (9001,'APM-Insight-Application','Availability'),(9002,'APM-Insight-Application','Health')");
        lastPoll = System.currentTimeMillis() - 60000;
        String table = DefaultPartitionHandler.createPartition(APMDataTableType.INS_APDEX_DATA, 601, lastPoll);
        // The rows are one minute apart, at lastPoll - 60000 and at lastPoll. Only lastPoll is
        // expected in the cache, so the latest collection time wins.
        AMConnectionPool.executeUpdateStmt("insert into " + table + " (INSTANCEID, COLLECTIONTIME) values (602," + (lastPoll - 60000) + "),(602," + lastPoll + ")");
        Initializer.init();
    }

    @Test
    void startRegistersTheCacheQueriesProfilesFaultIdsAndCommunicationTimes()
    {
        assertTrue(APMInsightCacheAPI.getCache() instanceof InsightCacheForAPM);
        assertTrue(TemplateAPI.configMap.containsKey("get.old.partitions"));
        assertTrue(TemplateAPI.configMap.containsKey("get.agentDetails.allbyins_id"));
        // A default profile is only expected for agent types in use; JAVA is in use here through
        // instance 602.
        assertNotNull(APMInsightAgentConfigProfileUtil.getDefaultAPMAgentConfigurationProfile("JAVA"), "the JAVA agent in use gets its default profile");
        // The Health attribute 9002 is mapped from Availability 9001 of the same resource type,
        // keyed and valued as strings.
        assertEquals("9002", FaultUtil.availVsHealthIds.get("9001"));
        assertEquals(String.valueOf(lastPoll), APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("AGENT_COMMUNICATION_TIME", 601)));
        assertEquals(String.valueOf(lastPoll), APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("AGENT_LAST_COMMUNICATION_TIME", 602)));
    }

    @Test
    void theFreeEditionRefusesAgentsAndListsTheirApplicationsAsUnlicensed()
    {
        ApmInsightLicenseUtil licence = ApmInsightLicenseUtil.getInstance();
        for (String type : new String[] { "JAVA", "DOTNET_CORE", "PHP_WINDOWS", "NODEJS" })
        {
            // Every listed agent type is refused, and the type is passed as the assertion message
            // to show which one failed.
            assertNotEquals(ResponseCode.LICENSE_OK, licence.isLicenseOKToAddNewInstance(type), type);
        }
        assertFalse(licence.isLicenseOK());
        assertFalse(licence.checkAPMInsightApporInsLicense(602L));
        // The seeded application appears once in the unsupported list, with its resource name crm
        // at index 1 of the row.
        ArrayList<Object[]> unsupported = licence.getUnsupportedApplications("APM-Insight-Application");
        assertEquals(1, unsupported.size());
        assertEquals("crm", unsupported.get(0)[1]);
        // Application 601, whose only seeded instance is 602, expands to two ids.
        assertEquals(2, licence.getAppInstanceResourceIds(new String[] { "601" }).length);
    }
}
