package com.me.apm.microsoftazure.servicebus.datacollection;

import java.util.Map;

/** A Service Bus namespace as Azure Resource Manager answers it (read with Gson). */
public class AzureARMServiceBusNamespaceBean
{
    private String id;
    private String location;
    private Map<String, Object> sku;
    private Map<String, Object> properties;

    public String getId()
    {
        return id;
    }

    public String getLocation()
    {
        return location;
    }

    public Map<String, Object> getSku()
    {
        return sku;
    }

    public Map<String, Object> getProperties()
    {
        return properties;
    }
}
