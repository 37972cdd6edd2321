// Stand-in for the WebNMS platform's UpdateMaintainer: the back end's list of front-end sessions, the front ends'
// fail-over details, and the broadcast to every front end that has clients.
package com.adventnet.nms.startnms;

import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateMaintainer
{
    private static final CopyOnWriteArrayList<MainSocketSessionBE> sessions = new CopyOnWriteArrayList<MainSocketSessionBE>();
    private static final CopyOnWriteArrayList<MainSocketSessionBE> withClients = new CopyOnWriteArrayList<MainSocketSessionBE>();
    private static final Map<String, Properties> feList = new ConcurrentHashMap<String, Properties>();

    public static void registerMssbe(MainSocketSessionBE mssbe)
    {
        sessions.addIfAbsent(mssbe);
    }

    /** A single-JVM front end gets its updates directly, not through the list. */
    public static void deRegisterSingleMssbe(MainSocketSessionBE mssbe)
    {
        sessions.remove(mssbe);
    }

    public static void deRegisterMssbe(MainSocketSessionBE mssbe)
    {
        sessions.remove(mssbe);
        withClients.remove(mssbe);
    }

    public static Vector getSessions()
    {
        return new Vector(sessions);
    }

    public static void addToFEList(String key, Properties feInfo)
    {
        feList.put(key, feInfo);
    }

    public static void removeFromFEList(String key)
    {
        feList.remove(key);
    }

    public static Vector getFEList()
    {
        return new Vector(feList.values());
    }

    public static void addToListOfFEsWithClients(MainSocketSessionBE mssbe)
    {
        withClients.addIfAbsent(mssbe);
    }

    public static void removeFromListOfFEsWithClients(MainSocketSessionBE mssbe)
    {
        withClients.remove(mssbe);
    }

    /** Sends the message to every front end that has clients. */
    public static void send(String id, String uniqueID, byte[] data)
    {
        for (MainSocketSessionBE mssbe : withClients)
        {
            mssbe.send(id, uniqueID, data);
        }
    }
}
