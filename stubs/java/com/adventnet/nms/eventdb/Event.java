// Stand-in for the WebNMS platform's alarm event.
package com.adventnet.nms.eventdb;

import java.util.Properties;

public class Event
{
    private Properties properties = new Properties();

    public void setProperties(Properties properties)
    {
        this.properties = properties;
    }

    public Properties getProperties()
    {
        return properties;
    }
}
