/*
 * Seven public entry points each pick one statistics query and a block name and pass them to
 * runQuery, which runs the query on the caller's Statement and turns the result set into the block
 * text. The first five fill dbName into their query pattern with MessageFormat, and the last two
 * run their constant unchanged. The caller opens the Statement and keeps it open, and an
 * SQLException reaches the caller without any partial block being returned.
 */
package com.me.apm.microsoftazure.sqldatabase.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;

import com.adventnet.appmanager.logging.AMLog;
import com.me.apm.microsoftazure.resources.constants.AzureResourcesConstants;

/**
 * Query statistics of an Azure SQL database from its dynamic management views: each method runs one of the
 * statistics queries and answers a "&lt;--table NAME starts--&gt;" block (header of the query's columns, one row per
 * result row, cells separated by "|").
 */
public class AzureSQLDatabaseQueryStatisticsUtil
{
    public static StringBuffer getTopQueriesByCPU(Statement stmt, String dbName, long resourceId) throws SQLException
    {
        return runQuery(stmt, MessageFormat.format(AzureResourcesConstants.FINDTOPCPU, dbName), "TopQueriesByCPU", resourceId);//No I18N
    }

    public static StringBuffer getTopQueriesByIO(Statement stmt, String dbName, long resourceId) throws SQLException
    {
        return runQuery(stmt, MessageFormat.format(AzureResourcesConstants.FINDTOPIO, dbName), "TopQueriesByIO", resourceId);//No I18N
    }

    public static StringBuffer getTopQueriesByCLR(Statement stmt, String dbName, long resourceId) throws SQLException
    {
        return runQuery(stmt, MessageFormat.format(AzureResourcesConstants.FINDTOPCLR, dbName), "TopQueriesByCLR", resourceId);//No I18N
    }

    public static StringBuffer getTopFreqExecQueries(Statement stmt, String dbName, long resourceId) throws SQLException
    {
        return runQuery(stmt, MessageFormat.format(AzureResourcesConstants.FINDFREQ, dbName), "TopFrequentQueries", resourceId);//No I18N
    }

    public static StringBuffer getMostBlockedQueries(Statement stmt, String dbName, long resourceId) throws SQLException
    {
        return runQuery(stmt, MessageFormat.format(AzureResourcesConstants.FINDBLOCK, dbName), "MostBlockedQueries", resourceId);//No I18N
    }

    public static StringBuffer getTopWaitsByWaitingTasks(Statement stmt, String dbName, long resourceId) throws SQLException
    {
        return runQuery(stmt, AzureResourcesConstants.FINDTOPWAITS, "TopWaitsByWaitingTasks", resourceId);//No I18N
    }

    public static StringBuffer getTopSlowRunningQueries(Statement stmt, String dbName, long resourceId) throws SQLException
    {
        return runQuery(stmt, AzureResourcesConstants.FINDSLOWRUNNINGQUERIES, "TopSlowRunningQueries", resourceId);//No I18N
    }

    private static StringBuffer runQuery(Statement stmt, String query, String tableName, long resourceId) throws SQLException
    {
        StringBuffer out = new StringBuffer("<--table ").append(tableName).append(" starts-->\n");//No I18N
        // Try-with-resources closes the result set whether the query succeeds or throws; only the
        // result set is closed here, not the Statement.
        try (ResultSet rs = stmt.executeQuery(query))
        {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++)
            {
                // Column labels are used, so a query's aliases become the header; the separator
                // goes before every column but the first, so three columns give "a|b|c".
                out.append(i > 1 ? "|" : "").append(md.getColumnLabel(i));
            }
            out.append('\n');
            // A query with no rows gives only the header line between the two markers.
            while (rs.next())
            {
                for (int i = 1; i <= md.getColumnCount(); i++)
                {
                    String value = rs.getString(i);
                    // SQL NULL becomes "-", and newlines and pipes inside a value become spaces so
                    // one value can't break a row or a cell; for example, "a|b\nc" is written as
                    // "a b c".
                    out.append(i > 1 ? "|" : "").append(value == null ? "-" : value.replace('\n', ' ').replace('|', ' '));
                }
                out.append('\n');
            }
        }
        // This is reached only when the query and the reading both succeeded, so the log line and
        // the end marker always belong to a complete block.
        AMLog.debug("Azure::AzureSQLDatabase::ResID::" + resourceId + "::" + tableName + " collected");//No I18N
        return out.append("<--table ").append(tableName).append(" ends-->\n");//No I18N
    }
}
