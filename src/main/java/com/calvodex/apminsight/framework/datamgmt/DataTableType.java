package com.calvodex.apminsight.framework.datamgmt;

/** A kind of data table; its lookup info is the base table whose partitions hold the data. */
public interface DataTableType
{
    String getLookupInfo(DataType dataType, long applicationId);
}
