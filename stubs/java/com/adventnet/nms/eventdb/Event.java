// Stand-in for the WebNMS platform's alarm event.
package com.adventnet.nms.eventdb;

public class Event
{
}
