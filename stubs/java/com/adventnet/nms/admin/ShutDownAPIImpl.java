// Stand-in for the WebNMS platform's ShutDownAPIImpl: stops the server's processes and the platform.
package com.adventnet.nms.admin;

import com.adventnet.nms.startnms.NmsMainBE;

public class ShutDownAPIImpl
{
    private static final ShutDownAPIImpl instance = new ShutDownAPIImpl();

    public static ShutDownAPIImpl getInstance()
    {
        return instance;
    }

    /** Calls each process's shutDown(), stops the schedulers, then ends the platform when it runs as a program. */
    public void shutDownNMSServer(boolean exit)
    {
        NmsMainBE.stop();
        if (exit && NmsMainBE.isStandalone())
        {
            System.exit(0);
        }
    }
}
