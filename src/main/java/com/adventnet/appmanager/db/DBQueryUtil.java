package com.adventnet.appmanager.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.nms.util.NmsUtil;

/**
 * Dialect helpers: the product runs on PostgreSQL, so the PostgreSQL forms are returned; the SQL fragments that
 * encrypt or encode values use the pgcrypto extension that the schema file creates.
 */
public class DBQueryUtil
{
    public static boolean isPgsql()
    {
        return true;
    }

    public static boolean isMysql()
    {
        return false;
    }

    public static boolean isMssql()
    {
        return false;
    }

    /** The admin server's database type, set on a managed server (same database kind here). */
    public static boolean isAdminPgsql()
    {
        return isPgsql();
    }

    /** Identifier-quote character for mixed-case columns. */
    public static String getSpecialCharToAppend()
    {
        return "\"";
    }

    public static String escapeDBColumn(String column)
    {
        return getSpecialCharToAppend() + column + getSpecialCharToAppend();
    }

    /** " IN (?,?,...)" with n placeholders. */
    public static String getInPreparedStmt(int n)
    {
        StringBuilder sb = new StringBuilder(" IN (");//No I18N
        for (int i = 0; i < n; i++)
        {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(") ").toString();
    }

    private static String literal(String value)
    {
        if ("?".equals(value) || (value.startsWith("'") && value.endsWith("'") && value.length() > 1))
        {
            return value;
        }
        return "'" + value.replace("'", "''") + "'";
    }

    public static String MD5(String value)
    {
        return "md5(" + literal(value) + ")";//No I18N
    }

    /** SQL expression storing a plain value in encoded form; {@link #decodeToString(String)} reads it back. */
    public static String encode(String value)
    {
        return "encode(convert_to(" + literal(value) + ",'UTF8'),'base64')";//No I18N
    }

    public static String decodeToString(String column)
    {
        return "convert_from(decode(" + column + ",'base64'),'UTF8')";//No I18N
    }

    /** Both arguments are SQL expressions (quoted literals or columns). */
    public static String AES_ENCRYPT(String value, String key)
    {
        return "encode(encrypt(convert_to(" + value + ",'UTF8'),convert_to(" + key + ",'UTF8'),'aes'),'base64')";//No I18N
    }

    public static String AES_DECRYPT(String column, String key)
    {
        return "convert_from(decrypt(decode(" + column + ",'base64'),convert_to(" + key + ",'UTF8'),'aes'),'UTF8')";//No I18N
    }

    public static String concat(String... parts)
    {
        return "concat(" + String.join(",", parts) + ")";//No I18N
    }

    /** Adds the row limit to a query. */
    public static String getTopNValues(String query, int n)
    {
        return query + " LIMIT " + n;//No I18N
    }

    /** The value of the query's first column, 0 when there is none; its ? placeholders set to params in order. */
    public static long getCountValue(String query, Object... params)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = com.adventnet.appmanager.util.DBUtil.getPreparedStatement(query, params);
            rs = ps.executeQuery();
            return rs.next() ? rs.getLong(1) : 0;
        }
        catch (SQLException e)
        {
            AMLog.fatal("DBQueryUtil.getCountValue: " + e.getMessage());//No I18N
            throw new IllegalStateException("Count query failed: " + e.getMessage(), e);//No I18N
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }

    /** The first-column values joined with commas, or null when there are no rows. */
    public static String getStringResponseForQuery(String query)
    {
        Vector<String> values = getVectorResponseForQuery(query);
        return values.isEmpty() ? null : String.join(",", values);
    }

    public static Vector<String> getVectorResponseForQuery(String query)
    {
        Vector<String> values = new Vector<String>();
        ResultSet rs = null;
        try
        {
            rs = AMConnectionPool.executeQueryStmt(query);
            while (rs.next())
            {
                values.add(rs.getString(1));
            }
        }
        catch (SQLException e)
        {
            AMLog.debug("DBQueryUtil.getVectorResponseForQuery: " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closeStatement(rs);
        }
        return values;
    }

    /** The next id of a column: its maximum plus one (1 for an empty table). */
    public static long getIncrementedID(String column, String table) throws SQLException
    {
        return getIncrementedID(column, table, null);
    }

    /** where: a condition (or null), its ? placeholders set to params in order. */
    public static long getIncrementedID(String column, String table, String where, Object... params) throws SQLException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = com.adventnet.appmanager.util.DBUtil.getPreparedStatement("select max(" + column + ") from " + table + (where == null ? "" : " where " + where), params);//No I18N
            rs = ps.executeQuery();
            return rs.next() ? rs.getLong(1) + 1 : 1;
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }

