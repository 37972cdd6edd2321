package com.adventnet.appmanager.server.framework.extprod;

import java.util.Properties;

import com.adventnet.appmanager.util.DBUtil;

public class ServiceNowIntegConfig
{
    /** The stored integration (AM_GLOBALCONFIG am.servicenow.*): protocol, instance (host), username, password. */
    public Properties getServiceNowConfig()
    {
        Properties props = new Properties();
        for (String key : new String[] {"protocol", "instance", "username", "password"})//No I18N
        {
            String value = DBUtil.getGlobalConfigValue("am.servicenow." + key);//No I18N
            if (value != null)
            {
                props.setProperty(key, value);
            }
        }
        return props;
    }
}
