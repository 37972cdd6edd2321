/*
 * Integration tests of ThresholdAssociationUtil against a real database. setUp builds a new
 * database and seeds the groups, monitors, attribute, thresholds, action and group 10's template
 * rows. Each test then calls applyTemplateConfiguration or one of the
 * removeThresholdsforDisAssociatedMonitor overloads and checks the mapper, alert, audit and
 * template tables. The sql helper writes fixtures and rows reads results back as comma-joined
 * strings, so every expectation is a list of such strings.
 */
package com.adventnet.appmanager.fault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.TestDatabase;
import com.adventnet.appmanager.util.DBUtil;

/**
 * Group 10 holds Linux monitors 101 and 102 (103 is outside), group 20 holds 102. Attribute 708 (CPU); thresholds 5
 * (group 10's template), 6 (the Linux type template), 8 (group 20's), 9 (a monitor's own); action 7.
 */
public class ThresholdAssociationUtilTest
{
    @BeforeEach
    void setUp() throws Exception
    {
        System.setProperty("webnms.rootdir", System.getProperty("user.dir") + "/working");// as the start sets it; AMSecurityUtil reads it once
        // TestDatabase.create adds a nanosecond time to the name, so each test gets a new database
        // and no rows carry over between tests.
        TestDatabase.create("template");
        sql("insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE, DISPLAYNAME) values (10,'g10','HAI','Web group'),(20,'g20','HAI','DB group'),"
                + "(101,'h1','Linux','host1'),(102,'h2','Linux','host2'),(103,'h3','Linux','host3')",
            "insert into AM_HOLISTICAPPLICATION (HAID) values (10),(20)",
            "insert into AM_PARENTCHILDMAPPER (PARENTID, CHILDID) values (10,101),(10,102)",
            "insert into AM_ATTRIBUTES (ATTRIBUTEID, RESOURCETYPE, ATTRIBUTE, TYPE) values (708,'Linux','CPU Utilization',0)",
            "insert into AM_THRESHOLDCONFIG (ID, NAME) values (5,'High CPU'),(6,'CPU default'),(8,'DB CPU'),(9,'Own CPU')",
            "insert into AM_ACTIONPROFILE (ID, NAME) values (7,'Mail admin')",
            "insert into AM_PredefinedThreshold values (10,708,'Linux',5)",
            "insert into AM_PredefinedAction values (10,708,'Linux',7,1)");
    }

    static void sql(String... statements) throws Exception
    {
        // The statements run in order on one pooled connection; the first one that fails throws
        // and the rest are skipped.
        try (Statement st = AMConnectionPool.getConnection().createStatement())
        {
            for (String s : statements)
            {
                st.executeUpdate(s);
            }
        }
    }

    static List<String> rows(String query)
    {
        List<String> out = new ArrayList<String>();
        for (ArrayList row : DBUtil.getRows(query))
        {
            // Each row becomes its columns joined by commas, so the query "select
            // ID,ATTRIBUTE,THRESHOLDCONFIGURATIONID" yields strings such as "101,708,5"; queries
            // compared as lists use order by so the order is fixed.
            out.add(String.join(",", row));
        }
        return out;
    }

    static void apply(boolean override, Vector<Integer> inOtherGroups) throws Exception
    {
        // Applies group 10's template for attribute 708 with action "apply", threshold 5 and
        // critical action 7; only override and the vector that collects monitors belonging to
        // other groups change between tests.
        ThresholdAssociationUtil.applyTemplateConfiguration(10, "Linux", new JSONObject().put("fromAdmin", "false").put("thresholdId", "5").put("criticalActions", "7"),
            true, false, override, "Linux", "false", "apply", 708, 0, inOtherGroups, new Vector<Integer>(), null, new Vector<Integer>(), null, 1);
    }

    /** The group's template reaches its monitors (not others) and is audited; it is removed from a monitor that leaves. */
    @Test
    void templateReachesGroupMonitorsAndLeavesWithThem() throws Exception
    {
        apply(false, new Vector<Integer>());
        assertEquals(List.of("101,708,5", "102,708,5"), rows("select ID,ATTRIBUTE,THRESHOLDCONFIGURATIONID from AM_ATTRIBUTETHRESHOLDMAPPER order by ID"));
        assertEquals(List.of("101,708,7,1", "102,708,7,1"), rows("select ID,ATTRIBUTE,ACTIONID,SEVERITY from AM_ATTRIBUTEACTIONMAPPER order by ID"));
        // The expected line is AUDITTYPE, MESSAGEKEY and PARAMS joined by commas; PARAMS is a JSON
        // array, blank arguments are "-", and both monitors appear by display name in the single
        // argument "host1, host2".
        assertEquals(List.of("216,am.audit.at.cr2,am.audit.at.cr3,am.audit.at.cr4,am.audit.at.cr5,am.audit.at.cr6,am.audit.at.cr11,"
            + "[\"Linux\",\"CPU Utilization\",\"High CPU\",\"Mail admin\",\"-\",\"-\",\"host1, host2\",\"-\",\"-\",\"Web group\"]"),
            rows("select AUDITTYPE,MESSAGEKEY,PARAMS from AM_AUDITLOG"));

        sql("insert into Alert (ENTITY, SEVERITY) values ('102_708',1),('101_708',1)");
        Vector<Integer> removed = new Vector<Integer>();
        // Taking 102 out of group 10 answers true, reports 708 in removed, and deletes only 102's
        // mapper rows and its "102_708" alert.
        assertTrue(ThresholdAssociationUtil.removeThresholdsforDisAssociatedMonitor(102, 10, removed));
        assertEquals(List.of(708), removed);
        assertEquals(List.of("101,708,5"), rows("select ID,ATTRIBUTE,THRESHOLDCONFIGURATIONID from AM_ATTRIBUTETHRESHOLDMAPPER order by ID"));
        assertEquals(List.of("101"), rows("select ID from AM_ATTRIBUTEACTIONMAPPER"));
        assertEquals(List.of("101_708"), rows("select ENTITY from Alert"));
    }

