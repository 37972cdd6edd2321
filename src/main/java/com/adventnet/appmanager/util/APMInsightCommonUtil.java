package com.adventnet.appmanager.util;

import java.util.ArrayList;
import java.util.Collections;

import com.adventnet.appmanager.logging.AMLog;

public class APMInsightCommonUtil
{
    /** The value expression of an APM Insight data column (the column holds the value). */
    public static String getInsightExpressionQuery(String column)
    {
        return column;
    }

    /** The APM Insight data tables of a table name: the table and its partitions (table_&lt;suffix&gt;), oldest first. */
    public static ArrayList<String> getInsightTables(String table, Long resourceId, Long startTime, Long endTime)
    {
        ArrayList<String> tables = DBUtil.getTablesOfName(table);
        Collections.sort(tables);
        return tables;
    }

    /** The APM Insight metric columns chosen on the pages (Constants.APMINSIGHT_FILE_PATH), null when none were saved. */
    public static java.util.Properties readAPMInsightMetricsFromFile()
    {
        java.io.File f = new java.io.File(Constants.APMINSIGHT_FILE_PATH);
        if (!f.exists())
        {
            return null;
        }
        java.util.Properties p = new java.util.Properties();
        try (java.io.InputStream in = new java.io.FileInputStream(f))
        {
            p.load(in);
        }
        catch (java.io.IOException e)
        {
            AMLog.debug("APMInsightCommonUtil.readAPMInsightMetricsFromFile: " + e.getMessage());//No I18N
            return null;
        }
        return p;
    }
}
