// Stand-in for the WebNMS platform's topology store (com.adventnet.nms.store.relational.CommonTopoToRelational):
// it holds the cache of IP address ("<ip>true") to node name that the topology lookups use.
package com.adventnet.nms.store.relational;

import com.adventnet.nms.store.NameToClassName;

public class CommonTopoToRelational
{
    private static final NameToClassName ipAddressToNodeName = new NameToClassName();

    public NameToClassName getIpAddressToNodeNameCache()
    {
        return ipAddressToNodeName;
    }
}
