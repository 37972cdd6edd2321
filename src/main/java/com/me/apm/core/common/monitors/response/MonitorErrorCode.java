package com.me.apm.core.common.monitors.response;

import java.util.LinkedHashMap;
import java.util.Map;

/** Error codes of the monitors layer; setInfo adds a detail and returns the code, so calls chain. */
public enum MonitorErrorCode
{
    MONITORS_RETREIVAL_DB_ERROR,
    MONITOR_TYPE_RETREIVAL_DB_ERROR;

    private final Map<String, Object> info = new LinkedHashMap<String, Object>();

    public MonitorErrorCode setInfo(String key, Object value)
    {
        info.put(key, value);
        return this;
    }

    public Map<String, Object> getInfo()
    {
        return info;
    }
}
