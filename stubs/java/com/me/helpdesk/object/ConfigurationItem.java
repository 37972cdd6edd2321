// Stand-in for the help-desk framework's ConfigurationItem: the CI sent to the desk (name, type, the desk's fields,
// and the attributes that say where it comes from: RESOURCEID, DATASOURCE, SOURCEID, and CIID once the desk has it).
package com.me.helpdesk.object;

import java.util.LinkedHashMap;
import java.util.Map;

import com.me.helpdesk.constants.HelpDeskConstants;

public class ConfigurationItem
{
    private final String name;
    private final String type;
    private final HelpDeskConstants.Operation operation;
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public ConfigurationItem(String name, String type, HelpDeskConstants.Operation operation)
    {
        this.name = name;
        this.type = type;
        this.operation = operation;
    }

    public void setAttribute(String key, Object value)
    {
        attributes.put(key, value);
    }

    public Object getAttribute(String key)
    {
        return attributes.get(key);
    }

    public void addField(String hdField, String value)
    {
        fields.put(hdField, value);
    }

    public Map<String, String> getFields()
    {
        return fields;
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }

    public HelpDeskConstants.Operation getOperation()
    {
        return operation;
    }
}
