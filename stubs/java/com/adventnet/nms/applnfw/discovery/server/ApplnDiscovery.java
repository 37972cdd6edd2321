// Stand-in for the WebNMS application framework's discovery: holds the ports each service type is discovered on.
package com.adventnet.nms.applnfw.discovery.server;

import java.util.Hashtable;

public class ApplnDiscovery
{
    private static Hashtable discoveryTable = new Hashtable();

    /** resource type -> "port1,port2" */
    public static void setDiscoveryTable(Hashtable table)
    {
        discoveryTable = table;
    }
}
