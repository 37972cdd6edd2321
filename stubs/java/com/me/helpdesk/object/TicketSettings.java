// Stand-in for the help-desk framework's TicketSettings: the ticket fields (category, priority, ...) an alert's
// ticket is raised with.
package com.me.helpdesk.object;

import java.util.Properties;

public class TicketSettings
{
    private final Properties fields;

    public TicketSettings(Properties fields)
    {
        this.fields = fields;
    }

    public Properties getFields()
    {
        return fields;
    }
}
