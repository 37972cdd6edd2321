/*
 * Holds one managed object's values, with getters named after the AM_ManagedObject columns. The id
 * stays -1 until it is set; AMManagedObjectDao.create sets it after the insert, narrowing the
 * stored long id to int.
 */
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
    private String resourceName;
    private String type;
    private String displayName;
    private String description;

    public String getRESOURCENAME()
    {
        return resourceName;
    }

    public void setRESOURCENAME(String name)
    {
        resourceName = name;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String t)
    {
        type = t;
    }

    public String getDISPLAYNAME()
    {
        return displayName;
    }

    public void setDISPLAYNAME(String name)
    {
        displayName = name;
    }

    public String getDESCRIPTION()
    {
        return description;
    }

    public void setDESCRIPTION(String d)
    {
        description = d;
    }
}
