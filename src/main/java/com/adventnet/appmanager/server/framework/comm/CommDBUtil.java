package com.adventnet.appmanager.server.framework.comm;

import java.util.List;
import com.adventnet.appmanager.util.EnterpriseUtil;
import java.io.BufferedReader;
import java.io.FileReader;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

public class CommDBUtil
{

    /** Every enabled managed server (-1), or the one whose id block starts at startResourceId. */
    public static List getDistributedServers(int startResourceId)
    {
        return getDistributedServers(startResourceId, true);
    }

    public static List getDistributedServers(int startResourceId, boolean enabledOnly)
    {
        if (startResourceId == -1)
        {
            return EnterpriseUtil.getManagedServers(null, null);
        }
        return EnterpriseUtil.getManagedServers("ID=?", (long) (startResourceId / Constants.RANGE));//No I18N
    }
    /**
     * Runs the SQL script file, statement by statement (each ends with ';' at a line end); a failing statement is
     * logged and the next one runs. The failed statements are added to failed when it is given.
     */
    public static void execQueries(String sqlFile, List<String> failed) throws Exception
    {
        try (BufferedReader br = new BufferedReader(new FileReader(sqlFile)))
        {
            StringBuilder sql = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null)
            {
                sql.append(line).append('\n');
                if (!line.trim().endsWith(";"))
                {
                    continue;
                }
                String stmt = sql.toString().trim();
                stmt = stmt.substring(0, stmt.length() - 1);
                sql.setLength(0);
                try
                {
                    AMConnectionPool.executeUpdateStmt(stmt);
                }
                catch (Exception e)
                {
                    AMLog.debug("CommDBUtil.execQueries: " + e.getMessage());//No I18N
                    if (failed != null)
                    {
                        failed.add(stmt);
                    }
                }
            }
        }
    }
}
