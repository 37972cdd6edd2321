package com.adventnet.appmanager.db;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/** Runs a list of SQL statements as one JDBC batch on the calling thread's connection. */
public class AMBatchStmtExecutor
{
    public static void executeBatch(List<String> queries) throws SQLException
    {
        try (Statement st = AMConnectionPool.getConnection().createStatement())
        {
            for (String query : queries)
            {
                st.addBatch(query);
            }
            st.executeBatch();
        }
    }
}
