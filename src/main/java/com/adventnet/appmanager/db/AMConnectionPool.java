package com.adventnet.appmanager.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Deque;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.nms.util.DBParamsParser;
import com.adventnet.nms.util.NmsUtil;

/**
 * The product's pool of JDBC connections, opened from conf/database_params.conf.
 * Each thread borrows one connection for its statements (callers never close it); the connection goes back to the
 * idle list when the thread is done with it through {@link #releaseConnection()}, or is reused by the same thread.
 */
public class AMConnectionPool
{
    private static AMConnectionPool pool;
    private static final Deque<Connection> idle = new ArrayDeque<Connection>();
    private static final ThreadLocal<Connection> lent = new ThreadLocal<Connection>();

    private final String url;
    private final String user;
    private final String password;

    private AMConnectionPool(DBParamsParser params)
    {
        // stringtype=unspecified: the product's queries bind numeric columns with setString
        this.url = params.getURL() + (params.getURL().contains("?") ? "&" : "?") + "stringtype=unspecified";//No I18N
        this.user = params.getUserName();
        this.password = params.getPassword();
    }

    public static synchronized AMConnectionPool getInstance()
    {
        if (pool == null)
        {
            String home = NmsUtil.AIM_ROOT;
            DBParamsParser params = DBParamsParser.getInstance(new File(home, "conf/database_params.conf"));
            if (params == null)
            {
                throw new IllegalStateException("conf/database_params.conf not found under " + home);//No I18N
            }
            pool = new AMConnectionPool(params);
        }
        return pool;
    }

    /** Drops every connection; the next call opens new ones (from the url then in force). */
    public static synchronized void reset()
    {
        synchronized (idle)
        {
            for (Connection c : idle)
            {
                closeQuietly(c);
            }
            idle.clear();
        }
        Connection mine = lent.get();
        if (mine != null)
        {
            closeQuietly(mine);
        }
        lent.remove();
        pool = null;
    }

    /** The calling thread's connection, opened or taken from the idle list when it has none that works. */
    public static Connection getConnection() throws SQLException
    {
        Connection c = lent.get();
        if (c != null && !c.isClosed())
        {
            return c;
        }
        AMConnectionPool p = getInstance();
        synchronized (idle)
        {
            while ((c = idle.poll()) != null)
            {
                if (c.isValid(2))
                {
                    break;
                }
                closeQuietly(c);
            }
        }
        if (c == null)
        {
            c = DriverManager.getConnection(p.url, p.user, p.password);
        }
        c.setAutoCommit(true);
        lent.set(c);
        return c;
    }

    /** Gives the calling thread's connection back to the idle list. */
    public static void releaseConnection()
    {
        Connection c = lent.get();
        lent.remove();
        if (c != null)
        {
            synchronized (idle)
            {
                idle.push(c);
            }
        }
    }

    public static ResultSet executeQueryStmt(String query) throws SQLException
    {
        Statement st = getConnection().createStatement();
        try
        {
            return st.executeQuery(query);
        }
        catch (SQLException e)
        {
            st.close();
            AMLog.debug("AMConnectionPool: query failed " + query + " : " + e.getMessage());//No I18N
            throw e;
        }
    }

    public static int executeUpdateStmt(String query) throws SQLException
    {
        try (Statement st = getConnection().createStatement())
        {
            return st.executeUpdate(query);
        }
        catch (SQLException e)
        {
            AMLog.debug("AMConnectionPool: update failed " + query + " : " + e.getMessage());//No I18N
            throw e;
        }
    }

    public static PreparedStatement getPreparedStatement(String query) throws SQLException
    {
        return getConnection().prepareStatement(query);
    }

    public static ResultSet executeQuery(PreparedStatement ps) throws SQLException
    {
        return ps.executeQuery();
    }

    public static int executeUpdateStmt(PreparedStatement ps) throws SQLException
    {
        return ps.executeUpdate();
    }

    public static int[] executeBatch(PreparedStatement ps) throws SQLException
    {
        return ps.executeBatch();
    }

    public static void closeResultSet(ResultSet rs)
    {
        if (rs != null)
        {
            try
            {
                rs.close();
            }
            catch (SQLException e)
            {
                AMLog.debug("AMConnectionPool: " + e.getMessage());//No I18N
            }
        }
    }

    /** Closes the result set and the statement that made it. */
    public static void closeStatement(ResultSet rs)
    {
        if (rs != null)
        {
            try
            {
                Statement st = rs.getStatement();
                rs.close();
                if (st != null)
                {
                    st.close();
                }
            }
            catch (SQLException e)
            {
                AMLog.debug("AMConnectionPool: " + e.getMessage());//No I18N
            }
        }
    }

    public static void closePreparedStatement(Statement ps)
    {
        if (ps != null)
        {
            try
            {
                ps.close();
            }
            catch (SQLException e)
            {
                AMLog.debug("AMConnectionPool: " + e.getMessage());//No I18N
            }
        }
    }

    public static void closeResultSetandPrepStmt(ResultSet rs, Statement ps)
    {
        closeResultSet(rs);
        closePreparedStatement(ps);
    }

    private static void closeQuietly(Connection c)
    {
        try
        {
            c.close();
        }
        catch (SQLException e)
        {
            // already gone
        }
    }

    /** Opens the pool when it is not open yet. */
    public AMConnectionPool()
    {
        AMConnectionPool p = getInstance();
        this.url = p.url;
        this.user = p.user;
        this.password = p.password;
    }
}
