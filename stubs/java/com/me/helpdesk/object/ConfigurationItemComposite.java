// Stand-in for the help-desk framework's ConfigurationItemComposite: a CI with the type name it is filed under.
package com.me.helpdesk.object;

public class ConfigurationItemComposite
{
    private final ConfigurationItem ci;

    public ConfigurationItemComposite(ConfigurationItem ci)
    {
        this.ci = ci;
    }

    public String getCiType()
    {
        return ci.getType();
    }
}
