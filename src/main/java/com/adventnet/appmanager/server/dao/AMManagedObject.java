package com.adventnet.appmanager.server.dao;

public class AMManagedObject
{

    private int resourceId = -1;

    public int getRESOURCEID()
    {
        return resourceId;
    }

    public void setRESOURCEID(int resourceId)
    {
        this.resourceId = resourceId;
    }
}
