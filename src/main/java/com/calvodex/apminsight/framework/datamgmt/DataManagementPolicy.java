package com.calvodex.apminsight.framework.datamgmt;

import java.util.EnumMap;
import java.util.Map;

/** How long each kind of data is kept (ms). */
public class DataManagementPolicy
{
    private final Map<DataType, Long> retention = new EnumMap<DataType, Long>(DataType.class);

    public void setRetentionFor(DataType dataType, long millis)
    {
        retention.put(dataType, millis);
    }
}
