/*
 * Holds one monitor type as a mutable bean. Callers fill it either through the no-argument
 * constructor plus setters, or through the two-argument constructor for just the type and display
 * name. Some fields have only setters here, so they can be written but are read back by no method
 * shown.
 */
package com.me.apm.core.common.monitors.model;

/** A monitor type: one row of AM_ManagedResourceType. */
public class MonitorType
{
    /**
     * Stays 0 until setResourceTypeId is called, because no constructor sets it.
     */
    private long resourceTypeId;
    private String resourceType;
    private String resourceGroup;
    private String subGroup;
    private String displayName;
    private String description;
    private String imagePath;
    private String shortName;

    public MonitorType()
    {
    }

    /**
     * Every other field stays null and resourceTypeId stays 0, so callers reading the description
     * or short name of such an object get null.
     */
    public MonitorType(String resourceType, String displayName)
    {
        this.resourceType = resourceType;
        this.displayName = displayName;
    }

    public void setResourceTypeId(long resourceTypeId)
    {
        this.resourceTypeId = resourceTypeId;
    }

    public String getResourceType()
    {
        return resourceType;
    }

    public void setResourceType(String resourceType)
    {
        this.resourceType = resourceType;
    }

    public void setResourceGroup(String resourceGroup)
    {
        this.resourceGroup = resourceGroup;
    }

    public void setSubGroup(String subGroup)
    {
        this.subGroup = subGroup;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setImagePath(String imagePath)
    {
        this.imagePath = imagePath;
    }

    public String getShortName()
    {
        return shortName;
    }

    public void setShortName(String shortName)
    {
        this.shortName = shortName;
    }
}
