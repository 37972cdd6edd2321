package com.calvodex.apminsight.server.db;

import java.util.ArrayList;
import java.util.List;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;

/** Builds a named query over every partition of a period: parameter 0 is the table, the union joins the tables. */
public class APMInsightQueryConstructor
{
    private final String lookupInfo;
    private final Long[] period;

    public APMInsightQueryConstructor(String lookupInfo, Long[] period)
    {
        this.lookupInfo = lookupInfo;
        this.period = period;
    }

    /** "" when the period has no partition. */
    public String constructQuery(String queryName, PartitionContext context, Object[] params, int tableParamIndex)
    {
        List<String> queries = new ArrayList<String>();
        for (String table : DefaultPartitionHandler.getTables(context.getDataTableType(), DataType.RAW, context.getApplicationId(), period[0], period[1]))
        {
            Object[] p = params.clone();
            p[tableParamIndex] = table;
            queries.add(SQLQueryAPI.getSQLString(queryName, p));
        }
        return StringUtils.getUnionQuery(queries);
    }
}