    private static String adminServerDBType = "pgsql";//No I18N

    public static String getTopNValues(String query, String n)
    {
        return getTopNValues(query, Integer.parseInt(n.trim()));
    }

    /** The admin server's database type ("pgsql" here: the servers share one kind of database). */
    public static String getAdminDBType()
    {
        return adminServerDBType;
    }

    public static void setAdminServerDBType(String type)
    {
        adminServerDBType = type;
    }

    private static java.util.Properties queries;

    /** The query text of a key from conf/AMDBQueries.properties, with {0}, {1}, ... replaced by the params. */
    public static String getDBQuery(String key, String[] params)
    {
        synchronized (DBQueryUtil.class)
        {
            if (queries == null)
            {
                java.util.Properties p = new java.util.Properties();
                String home = NmsUtil.AIM_ROOT;
                try (java.io.InputStream in = new java.io.FileInputStream(new java.io.File(home, "conf/AMDBQueries.properties")))//No I18N
                {
                    p.load(in);
                }
                catch (java.io.IOException e)
                {
                    AMLog.fatal("DBQueryUtil: conf/AMDBQueries.properties not read: " + e.getMessage());//No I18N
                }
                queries = p;
            }
        }
        String query = queries.getProperty(key);
        if (query == null)
        {
            throw new IllegalArgumentException("No query for key " + key);//No I18N
        }
        for (int i = 0; params != null && i < params.length; i++)
        {
            query = query.replace("{" + i + "}", params[i]);
        }
        return query;
    }

    /** Runs an update; a failure is logged, not thrown. */
    public static void executeUpdateStmt(String query)
    {
        try
        {
            AMConnectionPool.executeUpdateStmt(query);
        }
        catch (SQLException e)
        {
            AMLog.fatal("DBQueryUtil.executeUpdateStmt: " + e.getMessage());//No I18N
        }
    }

    /** First-column values of the query, its ? bound to params in order; empty when the query fails. */
    private static Vector<String> values(String query, Object... params)
    {
        return com.adventnet.appmanager.util.DBUtil.valuesOrEmpty(query, params);
    }

    /** The names of a comma list of ids, from "select name from table where id IN (...)", joined with ", "; null when none. */
    private static String namesForIds(String select, String ids)
    {
        java.util.List<Object> list = new java.util.ArrayList<Object>();
        for (String id : ids == null ? new String[0] : ids.split(","))
        {
            if (id.trim().matches("-?\\d+"))
            {
                list.add(Long.parseLong(id.trim()));
            }
        }
        Vector<String> names = list.isEmpty() ? new Vector<String>() : values(select + getInPreparedStmt(list.size()) + " order by 1", list.toArray());//No I18N
        return names.isEmpty() ? null : String.join(", ", names);
    }

    public static String getAttributeNameForAttributeIds(String attributeIds, String resourceType)
    {
        return namesForIds("select coalesce(DISPLAYNAME, ATTRIBUTE) from AM_ATTRIBUTES where ATTRIBUTEID", attributeIds);//No I18N
    }

    public static String getDisplayNameFromIds(String resourceIds)
    {
        return namesForIds("select coalesce(DISPLAYNAME, RESOURCENAME) from AM_ManagedObject where RESOURCEID", resourceIds);//No I18N
    }

    public static String getActionNameForActionIds(String actionIds)
    {
        return namesForIds("select NAME from AM_ACTIONPROFILE where ID", actionIds);//No I18N
    }

    /** The children of the resource's child resources (AM_PARENTCHILDMAPPER, two levels down). */
    public static Vector<String> getThirdLevelMOResourceIDs(int resourceId)
    {
        return values("select c2.CHILDID from AM_PARENTCHILDMAPPER c1, AM_PARENTCHILDMAPPER c2 where c1.PARENTID=? and c2.PARENTID=c1.CHILDID order by 1", (long) resourceId);//No I18N
    }

    /** The third-level resources of the given type. */
    public static Vector<String> getThirdLevelMOResourceIDs(int resourceId, String resourceType)
    {
        return values("select c2.CHILDID from AM_PARENTCHILDMAPPER c1, AM_PARENTCHILDMAPPER c2, AM_ManagedObject mo where c1.PARENTID=? and c2.PARENTID=c1.CHILDID and mo.RESOURCEID=c2.CHILDID and mo.TYPE=? order by 1", (long) resourceId, resourceType);//No I18N
    }
}
