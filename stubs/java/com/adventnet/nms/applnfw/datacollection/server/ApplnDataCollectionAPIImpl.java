// Stand-in for the WebNMS application framework's data-collection API implementation: the object that the platform
// registers as "ApplnDataCollectionAPI" (the product only waits for it and casts it).
package com.adventnet.nms.applnfw.datacollection.server;

public class ApplnDataCollectionAPIImpl implements ApplnDataCollectionAPI
{
}
