package com.calvodex.apminsight.framework.mo;

import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;

/** The raw-data tables of APM Insight; each is the base of per-application, per-day partition tables. */
public enum APMDataTableType implements DataTableType
{
    BGT_TIME_DATA("apm_bgt_time_raw"), WT_APDEX_DATA("apm_wt_apdex_raw"), DBO_TIME_DATA("apm_dbo_time_raw"),//No I18N
    ERRORS_RAW("apm_errors_raw"), COMPONENTDETAILS_DATA("apm_component_raw"), INS_PARAM_DATA("apm_ins_param_raw"),//No I18N
    INS_DB_TIME_DATA("apm_ins_db_time_raw"), INS_APDEX_DATA("apm_ins_apdex_raw"), JVM_METRIC_DATA("apm_jvm_raw");//No I18N

    private final String baseTable;

    APMDataTableType(String baseTable)
    {
        this.baseTable = baseTable;
    }

    @Override
    public String getLookupInfo(DataType dataType, long applicationId)
    {
        return baseTable;
    }
}
