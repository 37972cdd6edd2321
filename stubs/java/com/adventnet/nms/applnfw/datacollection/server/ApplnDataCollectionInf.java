// Stand-in for the WebNMS application framework's data-collector interface: the collector hands the framework the
// data of a collection request.
package com.adventnet.nms.applnfw.datacollection.server;

import com.adventnet.nms.applnfw.datacollection.server.model.ApplnData;
import com.adventnet.nms.applnfw.datacollection.server.model.CollectData;

public interface ApplnDataCollectionInf
{
    ApplnData[] getCollectedData(CollectData collectData);
}
