package com.adventnet.appmanager.server.framework.datacollection;

import java.util.Properties;

/** A monitor type's data-collection controller, as far as deleting a monitor's collection goes. */
public interface AMDCInf
{
    void deleteDataCollection(int resourceId, Properties props);
}
