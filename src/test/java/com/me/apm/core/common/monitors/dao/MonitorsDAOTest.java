/*
 * Builds a small monitors database once and checks that MonitorsDAO and MonitorTypesDAO read it
 * back and wrap database failures. data() runs before any test and inserts three resource types,
 * three managed objects and one parent-child link. listsMonitorsWithTheirTypes and
 * listsMonitorTypes then query those rows through fresh DAO instances.
 * databaseFailureGivesTheCodesError points the connection pool at a database that does not exist,
 * then restores the URL so later connections reach the seeded data again.
 */
package com.me.apm.core.common.monitors.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.TestDatabase;
import com.me.apm.core.common.monitors.MonitorException;
import com.me.apm.core.common.monitors.model.Monitor;
import com.me.apm.core.common.monitors.model.MonitorType;
import com.me.apm.core.common.monitors.response.MonitorErrorCode;

class MonitorsDAOTest
{
    @BeforeAll
    static void data() throws Exception
    {
        TestDatabase.create("monitors");
        AMConnectionPool.executeUpdateStmt("insert into AM_ManagedResourceType (RESOURCETYPEID, RESOURCETYPE, RESOURCEGROUP, DISPLAYNAME) values "
            + "(1, 'servers', 'SYS', 'Linux'), (2, 'Network', 'NWD', 'Network'), (3, 'MYSQL-DB-server', 'DBS', 'MySQL')");
        AMConnectionPool.executeUpdateStmt("insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE, DISPLAYNAME, DCSTARTED) values "
            + "(10, 'web1', 'servers', 'Web one', 1), (11, 'net', 'Network', 'LAN', 0), (12, 'db1', 'MYSQL-DB-server', 'Orders DB', 2)");
        // Makes object 10 the parent of object 12; getParentFromAMManagedObject(12L) below depends
        // on this single row.
        AMConnectionPool.executeUpdateStmt("insert into AM_PARENTCHILDMAPPER (PARENTID, CHILDID) values (10, 12)");
    }

    @Test
    void listsMonitorsWithTheirTypes()
    {
        List<Monitor> monitors = new MonitorsDAO().getAllMonitorsBasicDetails();
        // Three objects are inserted but the query is expected to return two of them, and the
        // MySQL object 12 must be one of the two.
        assertEquals(2, monitors.size());
        Monitor db = monitors.stream().filter(m -> m.getResourceId() == 12).findFirst().get();
        assertEquals("Orders DB", db.getDisplayName());
        assertEquals("MySQL", db.getMonitorType().getDisplayName());

        assertEquals(2, new MonitorsDAO().getFromAMManagedObject(Arrays.asList(10L, 12L)).size());
        assertEquals("db1", new MonitorsDAO().getFromAMManagedObject(12L).getResourceName());
        assertEquals(10L, new MonitorsDAO().getParentFromAMManagedObject(12L).getResourceId());
        // An id with no row gives null, not an exception.
        assertNull(new MonitorsDAO().getFromAMManagedObject(99L));
    }

    @Test
    void listsMonitorTypes()
    {
        List<MonitorType> types = new MonitorTypesDAO().getMonitorTypesFromResourceTypes(new HashSet<>(Arrays.asList("servers", "MYSQL-DB-server")));
        assertEquals(2, types.size());
        assertEquals("Linux", new MonitorTypesDAO().getMonitorTypesFromID(Arrays.asList(1L)).get(0).getDisplayName());
    }

    @Test
    void databaseFailureGivesTheCodesError() throws Exception
    {
        String url = System.getProperty("am.db.url");
        // Appending a suffix makes the URL name a database that does not exist; reset() drops the
        // pool's current connections so the next call opens one with the bad URL.
        System.setProperty("am.db.url", url + "_missing");
        AMConnectionPool.reset();
        try
        {
            assertThrows(MonitorException.class, () -> new MonitorsDAO().getAllMonitorsBasicDetails());
            MonitorException e = assertThrows(MonitorException.class, () -> new MonitorsDAO().getFromAMManagedObject(10L));
            assertEquals(MonitorErrorCode.MONITORS_RETREIVAL_DB_ERROR, e.getErrorCode());
            // The second failure's message is checked for text from the first call, so each
            // MonitorException must carry only the details of its own call.
            assertFalse(e.getMessage().contains("resultSet"), "an earlier failure's details are not in this one: " + e.getMessage());
            assertThrows(MonitorException.class, () -> new MonitorTypesDAO().getMonitorTypesFromID(Arrays.asList(1L)));
        }
        finally
        {
            // Restoring the URL and resetting again in finally lets later tests reconnect even
            // when an assertion above fails.
            System.setProperty("am.db.url", url);
            AMConnectionPool.reset();
        }
    }
}
