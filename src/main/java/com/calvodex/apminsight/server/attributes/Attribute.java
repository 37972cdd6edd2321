package com.calvodex.apminsight.server.attributes;

/** Base attributes of an APM Insight resource; the name is the AM_ATTRIBUTES.ATTRIBUTE of each resource type. */
public enum Attribute
{
    AVAILABILITY("Availability"), HEALTH("Health");//No I18N

    private final String name;

    Attribute(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
