// Stand-in for the WebNMS platform's CreateWebNmsDB: creates the product's database when it is missing and applies
// the schema file conf/AMDatabaseSchema.sql (every statement there is CREATE ... IF NOT EXISTS).
package jdbc;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import com.adventnet.nms.util.DBParamsParser;

public class CreateWebNmsDB
{
    public static final String SCHEMA_FILE = "conf/AMDatabaseSchema.sql";

    /** Creates the database named by the params when missing, then applies the schema file under home. */
    public static void createDB(String home, DBParamsParser params) throws Exception
    {
        String url = params.getURL();
        String dbName = params.getDatabaseName();
        String serverUrl = url.substring(0, url.lastIndexOf('/') + 1) + "postgres";
        try (Connection c = DriverManager.getConnection(serverUrl, params.getUserName(), params.getPassword());
             Statement st = c.createStatement())
        {
            boolean exists;
            try (PreparedStatement ps = c.prepareStatement("select 1 from pg_database where datname=?"))
            {
                ps.setString(1, dbName);
                try (ResultSet rs = ps.executeQuery())
                {
                    exists = rs.next();
                }
            }
            if (!exists)
            {
                st.executeUpdate("create database \"" + dbName + "\"");
            }
        }
        String ddl = new String(Files.readAllBytes(new File(home, SCHEMA_FILE).toPath()), StandardCharsets.UTF_8);
        try (Connection c = DriverManager.getConnection(url, params.getUserName(), params.getPassword());
             Statement st = c.createStatement())
        {
            st.execute(ddl);
        }
    }

    /** DBNAME, HOST and PORT of a jdbc:postgresql://host:port/db url. */
    public java.util.Properties parseURL(String url)
    {
        java.util.Properties p = new java.util.Properties();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("//([^:/]+)(?::(\\d+))?/([^?;]+)").matcher(url);
        if (m.find())
        {
            p.setProperty("HOST", m.group(1));
            p.setProperty("PORT", m.group(2) == null ? "5432" : m.group(2));
            p.setProperty("DBNAME", m.group(3));
        }
        return p;
    }
}