    /** A monitor's own threshold is kept unless the template overrides it, and the audit names it. */
    @Test
    void ownConfigurationKeptUnlessOverridden() throws Exception
    {
        sql("insert into AM_ATTRIBUTETHRESHOLDMAPPER values (101,708,9)");
        apply(false, new Vector<Integer>());
        // Without override, 101 keeps its own threshold 9 and only 102 receives the template's 5.
        assertEquals(List.of("101,9", "102,5"), rows("select ID,THRESHOLDCONFIGURATIONID from AM_ATTRIBUTETHRESHOLDMAPPER order by ID"));
        assertTrue(rows("select MESSAGEKEY from AM_AUDITLOG").get(0).contains("am.audit.at.cr12"));
        // A second apply with override replaces 101's own threshold with 5.
        apply(true, new Vector<Integer>());
        assertEquals(List.of("101,5", "102,5"), rows("select ID,THRESHOLDCONFIGURATIONID from AM_ATTRIBUTETHRESHOLDMAPPER order by ID"));
    }

    /** A monitor in another group that has its own template for the attribute is left to that group. */
    @Test
    void monitorInAnotherTemplatedGroupIsSkipped() throws Exception
    {
        sql("insert into AM_PARENTCHILDMAPPER (PARENTID, CHILDID) values (20,102)", "insert into AM_PredefinedThreshold values (20,708,'Linux',8)");
        Vector<Integer> inOtherGroups = new Vector<Integer>();
        apply(false, inOtherGroups);
        // 102 also belongs to group 20, which has its own template 8 for 708, so it is collected
        // here and gets no row at all, not even 8.
        assertEquals(List.of(102), inOtherGroups);
        assertEquals(List.of("101,5"), rows("select ID,THRESHOLDCONFIGURATIONID from AM_ATTRIBUTETHRESHOLDMAPPER order by ID"));
    }

    /** Deleting monitor configuration with override keeps a monitor's own threshold that the group's template uses for another attribute. */
    @Test
    void deleteMonConfigKeepsOwnThresholdSharedWithAnotherAttributesTemplate() throws Exception
    {
        sql("insert into AM_ATTRIBUTES (ATTRIBUTEID, RESOURCETYPE, ATTRIBUTE, TYPE) values (709,'Linux','Load Average',0)",
            "insert into AM_PredefinedThreshold values (10,709,'Linux',9)", "insert into AM_ATTRIBUTETHRESHOLDMAPPER values (101,708,9)");
        apply(false, new Vector<Integer>());
        ThresholdAssociationUtil.applyTemplateConfiguration(10, "Linux", new JSONObject().put("fromAdmin", "false"), true, false, true, "Linux", "false",
            "deleteMonConfig", 708, 0, new Vector<Integer>(), new Vector<Integer>(), null, new Vector<Integer>(), null, 1);
        // The override delete for 708 removes 102's template row 5 but keeps 101's own 9, because
        // group 10's template uses 9 for attribute 709; no 709 row exists because only 708 was
        // applied.
        assertEquals(List.of("101,708,9"), rows("select ID,ATTRIBUTE,THRESHOLDCONFIGURATIONID from AM_ATTRIBUTETHRESHOLDMAPPER order by ID"));
    }

    /** Deleting the group takes its template off its monitors, which fall back to the type template; the group's rows go. */
    @Test
    void groupDeletionFallsBackToTypeTemplate() throws Exception
    {
        sql("insert into AM_PredefinedThreshold values (0,708,'Linux',6)");
        apply(false, new Vector<Integer>());
        ThresholdAssociationUtil.removeThresholdsforDisAssociatedMonitor("10");
        // After group 10 is deleted, both monitors fall back to the type template 6 (ID 0).
        assertEquals(List.of("101,6", "102,6"), rows("select ID,THRESHOLDCONFIGURATIONID from AM_ATTRIBUTETHRESHOLDMAPPER order by ID"));
        assertEquals(List.of(), rows("select ID from AM_ATTRIBUTEACTIONMAPPER"));
        assertEquals(List.of(), rows("select CHILDID from AM_PARENTCHILDMAPPER where PARENTID=10"));
        // The union removes duplicates, so a single "0" shows that only the type template's rows
        // remain in the two template tables.
        assertEquals(List.of("0"), rows("select ID from AM_PredefinedThreshold union select ID from AM_PredefinedAction"));
        // Two mg4 audit entries are expected for the group deletion.
        assertEquals(2, rows("select ID from AM_AUDITLOG where MESSAGEKEY like 'am.audit.at.mg4%'").size());
    }

    /** After the group goes, the type template's threshold is applied even though another group's template marks the attribute as anomaly. */
    @Test
    void groupDeletionAppliesTypeThresholdDespiteAnotherGroupsAnomalyTemplate() throws Exception
    {
        // Group 20 has no members in this test; its template -1 marks 708 as anomaly.
        sql("insert into AM_PredefinedThreshold values (0,708,'Linux',6),(20,708,'Linux',-1)");
        apply(false, new Vector<Integer>());
        ThresholdAssociationUtil.removeThresholdsforDisAssociatedMonitor("10");
        assertEquals(List.of("101,6", "102,6"), rows("select ID,THRESHOLDCONFIGURATIONID from AM_ATTRIBUTETHRESHOLDMAPPER order by ID"));
        // The fallback writes threshold 6 and adds no anomaly mapping for the monitors.
        assertEquals(List.of(), rows("select RESOURCEID from AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER"));
    }
}
