/*
 * Drives the anomaly API singleton against a test database and a temporary folder for model files.
 * Setup registers a numeric attribute 701 whose history lives in a test table, and a status
 * attribute 702. Tests add a univariate model for a resource and attribute pair, then feed values
 * through applyThreshold, which is expected to return 1 for an anomaly and 5 for a normal value.
 * They check the alerts raised and cleared, and delete models singly or per resource. Other tests
 * cover refusals for short history, duplicates and unsupported attributes, model id allocation,
 * and loading stored models into the cache.
 */
package com.calvodex.apm.anomaly;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.TestDatabase;
import com.adventnet.appmanager.util.DBUtil;

class AnomalyAPIImplTest
{
    private static AnomalyAPIImpl api;
    private static File mlFolder;

    @BeforeAll
    static void setUp() throws Exception
    {
        TestDatabase.create("anomaly");
        mlFolder = Files.createTempDirectory("mldata").toFile();
        // Points the ML data folder at the temp directory, where the model output folders checked
        // below are expected.
        ZLabsAnomalyConstants.ML_DATA_FOLDER = mlFolder.getPath();
        api = AnomalyAPIImpl.getInstance();
        AMConnectionPool.executeUpdateStmt("insert into AM_SERVERCONFIG (NAME, VALUE) values ('am.confdata.cleanupinterval','30'),('am.rawdata.cleanuptime','1')");
        AMConnectionPool.executeUpdateStmt("create table Test_CpuData (RESID BIGINT, ATTID BIGINT, VAL BIGINT, COLLECTIONTIME BIGINT)");
        // Attribute 701 is TYPE 0 and mapped through AM_ATTRIBUTES_EXT to the test table's
        // columns. Attribute 702 is TYPE 1 with no mapping and is refused when a model is added.
        AMConnectionPool.executeUpdateStmt("insert into AM_ATTRIBUTES (ATTRIBUTEID, RESOURCETYPE, ATTRIBUTE, TYPE, DISPLAYNAME, UNITS) values (701,'Linux','CPUUtil',0,'CPU Utilization','%'),(702,'Linux','Status',1,'Status','')");
        AMConnectionPool.executeUpdateStmt("insert into AM_ATTRIBUTES_EXT (ATTRIBUTEID, DATATABLE, RESID_COL, VALUE_COL, COLTIME_COL, ATTID_COL) values (701,'Test_CpuData','RESID','VAL','COLLECTIONTIME','ATTID')");
    }

    /** 60 polls of 40..44 with one spike of 400 at poll 30, for one resource. */
    private static List<Long> insertSeries(long resourceId, int count) throws Exception
    {
        List<Long> series = new ArrayList<Long>();
        long now = System.currentTimeMillis();
        for (int i = 0; i < count; i++)
        {
            // Normal values add (i*7)%5 to 40: i=0 gives 40, i=1 gives 42, i=2 gives 44, i=3 gives
            // 41 and i=4 gives 43. Every value but the spike therefore stays between 40 and 44.
            long v = i == 30 ? 400 : 40 + (i * 7) % 5;
            series.add(v);
            // Timestamps step back 5 minutes per poll from now, oldest first. With 60 polls, poll
            // 0 is 300 minutes ago and poll 59 is 5 minutes ago.
            AMConnectionPool.executeUpdateStmt("insert into Test_CpuData values (" + resourceId + ",701," + v + "," + (now - (count - i) * 300000L) + ")");
        }
        return series;
    }

    private static HashMap<String, Object> info()
    {
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("MONITORNAME", "web1");
        info.put("MONITORTYPE", "Linux");
        info.put("DATACOLLECTIONTIME", System.currentTimeMillis());
        return info;
    }

    private static String alert(String entity)
    {
        // Reads SEVERITY/PREVIOUSSEVERITY for the alert whose entity is the resource id and the
        // attribute id joined by an underscore.
        return DBUtil.getSingleDataFromDB("select SEVERITY||'/'||PREVIOUSSEVERITY from Alert where ENTITY='" + entity + "'");
    }

