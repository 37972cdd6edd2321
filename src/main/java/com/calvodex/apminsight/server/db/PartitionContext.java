/*
 * Carries the application id and data table type that APMInsightQueryConstructor.constructQuery
 * uses to choose partition tables. The type starts null and must be set with setDataTableType
 * before a query is built.
 */
package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.framework.datamgmt.DataTableType;

public class PartitionContext
{
    private final long userId;
    private final long applicationId;
    private DataTableType dataTableType;

    public PartitionContext(long userId, long applicationId)
    {
        this.userId = userId;
        this.applicationId = applicationId;
    }

    public void setDataTableType(DataTableType type)
    {
        this.dataTableType = type;
    }

    public DataTableType getDataTableType()
    {
        return dataTableType;
    }

    public long getApplicationId()
    {
        return applicationId;
    }
}
