package com.calvodex.apm.anomaly;

public class AnomalyConstants
{
    /** The database operations of AnomalyResourceMapperObject.Builder.build. */
    public enum OPERATIONS
    {
        ADD, UPDATE, DELETE, GET, GET_ALL, DELETE_ALL, CACHE_ALL
    }

    /** Anomaly kinds, shown through the texts am.webclient.rca.ml.type.&lt;value&gt;. */
    public static final Integer ANOMALY_DETECTION_UPPER_CATEGORY = 1;
    public static final Integer ANOMALY_DETECTION_LOWER_CATEGORY = 2;
}
