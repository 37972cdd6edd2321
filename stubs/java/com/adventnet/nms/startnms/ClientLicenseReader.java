// Stand-in for the WebNMS platform's client licence check. The licence reader answers "no licence" (free edition),
// which allows one client in all; each front end reports how many clients it has, and a further client is refused
// once the total reaches that count.
package com.adventnet.nms.startnms;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.tools.prevalent.Wield;

public class ClientLicenseReader
{
    public static final String OKAY = "OKAY";//No I18N
    public static final String LIMIT_REACHED = "Client licence limit reached";//No I18N
    private static final int FREE_EDITION_CLIENTS = 1;
    private static final ClientLicenseReader INSTANCE = new ClientLicenseReader();

    private final Map<MainSocketSessionBE, Integer> counts = new ConcurrentHashMap<MainSocketSessionBE, Integer>();

    public static ClientLicenseReader getSingletonInstance()
    {
        return INSTANCE;
    }

    private int getAllowedClients()
    {
        return "F".equals(Wield.getInstance().getUserType()) ? FREE_EDITION_CLIENTS : 0;//No I18N
    }

    /** OKAY when one more client keeps the total within the licence, else the refusal text. */
    public synchronized String checkClientConnection(MainSocketSessionBE mssbe)
    {
        int total = 0;
        for (int c : counts.values())
        {
            total += c;
        }
        return total < getAllowedClients() ? OKAY : LIMIT_REACHED;
    }

    public void updateFEClientCount(MainSocketSessionBE mssbe, String count)
    {
        try
        {
            counts.put(mssbe, Math.max(0, Integer.parseInt(count)));
        }
        catch (NumberFormatException e)
        {
            counts.remove(mssbe);
        }
    }

    public void decrementClientCount(MainSocketSessionBE mssbe)
    {
        counts.computeIfPresent(mssbe, (k, c) -> Math.max(0, c - 1));
    }

    public void removeFESessionFromHash(MainSocketSessionBE mssbe)
    {
        counts.remove(mssbe);
    }
}
