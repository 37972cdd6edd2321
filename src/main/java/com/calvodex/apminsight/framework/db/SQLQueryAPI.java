/*
 * Loads named SQL from XML files into TemplateAPI.configMap, fills a named query's numbered slots
 * with parameter text, and runs queries through AMConnectionPool. Results come back as strings,
 * arrays or single values. loadSQLFiles must run before getSQLString can find a name, and
 * initialize must run before getQueryEnvironment returns anything but null. Each query method
 * closes its statement in finally, so an error while reading rows still releases it.
 */
package com.calvodex.apminsight.framework.db;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.adventnet.appmanager.db.AMConnectionPool;

/**
 * Named SQL of APM Insight. Query files hold &lt;query name="..."&gt;SQL&lt;/query&gt; elements; {n} in the SQL is replaced
 * by the n-th parameter's text (ids, times and CSV lists the callers build).
 */
public class SQLQueryAPI
{
    /**
     * Static, with no synchronization; null until initialize is called.
     */
    private static QueryEnvironment queryEnvironment;

    public static void initialize(QueryEnvironment env)
    {
        queryEnvironment = env;
    }

    public static QueryEnvironment getQueryEnvironment()
    {
        return queryEnvironment;
    }

    public static void loadSQLFiles(String[] files) throws Exception
    {
        for (String file : files)
        {
            // Every query element anywhere in each file is read; a file that is missing or not
            // well-formed throws and stops loading of the files after it.
            NodeList queries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)).getElementsByTagName("query");//No I18N
            for (int i = 0; i < queries.getLength(); i++)
            {
                Element q = (Element) queries.item(i);
                // Runs of whitespace collapse to one space, so multi-line SQL becomes one line; a
                // name seen again, in the same or a later file, replaces the earlier SQL.
                TemplateAPI.configMap.put(q.getAttribute("name"), q.getTextContent().trim().replaceAll("\\s+", " "));//No I18N
            }
        }
    }

    public static String getSQLString(String name, Object[] params)
    {
        String sql = TemplateAPI.configMap.get(name);
        if (sql == null)
        {
            throw new IllegalArgumentException("No query named " + name);//No I18N
        }
        // Example: params {7, "1,2"} on "id={0} and t in ({1})" give "id=7 and t in (1,2)". Text
        // goes in as is, so callers quote strings themselves, e.g. with StringUtils.getAsCSV and
        // quote set. A null param becomes "null", and a slot with no param is left as written.
        for (int i = params.length - 1; i >= 0; i--)
        {
            sql = sql.replace("{" + i + "}", String.valueOf(params[i]));
        }
        return sql;
    }

    /** The column's values as strings. */
    public static List getAsList(String query, int column, DBAdapter adapter) throws SQLException
    {
        // Same result as getAsListOfString, typed as a raw List.
        return getAsListOfString(query, column, adapter);
    }

    public static List<String> getAsListOfString(String query, int column, DBAdapter adapter) throws SQLException
    {
        List<String> values = new ArrayList<String>();
        // The column index is 1-based, as in JDBC.
        ResultSet rs = AMConnectionPool.executeQueryStmt(query);
        try
        {
            while (rs.next())
            {
                values.add(rs.getString(column));
            }
        }
        finally
        {
            AMConnectionPool.closeStatement(rs);
        }
        return values;
    }

    public static ArrayList<Object[]> getAsListOfArray(String query, DBAdapter adapter) throws SQLException
    {
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        ResultSet rs = AMConnectionPool.executeQueryStmt(query);
        try
        {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next())
            {
                // Row width comes from the result metadata, so each array holds one entry per
                // selected column, index 0 holding column 1.
                Object[] row = new Object[md.getColumnCount()];
                for (int i = 0; i < row.length; i++)
                {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
        }
        finally
        {
            AMConnectionPool.closeStatement(rs);
        }
        return rows;
    }

    /** The column's values as a List of type (String or Long); the default when there are no rows. */
    public static Object getResultAsListFromColumn(String query, int column, Object defaultValue, Class<?> type, DBAdapter adapter) throws SQLException
    {
        List<Object> values = new ArrayList<Object>();
        ResultSet rs = AMConnectionPool.executeQueryStmt(query);
        try
        {
            while (rs.next())
            {
                // With type Long, a SQL NULL reads as 0, as ResultSet.getLong returns.
                values.add(type == Long.class ? (Object) rs.getLong(column) : rs.getString(column));
            }
        }
        finally
        {
            AMConnectionPool.closeStatement(rs);
        }
        // The default is returned only when there are no rows and a default was given; otherwise
        // the list comes back, empty or not, so callers may receive either a List or the default's
        // type.
        return values.isEmpty() && defaultValue != null ? defaultValue : values;
    }

    /** The column of the first row, or the default. */
    public static Object getResultFromColumn(String query, int column, String defaultValue, DBAdapter adapter) throws SQLException
    {
        ResultSet rs = AMConnectionPool.executeQueryStmt(query);
        try
        {
            // Only the first row is read. With no rows and a null default the result is null,
            // which is what getFirstValue returns then.
            return rs.next() ? rs.getObject(column) : defaultValue;
        }
        finally
        {
            AMConnectionPool.closeStatement(rs);
        }
    }

    public static Object getFirstValue(String query, DBAdapter adapter) throws SQLException
    {
        return getResultFromColumn(query, 1, null, adapter);
    }

    public static int executeUpdate(String query, DBAdapter adapter) throws SQLException
    {
        return AMConnectionPool.executeUpdateStmt(query);
    }
}
