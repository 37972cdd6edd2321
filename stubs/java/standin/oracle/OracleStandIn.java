// Stand-in for an Oracle database server as the Oracle monitor reaches it over JDBC: a JDBC driver for
// "jdbc:standin:oracle:<name>" URLs that keeps an in-memory H2 database (Oracle mode) per name, filled on first use from
// stubs/oracle/standin.sql (or the file of the system property oracle.standin.script) with the views the monitor's SQL
// reads. It answers as Oracle does: the major version of V$INSTANCE.VERSION, NUMBER/VARCHAR2 column types, ORA- error
// texts (ORA-01017 wrong login, ORA-00942 missing view, ORA-01013 query timeout), numbers as plain text, exact
// division of integer literals, and SYS_CONTEXT/TO_NUMBER.
// The monitor is pointed at it with the setting am.oracle.url.
package standin.oracle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class OracleStandIn implements Driver
{
    static final String PREFIX = "jdbc:standin:oracle:";//No I18N
    private static final Set<String> initialized = ConcurrentHashMap.newKeySet();

    static
    {
        try
        {
            DriverManager.registerDriver(new OracleStandIn());
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith(PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
        {
            return null;
        }
        String h2url = "jdbc:h2:mem:oracle_" + url.substring(PREFIX.length()) + ";MODE=Oracle;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE";//No I18N
        init(h2url);
        try
        {
            return wrap(DriverManager.getConnection(h2url, info.getProperty("user", ""), info.getProperty("password", "")), Connection.class);//No I18N
        }
        catch (SQLException e)
        {
            throw oracleError(e);
        }
    }

    /** Creates the database with an admin login of its own and runs the data script, once per database. */
    private static synchronized void init(String h2url) throws SQLException
    {
        if (initialized.contains(h2url))
        {
            return;
        }
        String password = UUID.randomUUID().toString();
        try (Connection c = DriverManager.getConnection(h2url, "STANDIN_ADMIN", password); Statement s = c.createStatement())//No I18N
        {
            s.execute("CREATE ALIAS IF NOT EXISTS SYS_CONTEXT FOR \"standin.oracle.OracleStandIn.sysContext\"");//No I18N
            s.execute("CREATE ALIAS IF NOT EXISTS TO_NUMBER FOR \"standin.oracle.OracleStandIn.toNumber\"");//No I18N
            String script = new String(Files.readAllBytes(Paths.get(System.getProperty("oracle.standin.script", "stubs/oracle/standin.sql"))), "UTF-8");//No I18N
            for (String sql : script.split(";\\s*\\n"))
            {
                if (!sql.replaceAll("(?m)^--.*$", "").trim().isEmpty())//No I18N
                {
                    s.execute(sql);
                }
            }
        }
        catch (java.io.IOException e)
        {
            throw new SQLException("stand-in data script not readable: " + e.getMessage(), e);//No I18N
        }
        initialized.add(h2url);
    }

    /** SYS_CONTEXT('USERENV', 'CON_ID'): 1 (the root container) when the database has PDBs, else 0 (not a container database). */
    public static String sysContext(Connection c, String namespace, String name) throws SQLException
    {
        if (!"USERENV".equalsIgnoreCase(namespace) || !"CON_ID".equalsIgnoreCase(name))//No I18N
        {
            return null;
        }
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM V$PDBS"))//No I18N
        {
            return rs.next() && rs.getInt(1) > 0 ? "1" : "0";//No I18N
        }
    }

    public static BigDecimal toNumber(String value)
    {
        return value == null || value.trim().isEmpty() ? null : new BigDecimal(value.trim());
    }

    private static <T> T wrap(Object target, Class<T> type)
    {
        return type.cast(Proxy.newProxyInstance(OracleStandIn.class.getClassLoader(), new Class<?>[] {type}, new Handler(target)));
    }

    /** The error as the Oracle driver words it. */
    static SQLException oracleError(SQLException e)
    {
        switch (e.getErrorCode())
        {
            case 28000:
                return new SQLException("ORA-01017: invalid username/password; logon denied", "72000", 1017, e);//No I18N
            case 42101:
            case 42102:
            case 42103:
            case 42104:
                return new SQLException("ORA-00942: table or view does not exist", "42000", 942, e);//No I18N
            case 57014:
                return new SQLTimeoutException("ORA-01013: user requested cancel of current operation", "72000", 1013, e);//No I18N
            default:
                return new SQLException("ORA-00604: error occurred at recursive SQL level 1: " + e.getMessage(), e.getSQLState(), 604, e);//No I18N
        }
    }

    private static class Handler implements InvocationHandler
    {
        private final Object target;

        Handler(Object target)
        {
            this.target = target;
        }

        public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable
        {
            String name = method.getName();
            if (target instanceof DatabaseMetaData && name.equals("getDatabaseMajorVersion"))//No I18N
            {
                return Integer.parseInt(version(((DatabaseMetaData) target).getConnection()).split("\\.")[0]);
            }
            if (target instanceof DatabaseMetaData && name.equals("getDatabaseProductVersion"))//No I18N
            {
                return "Oracle Database " + version(((DatabaseMetaData) target).getConnection()) + " (stand-in)";//No I18N
            }
            if (target instanceof ResultSetMetaData && (name.equals("getColumnTypeName") || name.equals("getColumnType")))//No I18N
            {
                int type = ((ResultSetMetaData) target).getColumnType((Integer) args[0]);
                boolean number = type == Types.NUMERIC || type == Types.DECIMAL || type == Types.INTEGER || type == Types.BIGINT || type == Types.SMALLINT || type == Types.TINYINT || type == Types.DOUBLE || type == Types.REAL || type == Types.FLOAT;
                boolean text = type == Types.VARCHAR || type == Types.CHAR || type == Types.CLOB;
                if (name.equals("getColumnType"))//No I18N
                {
                    return number ? Types.NUMERIC : type;
                }
                return number ? "NUMBER" : text ? "VARCHAR2" : ((ResultSetMetaData) target).getColumnTypeName((Integer) args[0]);//No I18N
            }
            if (target instanceof ResultSet && name.equals("getString"))//No I18N
            {
                ResultSet rs = (ResultSet) target;
                int column = args[0] instanceof Integer ? (Integer) args[0] : rs.findColumn((String) args[0]);
                if (rs.getMetaData().getColumnType(column) == Types.NUMERIC)
                {
                    BigDecimal number = rs.getBigDecimal(column);
                    return number == null ? null : number.stripTrailingZeros().toPlainString();
                }
            }
            if ((target instanceof Connection || target instanceof Statement) && args != null && args.length > 0 && args[0] instanceof String && (name.equals("prepareStatement") || name.startsWith("execute")))//No I18N
            {
                // Oracle divides integer literals exactly (15/1440 of a day is 15 minutes); H2 would truncate to 0
                args[0] = ((String) args[0]).replaceAll("(?<![\\w.])(\\d+)\\s*/\\s*(\\d+)(?![\\w.])", "$1.0/$2");//No I18N
            }
            Object result;
            try
            {
                result = method.invoke(target, args);
            }
            catch (InvocationTargetException e)
            {
                throw e.getCause() instanceof SQLException ? oracleError((SQLException) e.getCause()) : e.getCause();
            }
            Class<?> type = method.getReturnType();
            if (result != null && (type == Statement.class || type == java.sql.PreparedStatement.class || type == ResultSet.class || type == DatabaseMetaData.class || type == ResultSetMetaData.class))
            {
                return wrap(result, type);
            }
            return result;
        }
    }

    private static String version(Connection c) throws SQLException
    {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT VERSION FROM V$INSTANCE"))//No I18N
        {
            return rs.next() ? rs.getString(1) : "19.0.0.0.0";//No I18N
        }
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 19;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
