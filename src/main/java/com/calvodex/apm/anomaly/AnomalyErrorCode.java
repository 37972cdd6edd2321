/*
 * Error codes for anomaly failures, each carrying a map of details that AnomalyRuntimeException
 * puts into its message.
 */
package com.calvodex.apm.anomaly;

import java.util.LinkedHashMap;
import java.util.Map;

/** Anomaly error codes; setInfo attaches the details (resource, attribute, model key...) of the latest error. */
public enum AnomalyErrorCode
{
    ANOMALY_INITIALIZATION_ERROR,
    MODEL_FILE_NOT_DELETED,
    ANOMALY_ERROR_IN_QUERYDATA,
    ANOMALY_ERROR_IN_TRAINDATA,
    ANOMALY_DATA_INSUFFICIENT_TO_TRAINDATA,
    MODEL_DOES_NOT_EXISTS,
    ANOMALY_ERROR_IN_EVENT_GENERATION,
    ANOMALY_INVALID_ATTRIBUTE,
    MODEL_ALREADY_EXISTS,
    ANOMALY_ZIP_CREATION_ERROR,
    ANOMALY_NOT_CREATED,
    ANOMALY_NOT_DELETED;

    /**
     * Enum constants are shared JVM-wide, so this one map per code is seen by every thread; a key
     * stays until the same key is set again, and the lock guards it.
     */
    private final Map<String, Object> additionalInfo = new LinkedHashMap<String, Object>();

    public AnomalyErrorCode setInfo(String key, Object value)
    {
        synchronized (additionalInfo)
        {
            additionalInfo.put(key, value);
        }
        return this;
    }

    public Map<String, Object> getAdditionalInfo()
    {
        synchronized (additionalInfo)
        {
            // A copy is returned, so callers read it without holding the lock while setInfo
            // writes.
            return new LinkedHashMap<String, Object>(additionalInfo);
        }
    }
}