    @Test
    void trainsFlagsTheSpikeRaisesAndClearsTheAlarmAndDeletes() throws Exception
    {
        List<Long> series = insertSeries(10001, 60);
        // Adding only records the model: it reads as untrained until values are applied.
        api.addAnomalyDetailsForUnivariate(10001L, 701L, "-1");
        assertFalse(api.isModelTrainedForResource(10001L, 701L));

        List<Integer> flagged = new ArrayList<Integer>();
        // Replays the stored series as live values. Only the spike at index 30 may return 1.
        for (int i = 0; i < series.size(); i++)
        {
            if (api.applyThreshold(10001L, 701L, series.get(i), info()) == 1)
            {
                flagged.add(i);
            }
        }
        assertEquals(List.of(30), flagged);
        // After training, the model id names an output folder under the ML folder.
        String modelId = api.getAnomalyDetails(10001L, 701L).getModelId();
        assertTrue(new File(mlFolder, "output/" + modelId).isDirectory());

        // A second high value gives alert 1 with previous severity 5. A normal 42 returns 5 and
        // turns the alert to 5/1, and 0 is flagged as well.
        assertEquals(1, api.applyThreshold(10001L, 701L, 390L, info()));
        assertEquals("1/5", alert("10001_701"));
        assertEquals(5, api.applyThreshold(10001L, 701L, 42L, info()));
        assertEquals("5/1", alert("10001_701"));
        assertEquals(1, api.applyThreshold(10001L, 701L, 0L, info()), "far below the normal band is a lower anomaly");

        // Deleting removes the mapper row, the model folder and the cached model.
        api.deleteAnomaly(10001L, 701L);
        assertEquals("0", DBUtil.getSingleDataFromDB("select count(*) from AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER where RESOURCEID=10001"));
        assertFalse(new File(mlFolder, "output/" + modelId).exists());
        assertFalse(api.isModelExistForResource(10001L, 701L, true));
    }

    @Test
    void refusesTooLittleHistoryUnsupportedAttributesAndDuplicates() throws Exception
    {
        // Only 7 polls, too few to train, which the first apply reports.
        insertSeries(10002, 7);
        api.addAnomalyDetailsForUnivariate(10002L, 701L, "-1");
        AnomalyRuntimeException e = assertThrows(AnomalyRuntimeException.class, () -> api.applyThreshold(10002L, 701L, 41L, info()));
        assertEquals(AnomalyErrorCode.ANOMALY_DATA_INSUFFICIENT_TO_TRAINDATA, e.getErrorCode());

        // Adding the same pair again fails, and attribute 702 is refused at add time. An attribute
        // id with no model returns -1 instead of throwing.
        e = assertThrows(AnomalyRuntimeException.class, () -> api.addAnomalyDetailsForUnivariate(10002L, 701L, "-1"));
        assertEquals(AnomalyErrorCode.MODEL_ALREADY_EXISTS, e.getErrorCode());
        e = assertThrows(AnomalyRuntimeException.class, () -> api.addAnomalyDetailsForUnivariate(10002L, 702L, "-1"));
        assertEquals(AnomalyErrorCode.ANOMALY_INVALID_ATTRIBUTE, e.getErrorCode());
        assertEquals(-1, api.applyThreshold(10002L, 999L, 41L, info()), "an unknown attribute is not applied");

        // Custom attribute 704, backed by a TYPE 5 data attribute, is accepted at add time but
        // refused as invalid when applied.
        AMConnectionPool.executeUpdateStmt("insert into AM_ATTRIBUTES (ATTRIBUTEID, RESOURCETYPE, ATTRIBUTE, TYPE, DISPLAYNAME, UNITS) values (704,'CAM','Queue',0,'Queue','')");
        AMConnectionPool.executeUpdateStmt("insert into AM_ATTRIBUTES_EXT (ATTRIBUTEID, DATATABLE, RESID_COL, VALUE_COL, COLTIME_COL) values (704,'AM_CAM_DC_ATTRIBUTES','RESOURCEID','VALUE','COLLECTIONTIME')");
        // Three statements in one call create the group, the data attribute and the resource
        // mapping.
        AMConnectionPool.executeUpdateStmt("insert into AM_CAM_DC_GROUPS (GROUPID, GROUPNAME, RESOURCEID) values (1,'g',10002); insert into AM_CAM_DC_ATTRIBUTES (ATTRIBUTEID, GROUPID, TYPE) values (704,1,5); insert into AM_CAM_DC_RESOURCE_ATTRIBUTES_MAPPER (RESOURCEID, ATTRIBUTEID) values (10002,704)");
        api.addAnomalyDetailsForUnivariate(10002L, 704L, "-1");
        e = assertThrows(AnomalyRuntimeException.class, () -> api.applyThreshold(10002L, 704L, 41L, info()));
        assertEquals(AnomalyErrorCode.ANOMALY_INVALID_ATTRIBUTE, e.getErrorCode(), "a custom attribute of a kind without a data table");
    }

