/*
 * Checks DelegatedUserRoleUtil's rules for who owns and who may see configs and monitors. One
 * database is built once for the class, so rows written by one test stay for the other. The first
 * test records config ownership rows, then checks viewing, ownership per type, moving ownership
 * and deleting it. The second reads a user's monitors through the monitor groups they own.
 */
package com.calvodex.appmanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.TestDatabase;
import com.adventnet.appmanager.util.DBUtil;

class DelegatedUserRoleUtilTest
{
    @BeforeAll
    static void data() throws Exception
    {
        // @BeforeAll runs once for the class, so every test shares this data.
        TestDatabase.create("delegated");
        // 1 admin, 2 and 3 delegated admins in one user group, 4 a delegated admin alone
        AMConnectionPool.executeUpdateStmt("insert into AM_UserPasswordTable (USERID, USERNAME, RESTRICTEDADMIN) values (1,'admin',1),(2,'dora',0),(3,'dan',0),(4,'lone',0)");
        AMConnectionPool.executeUpdateStmt("insert into AM_UserGroupTable values ('admin','ADMIN'),('dora','ADMIN'),('dan','ADMIN'),('lone','ADMIN')");
        // Group 7 has owners 2 and 3, which links dora to dan's configs.
        AMConnectionPool.executeUpdateStmt("insert into AM_USERGROUP_OWNERS values (7,2),(7,3)");
        // monitor group 100 owned by dora holds monitors 101 and 102
        AMConnectionPool.executeUpdateStmt("insert into AM_ManagedObject (RESOURCEID, RESOURCENAME, TYPE) values (100,'mg','HAI'),(101,'web','servers'),(102,'db','MYSQL-DB-server')");
        AMConnectionPool.executeUpdateStmt("insert into AM_HOLISTICAPPLICATION values (100)");
        AMConnectionPool.executeUpdateStmt("insert into AM_HOLISTICAPPLICATION_OWNERS values (100,2)");
        AMConnectionPool.executeUpdateStmt("insert into AM_PARENTCHILDMAPPER (PARENTID, CHILDID) values (100,101),(100,102)");
    }

    /**
     * Sorts in place and returns the same vector, because the tests compare contents, not the
     * utility's order.
     */
    private static Vector<String> sorted(Vector<String> v)
    {
        Collections.sort(v);
        return v;
    }

    @Test
    void delegatedAdminsSeeTheirOwnGroupsAndAdminsConfigs()
    {
        // Each call gives the config id, the owner's user id, -1 and the type; configs 11 to 14 go
        // to users 1, 3, 4 and 2.
        DelegatedUserRoleUtil.addEntryToConfigUserTable(11, 1, -1, DelegatedUserRoleUtil.ACTIONS_CONFIG);
        DelegatedUserRoleUtil.addEntryToConfigUserTable(12, 3, -1, DelegatedUserRoleUtil.ACTIONS_CONFIG);
        DelegatedUserRoleUtil.addEntryToConfigUserTable(13, 4, -1, DelegatedUserRoleUtil.ACTIONS_CONFIG);
        DelegatedUserRoleUtil.addEntryToConfigUserTable(14, 2, -1, DelegatedUserRoleUtil.THRESHOLD_CONFIG);
        // each row takes the next relationship id of the normal server's block
        assertEquals("50000001,50000002,50000003,50000004", DBUtil.getSingleDataFromDB("select string_agg(RELATIONSHIPID::text, ',' order by CONFIGID) from AM_CONFIGTOUSER_MAPPING"));

        assertTrue(DelegatedUserRoleUtil.isDelegatedAdmin("2"));
        assertFalse(DelegatedUserRoleUtil.isDelegatedAdmin("1"));
        // dora sees the admin's action and her group mate's, not lone's
        assertEquals(Arrays.asList("11", "12"), sorted(DelegatedUserRoleUtil.getConfigIDsWithViewPerm(2, DelegatedUserRoleUtil.ACTIONS_CONFIG)));
        // Ownership is kept per type, so for THRESHOLD_CONFIG dora gets only her config 14.
        assertEquals(Arrays.asList("14"), DelegatedUserRoleUtil.getConfigIDsOwnedByUser(2, DelegatedUserRoleUtil.THRESHOLD_CONFIG));
        // the admin owns every config of the type
        assertEquals(Arrays.asList("11", "12", "13"), sorted(DelegatedUserRoleUtil.getConfigIDsOwnedByUser(1, DelegatedUserRoleUtil.ACTIONS_CONFIG)));
        // Config 13 was added for user 4 above, so it counts as owned by that delegated user.
        assertTrue(DelegatedUserRoleUtil.isOwnedByDelegatedUser(13, 4, DelegatedUserRoleUtil.ACTIONS_CONFIG));

        // Moves config 12 from dan to user 4; here the user comes first, then -1, then the config
        // id, unlike the add.
        DelegatedUserRoleUtil.updateEntryToConfigUserTable(4, -1, 12, DelegatedUserRoleUtil.ACTIONS_CONFIG);
        assertEquals(Arrays.asList("12", "13"), sorted(DelegatedUserRoleUtil.getConfigIDsOwnedByUser(4, DelegatedUserRoleUtil.ACTIONS_CONFIG)));
        // Deleting 13 of ACTIONS_CONFIG leaves 12 as the only config of user 4.
        DelegatedUserRoleUtil.deleteEntryFromConfigUserTable(13, DelegatedUserRoleUtil.ACTIONS_CONFIG);
        assertEquals(Arrays.asList("12"), DelegatedUserRoleUtil.getConfigIDsOwnedByUser(4, DelegatedUserRoleUtil.ACTIONS_CONFIG));
    }

    @Test
    void aUsersMonitorsComeFromTheGroupsHeOwns()
    {
        // The owned group 100 is listed itself, along with its children 101 and 102.
        assertEquals(Arrays.asList("100", "101", "102"), sorted(DelegatedUserRoleUtil.getMonitorsForUser("2")));
        // dan shares a user group with dora but owns no monitor group, so his list is empty; user
        // 0 has no rows and gives an empty list too.
        assertTrue(DelegatedUserRoleUtil.getMonitorsForUser("3").isEmpty());
        assertTrue(DelegatedUserRoleUtil.getMonitorsForUser("0").isEmpty());
    }
}
