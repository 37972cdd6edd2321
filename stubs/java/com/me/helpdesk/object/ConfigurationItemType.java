// Stand-in for the help-desk framework's ConfigurationItemType: a CI type of the desk.
package com.me.helpdesk.object;

public class ConfigurationItemType
{
    private final String name;
    private final String displayName;

    public ConfigurationItemType(String name, String displayName)
    {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName()
    {
        return name;
    }

    public String getDisplayName()
    {
        return displayName;
    }
}