    @Test
    void customAttributeWithoutMappingRowHasInsufficientData() throws Exception
    {
        // Attribute 706 has no group, data attribute or resource mapping rows. Applying therefore
        // reports insufficient data rather than an invalid attribute.
        AMConnectionPool.executeUpdateStmt("insert into AM_ATTRIBUTES (ATTRIBUTEID, RESOURCETYPE, ATTRIBUTE, TYPE, DISPLAYNAME, UNITS) values (706,'CAM','Jobs',0,'Jobs','')");
        AMConnectionPool.executeUpdateStmt("insert into AM_ATTRIBUTES_EXT (ATTRIBUTEID, DATATABLE, RESID_COL, VALUE_COL, COLTIME_COL) values (706,'AM_CAM_DC_ATTRIBUTES','RESOURCEID','VALUE','COLLECTIONTIME')");
        api.addAnomalyDetailsForUnivariate(10006L, 706L, "-1");
        AnomalyRuntimeException e = assertThrows(AnomalyRuntimeException.class, () -> api.applyThreshold(10006L, 706L, 41L, info()));
        assertEquals(AnomalyErrorCode.ANOMALY_DATA_INSUFFICIENT_TO_TRAINDATA, e.getErrorCode());
    }

    @Test
    void eachAttributeGetsAModelIdOfTheServersBlock() throws Exception
    {
        // Empties the mapper so that only the two rows added here are compared.
        AMConnectionPool.executeUpdateStmt("delete from AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER");
        AMConnectionPool.executeUpdateStmt("insert into AM_ATTRIBUTES (ATTRIBUTEID, RESOURCETYPE, ATTRIBUTE, TYPE, DISPLAYNAME, UNITS) values (705,'Linux','MemUtil',0,'Memory Utilization','%')");
        AMConnectionPool.executeUpdateStmt("insert into AM_ATTRIBUTES_EXT (ATTRIBUTEID, DATATABLE, RESID_COL, VALUE_COL, COLTIME_COL, ATTID_COL) values (705,'Test_CpuData','RESID','VAL','COLLECTIONTIME','ATTID')");
        api.addAnomalyDetailsForUnivariate(10005L, 701L, "-1");
        api.addAnomalyDetailsForUnivariate(10005L, 705L, "-1");
        // Ids are given in order starting at 10000000, one per attribute.
        assertEquals("10000000/701,10000001/705", DBUtil.getSingleDataFromDB("select string_agg(ID||'/'||ATTRIBUTEID, ',' order by ID) from AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER"));
    }

    @Test
    void startCachesStoredModelsAndMonitorDeletionRemovesThemAll() throws Exception
    {
        // Rows are inserted directly, bypassing the API. Attribute 703 is not in AM_ATTRIBUTES, so
        // its presence after cacheAnomalyData shows that the cache is filled from the mapper
        // table.
        AMConnectionPool.executeUpdateStmt("insert into AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER (ID, RESOURCEID, ATTRIBUTEID, MODELKEY, TYPE) values (900,10003,701,'m-a',0),(901,10003,703,'m-b',0),(902,10004,701,'m-c',0)");
        api.cacheAnomalyData();
        assertTrue(api.isModelExistForResource(10003L, 703L, false));

        // Deleting by resource alone removes both rows of resource 10003 and their cached models,
        // leaving 10004 untouched.
        api.deleteAnomaly(10003L);
        assertEquals("1", DBUtil.getSingleDataFromDB("select count(*) from AM_ANOMALY_RESOURCEATTRIBUTE_MAPPER where ID between 900 and 902"));
        assertFalse(api.isModelExistForResource(10003L, 701L, false));
        assertFalse(api.isModelExistForResource(10003L, 703L, false));
        assertTrue(api.isModelExistForResource(10004L, 701L, false));
    }
}
