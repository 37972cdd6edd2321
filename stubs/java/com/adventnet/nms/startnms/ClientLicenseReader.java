// Stand-in for the WebNMS platform's client licence check. No licence ships, so every client is refused; the client
// counts the front ends report change nothing.
package com.adventnet.nms.startnms;

public class ClientLicenseReader
{
    public static final String LIMIT_REACHED = "Client licence limit reached";//No I18N
    private static final ClientLicenseReader INSTANCE = new ClientLicenseReader();

    public static ClientLicenseReader getSingletonInstance()
    {
        return INSTANCE;
    }

    /** The refusal text: no licence allows a client. */
    public String checkClientConnection(MainSocketSessionBE mssbe)
    {
        return LIMIT_REACHED;
    }

    public void updateFEClientCount(MainSocketSessionBE mssbe, String count)
    {
    }

    public void decrementClientCount(MainSocketSessionBE mssbe)
    {
    }

    public void removeFESessionFromHash(MainSocketSessionBE mssbe)
    {
    }
}
