// Stand-in for the WebNMS application framework's collected-data record (used as a type only).
package com.adventnet.nms.applnfw.datacollection.server.model;

public class ApplnData
{
}
