package com.me.apm.core.common.monitors.response;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Error codes of the monitors layer; setInfo adds a detail and returns the code, so calls chain. The details are kept
 * per thread until getInfo hands them over, so each failure carries only its own.
 */
public enum MonitorErrorCode
{
    MONITORS_RETREIVAL_DB_ERROR,
    MONITOR_TYPE_RETREIVAL_DB_ERROR;

    private final ThreadLocal<Map<String, Object>> info = ThreadLocal.withInitial(LinkedHashMap::new);

    public MonitorErrorCode setInfo(String key, Object value)
    {
        info.get().put(key, value);
        return this;
    }

    /** The details this thread set since the last call; the next failure starts without them. */
    public Map<String, Object> getInfo()
    {
        Map<String, Object> details = info.get();
        info.remove();
        return details;
    }
}
