package com.calvodex.apminsight.server.datamgmt;

import java.io.File;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.calvodex.apminsight.framework.datamgmt.DataManagementPolicy;

/** A retention job: drops expired trace folders and raw-data tables by its policy. */
public abstract class AbstractDataManager
{
    /** Traces are kept in &lt;apminsight.tracesdir&gt;/traces/&lt;instance&gt;/&lt;yyyy-MM-dd&gt;. */
    protected final String TRACE_HOME = System.getProperty("apminsight.tracesdir", "apminsight") + File.separator + "traces";//No I18N
    protected final DataManagementPolicy policy;

    public AbstractDataManager(DataManagementPolicy policy)
    {
        this.policy = policy;
    }

    public abstract void dropTraces();

    public abstract void dropDataTables();

    public void dropData(String[] tables) throws Exception
    {
        for (String table : tables)
        {
            AMConnectionPool.executeUpdateStmt("DROP TABLE IF EXISTS " + table);//No I18N
            AMLog.info("APMInsight Cleanup :: dropped " + table);//No I18N
        }
    }

    /** Traces are kept only as files here (no trace rows in the database), so there is nothing to delete. */
    public void dropTracesInfoFromDB()
    {
        AMLog.debug("APMInsight Cleanup :: traces have no database rows");//No I18N
    }
}
