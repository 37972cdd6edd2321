package com.adventnet.appmanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.db.TestDatabase;

import standins.ManagedServerStandIn;

class MASSyncUtilTest
{
    @Test
    void queuedCallsReachEveryManagedServerAndStayUntilTaken() throws Exception
    {
        TestDatabase.create("massync");
        ManagedServerStandIn first = new ManagedServerStandIn(0, 1, "key-one");
        ManagedServerStandIn second = new ManagedServerStandIn(0, 2, "key-two");
        try
        {
            System.setProperty("am.endpoint.mas1.example", "http://127.0.0.1:" + first.getPort());
            System.setProperty("am.endpoint.mas2.example", "http://127.0.0.1:" + second.getPort());
            AMConnectionPool.executeUpdateStmt("insert into AM_MAS_SERVER (ID, DISPLAYNAME, HOST, SSLPORT, APIKEY) values "
                + "(1, 'mas1', 'mas1.example', 8443, 'key-one'), (2, 'mas2', 'mas2.example', 8443, 'stale-key')");
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("accLockOutCount", "3");
            // The "all" target queues one task for every server.
            MASSyncUtil.addTasktoSync(params, "/AppManager/xml/globalconfig/update", "all", "POST", 9, 2);
            MASSyncUtil.addTasktoSync(params, "/AppManager/xml/globalconfig/update", "1", "POST", 9, 2);

            // the second server refuses the stale key: the call for all servers stays queued
            assertEquals(1, MASSyncUtil.sendTasks());
            // Server 1 received both queued calls, each carrying the parameters and the request
            // path.
            assertEquals(2, first.calls.size());
            assertEquals("3", first.calls.get(0).getProperty("accLockOutCount"));
            assertEquals("/AppManager/xml/globalconfig/update", first.calls.get(0).getProperty("path"));
            // Server 2 refused the stale key, so the all-servers task stays queued.
            assertEquals(1, DBQueryUtil.getCountValue("select count(*) from AM_MAS_SYNCTASKS where SERVERID='all'"));

            AMConnectionPool.executeUpdateStmt("update AM_MAS_SERVER set APIKEY='key-two' where ID=2");
            assertEquals(1, MASSyncUtil.sendTasks());
            // With the matching key, server 2 receives the pending call and the queue is empty.
            assertEquals(1, second.calls.size());
            assertEquals(0, DBQueryUtil.getCountValue("select count(*) from AM_MAS_SYNCTASKS"));
        }
        finally
        {
            first.stop();
            second.stop();
        }
    }
}
