// Stand-in for the WebNMS application framework's data-collection API.
package com.adventnet.nms.applnfw.datacollection.server;

public interface ApplnDataCollectionAPI
{
}
