package com.adventnet.appmanager.server.framework;

import java.util.HashMap;

/** A monitor group's poller, run by MGMoPoller: the group's id, then one poll with the group's arguments. */
public interface MGMoPollerInf
{
    void setResID(String resID);

    void initiateDC(HashMap arguments);
}
