// Stand-in for the WebNMS application framework's collection request (used as a type only).
package com.adventnet.nms.applnfw.datacollection.server.model;

public class CollectData
{
}
