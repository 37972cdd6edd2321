/*
 * Starts the back-end socket server on port 0 and drives it with FrontEndClient connections over
 * loopback, using the port that getLocalPort reports. Front ends announce themselves with ready,
 * send PDUs by id and unique id, and read replies, skipping PDUs with other ids. The tests check
 * echo replies, broadcast to other front ends and the client licence refusal. They also check that
 * UpdateMaintainer's session list loses a front end's session once it disconnects, whether or not
 * it sent a request.
 */
package com.adventnet.nms.startnms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.nms.protocol.NmsPDU;
import com.adventnet.nms.startclient.FrontEndClient;
import com.adventnet.nms.util.CommonUtil;
import com.adventnet.nms.util.NmsUtil;

class MainSocketSessionBETest
{
    private static MainSocketServerBE server;

    @BeforeAll
    static void start() throws Exception
    {
        // Starts the shared scheduler before the server is started.
        NmsUtil.scheduler.start();
        server = MainSocketServerBE.startServer(0);
    }

    @AfterAll
    static void stop() throws Exception
    {
        server.shutDown();
    }

    /**
     * Blocks on read until a PDU with the given id arrives, discarding any others such as
     * broadcasts. It does not return if that id never comes.
     */
    private static NmsPDU readUntil(FrontEndClient fe, String id) throws Exception
    {
        NmsPDU pdu;
        do
        {
            pdu = fe.read();
        }
        while (!pdu.id.equals(id));
        return pdu;
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 seconds), then asserts, so a condition still
     * false fails the test.
     */
    private static void waitFor(java.util.function.BooleanSupplier cond) throws Exception
    {
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++)
        {
            Thread.sleep(50);
        }
        assertTrue(cond.getAsBoolean());
    }

    @Test
    void moduleRequestIsAnsweredBroadcastReachesOtherFrontEndsAndTheClientLicenceRefuses() throws Exception
    {
        FrontEndClient fe1 = new FrontEndClient("127.0.0.1", server.getLocalPort());
        FrontEndClient fe2 = new FrontEndClient("127.0.0.1", server.getLocalPort());
        try
        {
            fe1.ready("fe1", "1", "admin");
            fe2.ready("fe2", "1", "guest");
            // The reply keeps the request's unique id 1+7 and its data.
            fe1.send("GENERIC_ID", "1+7", "hello".getBytes());
            NmsPDU reply = readUntil(fe1, "GENERIC_ID");
            assertEquals("1+7", reply.uniqueID);
            assertEquals("hello", new String(reply.data));

            // A broadcast sent by the second front end reaches the first.
            fe2.send("BROADCAST_FROM_CLIENT", "1+2", "to all".getBytes());
            assertEquals("to all", new String(readUntil(fe1, "BROADCAST_FROM_CLIENT").data));

            // The licence query is answered with LIMIT_REACHED, and the connection still serves a
            // later request.
            fe1.send("LICENSE_OKAY", "1+3", new byte[0]);
            assertEquals(ClientLicenseReader.LIMIT_REACHED, CommonUtil.deSerializeObject(readUntil(fe1, "LICENSE_OKAY").data));
            fe1.send("GENERIC_ID", "1+4", "after".getBytes());
            assertEquals("after", new String(readUntil(fe1, "GENERIC_ID").data));
        }
        finally
        {
            fe1.close();
            fe2.close();
        }
    }

    @Test
    void closedFrontEndHasItsSessionCleanedUp() throws Exception
    {
        // Diffs the session list against a copy taken before connecting, so sessions left by other
        // tests are ignored. Exactly one new session must appear and then vanish after close.
        java.util.Vector before = UpdateMaintainer.getSessions();
        FrontEndClient fe = new FrontEndClient("127.0.0.1", server.getLocalPort());
        fe.ready("fe3", "1", "admin");
        fe.send("GENERIC_ID", "1+1", "x".getBytes());
        readUntil(fe, "GENERIC_ID");
        java.util.Vector mine = UpdateMaintainer.getSessions();
        mine.removeAll(before);
        assertEquals(1, mine.size());
        fe.close();
        waitFor(() -> !UpdateMaintainer.getSessions().contains(mine.get(0)));
    }

    @Test
    void frontEndClosedBeforeAnyModuleSessionIsCleanedUp() throws Exception
    {
        // No ready or request is sent here: the session appears on connection alone and must still
        // be removed after close.
        java.util.Vector before = UpdateMaintainer.getSessions();
        FrontEndClient fe = new FrontEndClient("127.0.0.1", server.getLocalPort());
        java.util.Vector mine = new java.util.Vector();
        waitFor(() -> {
            mine.clear();
            mine.addAll(UpdateMaintainer.getSessions());
            mine.removeAll(before);
            return mine.size() == 1;
        });
        fe.close();
        waitFor(() -> !UpdateMaintainer.getSessions().contains(mine.get(0)));
    }
}
