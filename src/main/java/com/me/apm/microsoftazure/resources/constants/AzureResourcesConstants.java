/*
 * Collects the string keys, REST paths, SQL templates, report markers and configuration file paths
 * that the Azure monitoring code shares, plus two methods that build metric-name maps. Path
 * templates use one of two placeholder styles: numbered {n} slots, whose doubled single quotes
 * follow java.text.MessageFormat pattern rules, or ##name## tokens that a caller has to replace
 * itself. Several resource paths carry no api-version query, so the matching *_API_VERSION suffix
 * has to be appended before the request is sent. Report tables are built from a start marker, a
 * column header line, the rows and an end marker, written in that order.
 */
package com.me.apm.microsoftazure.resources.constants;

import com.adventnet.appmanager.util.EnterpriseUtil;

import java.io.File;
import java.util.Hashtable;

/**
 * Holds no instance state, yet the two map builders are instance methods, so a caller needs an
 * object of this class to reach them even though every field is static.
 */
public class AzureResourcesConstants {
    public static final String RESOURCEID = "resourceid";
    /**
     * The key casing differs from COLUMN_SUBSCRIPTIONID ("subscriptionId"), and the child-resource
     * headers below use both spellings, so a lookup has to use the exact casing of the table it
     * reads.
     */
    public static final String SUBSCRIPTIONID = "SubscriptionID";
    public static final String CLIENTID = "ClientID";
    public static final String TENANTID = "TenantID";
    public static final String APPKEY = "AppKey";
    public static final String TIMEOUT = "Timeout";
    public static final String VMRESOURCEID = "VMResourceID";
    public static final String VMNAME = "VMName";
    public static final String ENABLEGUESTOS = "EnableGuestOS";
    public static final String IP = "IP";
    public static final String ORGUSEREMAIL = "AzureOrgUserName";
    public static final String ORGPASS = "AzureOrgPassword";
    public static final String RESOURCEGRPNAME = "ResourceGroupName";
    public static final String AZURESERVICES = "AzureServices";
    public static final String STORAGEACCNAME = "StorageAccName";
    public static final String STORAGEACCKEY = "StorageAccKey";
    public static final String STORAGE_RESOURCEID = "StorageResourceID";
    public static final String TIMEZONE = "GMT";
    public static final String DISCOVERYMODE = "DiscoveryMode";
    public static final String AZURE_ORGMODE_APPKEY = "<AZURE_ORGMODE_APP_KEY>";
    public static final String AZURE_ORGMODE_PSSCRIPT = "DiscoverAzure.ps1";
    public static final String COLUMN_SUBSCRIPTIONID = "subscriptionId";
    public static final String ERROR_RESPONSE = "errorResponse";
    public static final String GET_API_ERROR_RESPONSE = "toCheckResponseIfError";
    public static final String REQUESTHEADERS = "RequestHeaders";
    public static final String PROVIDERID = "providerId";
    public static final String OAUTHMODE = "isOAuthMode";
    public static final String RUNNING = "Running";
    public static final String AZUREVIRTUALMACHINE_AZUREVMSERVICES_ROW = "AzureVirtualMachine_AzureVMServices_ROW";
    public static final String AZURE_CHILDTYPE_VIRTUALMACHINE = "VirtualMachines";
    public static final String AZURE_CHILDTYPE_STORAGEACCOUNTS = "StorageAccounts";
    public static final String STORAGE_RESOURCEGROUPNAME = "StorageResourceGroupName";
    public static final String STANDARD_ZRS = "Standard_ZRS";
    public static final String PREMIUM = "Premium";
    public static final String TIMESTAMP = "Timestamp";
    public static final String PARTITION_KEY = "PartitionKey";
    public static final String ROLE_INSTANCE = "RoleInstance";
    public static final String ROW_KEY = "RowKey";
    public static final String ROWKEY_USER_ALL = "user;All";
    public static final String ROWKEY_DATA = "data";
    /**
     * Read as a SimpleDateFormat pattern, the quoted T and 00 are literals, so a time of 14:37
     * becomes an hour part of T1400 and every minute within an hour maps to the same key.
     */
    public static final String HOUR_METRICS_DATEFORMAT = "yyyyMMdd'T'HH'00'";
    /**
     * The whole time part is a quoted literal, so every moment of a day formats to that day
     * followed by T0000, which makes the value depend only on the date.
     */
    public static final String CAPACITY_METRICS_DATEFORMAT = "yyyyMMdd'T0000'";
    public static final String BLOB = "Blob";
    public static final String TABLE = "Table";
    public static final String QUEUE = "Queue";
    public static final String FILE = "File";
    public static final String METRICTYPE_PERFORMANCE = "Performance";
    public static final String METRICTYPE_CAPACITY = "Capacity";
    public static final String CAPACITY_METRICS = "CapacityMetrics";
    /**
     * These four operators carry URL-encoded spaces (%20) on both sides, so joining a column name,
     * an operator and a value gives a query fragment such as PartitionKey%20ge%20 followed by the
     * value, with no further encoding step.
     */
    public static final String EQUAL = "%20eq%20";
    public static final String GREATER_THAN_OR_EQUAL = "%20ge%20";
    public static final String LESS_THAN_OR_EQUAL = "%20le%20";
    public static final String AND = "%20and%20";
    public static final String USERNAME = "UserName";
    public static final String PASSWORD = "Password";
    public static final String AUTHENTICATION = "authentication";
    public static final String ERROR = "error";
    public static final String STORAGE_ACC = "StorageAccount";
    public static final String STORAGE_KEY = "StorageKey1";
    public static final String AZURE_CHILDTYPE_SQLDATABASES = "SQLDatabases";
    public static final String SQLDBSERVERID = "DBServerID";
    public static final String SQLSERVERNAME = "DBServer";
    public static final String SQLDBNAME = "DBName";
    public static final String SQLDBDUSERNAME = "DBUserName";
    public static final String SQLDBPASSWORD = "DBPassword";
    //QueryIntelligence
    public static final String FINDTOPCPU = "SELECT TOP 10 * from (select ''AverageCPUused'' = total_worker_time / (qs.execution_count*1000), ''TotalCPUused'' = total_worker_time/1000, (total_elapsed_time/execution_count)/1000 AS ''AvgExeTime'', ''IndividualQuery'' = SUBSTRING (qt.text,(qs.statement_start_offset/2)+1,((CASE WHEN qs.statement_end_offset = -1 THEN LEN(CONVERT(NVARCHAR(MAX), qt.text)) * 2 ELSE qs.statement_end_offset END -qs.statement_start_offset)/2)+1),qs.last_execution_time,''DatabaseName'' =COALESCE(DB_NAME(qt.dbid),DB_NAME(CAST(pa.value as int))+''*'',''Resource'') FROM sys.dm_exec_query_stats qs CROSS APPLY sys.dm_exec_sql_text(qs.sql_handle) as qt OUTER APPLY sys.dm_exec_plan_attributes(plan_handle) pa WHERE attribute = ''dbid'')ss where ss.DatabaseName like ''{0}*'' ORDER BY ''AverageCPUused'' DESC";
    /**
     * Written as a MessageFormat pattern: {0} takes the database name and each doubled quote
     * collapses to one quote once formatted. The SUBSTRING cuts one statement out of its batch
     * text; the offsets count bytes of two-byte characters, hence the halving, and an end offset
     * of -1 means the end of the batch. Example: start 10 and end 30 give SUBSTRING(text, 6, 11).
     * The time columns are in microseconds, so dividing by 1000 gives milliseconds.
     */
    public static final String FINDTOPIO = "SELECT TOP 10 * from (select ''AverageIO'' = (total_logical_reads + total_logical_writes) / qs.execution_count,''TotalIO'' = (total_logical_reads + total_logical_writes), (total_elapsed_time/execution_count)/1000 AS ''AVGEXETIME'', ''IndividualQuery'' = SUBSTRING (qt.text,(qs.statement_start_offset/2)+1, ((CASE WHEN qs.statement_end_offset = -1 THEN LEN(CONVERT(NVARCHAR(MAX), qt.text)) * 2 ELSE qs.statement_end_offset END - qs.statement_start_offset)/2)+1) ,qs.last_execution_time, ''DatabaseName'' = COALESCE(DB_NAME(qt.dbid),DB_NAME(CAST(pa.value as int))+''*'',''Resource'') FROM sys.dm_exec_query_stats qs CROSS APPLY sys.dm_exec_sql_text(qs.sql_handle) as qt OUTER APPLY sys.dm_exec_plan_attributes(plan_handle) pa WHERE attribute = ''dbid'')ss where ss.DatabaseName like ''{0}*'' ORDER BY [AverageIO] DESC";
    /**
     * Differs from its neighbours: rows with a zero total_clr_time are dropped before ranking, and
     * the database name comes straight from DB_NAME(qt.dbid) with an equality test instead of the
     * COALESCE fallback and LIKE match.
     */
    public static final String FINDTOPCLR = "SELECT TOP 10 * from (select ''AverageCLRTime'' = total_clr_time / (execution_count*1000) ,''TotalCLRTime'' = total_clr_time/1000 , (total_elapsed_time/execution_count)/1000 AS ''AVGEXETIME'', ''IndividualQuery''= SUBSTRING (qt.text,(qs.statement_start_offset/2)+1,((CASE WHEN qs.statement_end_offset = -1 THEN LEN(CONVERT(NVARCHAR(MAX), qt.text)) * 2   ELSE qs.statement_end_offset END - qs.statement_start_offset)/2)+1) ,qs.last_execution_time, ''DatabaseName'' = DB_NAME(qt.dbid) FROM sys.dm_exec_query_stats as qs CROSS APPLY sys.dm_exec_sql_text(qs.sql_handle) as qt WHERE total_clr_time <> 0)ss where ss.DatabaseName = ''{0}'' ORDER BY ''AverageCLRTime'' DESC";
    /**
     * Ranks by raw execution_count, so a cheap statement that runs often outranks a slow one that
     * ran once; the average time column still divides elapsed time by the same count.
     */
    public static final String FINDFREQ = "SELECT TOP 10 * from (select ''Executioncount'' = execution_count , (total_elapsed_time/execution_count)/1000 AS ''AVGEXETIME'', ''IndividualQuery'' = SUBSTRING (qt.text,(qs.statement_start_offset/2)+1, ((CASE WHEN qs.statement_end_offset = -1 THEN LEN(CONVERT(NVARCHAR(MAX), qt.text)) * 2 ELSE qs.statement_end_offset END - qs.statement_start_offset)/2)+1) ,qs.last_execution_time, ''DatabaseName'' = COALESCE(DB_NAME(qt.dbid),DB_NAME(CAST(pa.value as int))+''*'',''Resource'') FROM sys.dm_exec_query_stats qs CROSS APPLY sys.dm_exec_sql_text(qs.sql_handle) as qt OUTER APPLY sys.dm_exec_plan_attributes(plan_handle) pa WHERE attribute = ''dbid'')ss where ss.DatabaseName like ''{0}*'' ORDER BY ''Executioncount'' DESC";
    /**
     * Time spent blocked is taken as elapsed time minus worker time; for example 9000 elapsed and
     * 4000 worker microseconds over 5 executions give an average of (9000-4000)/(5*1000) = 1
     * millisecond.
     */
    public static final String FINDBLOCK = "SELECT TOP 10 * from (select ''AverageTimeBlocked'' = (total_elapsed_time - total_worker_time) / (qs.execution_count*1000) ,''TotalTimeBlocked'' = (total_elapsed_time - total_worker_time)/1000 , (total_elapsed_time/execution_count)/1000 AS ''AVGEXETIME'', ''IndividualQuery'' = SUBSTRING (qt.text,(qs.statement_start_offset/2)+1, ((CASE WHEN qs.statement_end_offset = -1 THEN LEN(CONVERT(NVARCHAR(MAX), qt.text)) * 2 ELSE qs.statement_end_offset END - qs.statement_start_offset)/2)+1) ,qs.last_execution_time, ''DatabaseName'' =  COALESCE(DB_NAME(qt.dbid),DB_NAME(CAST(pa.value as int))+''*'',''Resource'') FROM sys.dm_exec_query_stats qs CROSS APPLY sys.dm_exec_sql_text(qs.sql_handle) as qt OUTER APPLY sys.dm_exec_plan_attributes(plan_handle) pa WHERE attribute = ''dbid'')ss where ss.DatabaseName like ''{0}*'' ORDER BY ''AverageTimeBlocked'' DESC";
    /**
     * The waiting_tasks_count > 0 filter is what keeps the AvgWait division from dividing by zero.
     * This pattern has plain single quotes and no slot, so it is only valid SQL if sent without
     * MessageFormat formatting, where a single quote would start quoted text.
     */
    public static final String FINDTOPWAITS = "SELECT top 10  [wait_type], [wait_time_ms] AS [Wait], [waiting_tasks_count] AS [WaitCount],[wait_time_ms] / [waiting_tasks_count] AS [AvgWait],[signal_wait_time_ms] AS [SignalWait] FROM sys.dm_os_wait_stats WHERE [wait_type] NOT IN ('BROKER_EVENTHANDLER','BROKER_RECEIVE_WAITFOR','BROKER_TASK_STOP','BROKER_TO_FLUSH','BROKER_TRANSMITTER','CHECKPOINT_QUEUE','CHKPT','CLR_AUTO_EVENT','CLR_MANUAL_EVENT','CLR_SEMAPHORE','DBMIRROR_DBM_EVENT','DBMIRROR_EVENTS_QUEUE','DBMIRROR_WORKER_QUEUE','DBMIRRORING_CMD','DIRTY_PAGE_POLL','DISPATCHER_QUEUE_SEMAPHORE','EXECSYNC','FSAGENT','FT_IFTS_SCHEDULER_IDLE_WAIT','FT_IFTSHC_MUTEX','HADR_CLUSAPI_CALL','HADR_FILESTREAM_IOMGR_IOCOMPLETION','HADR_LOGCAPTURE_WAIT','HADR_NOTIFICATION_DEQUEUE','HADR_TIMER_TASK','HADR_WORK_QUEUE','KSOURCE_WAKEUP','LAZYWRITER_SLEEP','LOGMGR_QUEUE','ONDEMAND_TASK_QUEUE','PWAIT_ALL_COMPONENTS_INITIALIZED','QDS_PERSIST_TASK_MAIN_LOOP_SLEEP','SLEEP_MASTERDBREADY','QDS_CLEANUP_STALE_QUERIES_TASK_MAIN_LOOP_SLEEP','REQUEST_FOR_DEADLOCK_SEARCH','RESOURCE_QUEUE','SERVER_IDLE_CHECK','SLEEP_BPOOL_FLUSH','SLEEP_DBSTARTUP','SLEEP_DCOMSTARTUP','SLEEP_MASTERMDREADY','SLEEP_MASTERUPGRADED','SLEEP_MSDBSTARTUP','SLEEP_SYSTEMTASK','SLEEP_TASK','SLEEP_TEMPDBSTARTUP','SNI_HTTP_ACCEPT','SP_SERVER_DIAGNOSTICS_SLEEP','SQLTRACE_BUFFER_FLUSH','SQLTRACE_INCREMENTAL_FLUSH_SLEEP','SQLTRACE_WAIT_ENTRIES','WAIT_FOR_RESULTS','WAITFOR','WAITFOR_TASKSHUTDOWN','WAIT_XTP_HOST_WAIT','WAIT_XTP_OFFLINE_CKPT_NEW_LOG','WAIT_XTP_CKPT_CLOSE','XE_DISPATCHER_JOIN','XE_DISPATCHER_WAIT','XE_TIMER_EVENT') AND [waiting_tasks_count] > 0 ORDER BY [wait_time_ms] DESC";
    /**
     * Like FINDTOPWAITS it uses plain single quotes and no slot; it ranks across all databases,
     * with no database filter, by average elapsed time per execution converted to milliseconds.
     */
    public static final String FINDSLOWRUNNINGQUERIES = "SELECT TOP 10 (total_elapsed_time/execution_count)/1000 AS 'Avg Exec Time in ms',max_elapsed_time/1000 AS 'MaxExecTime in ms' , min_elapsed_time/1000 AS 'MinExecTime in ms',qs.execution_count AS 'NumberOfExecs', (SELECT SUBSTRING(text,(statement_start_offset/2)+1,((CASE WHEN statement_end_offset = -1 then LEN(CONVERT(nvarchar(max), text)) * 2 ELSE statement_end_offset end -statement_start_offset)/2 )+1) FROM sys.dm_exec_sql_text(sql_handle) ) AS 'query_text', qs.last_execution_time FROM sys.dm_exec_query_stats qs ORDER BY 'Avg Exec Time in ms' DESC";
    public static final String CONTAINER = "insights-metrics-pt1m";
    public static final String DIAGBLOBNAME = "PT1H.json";
    public static final String SQLDATABASES_COUNT = "NumofAzureSQLDatabases";
    public static final String INVALIDINPUTS = "InvalidInputs";
    public static final String VALIDINPUTS = "ValidInputs";
    public static final String CONNECTIONFAILED = "ConnectionFailed";
    public static final String INVALIDCREDENTIAL = "InvalidCredential";
    public static final String AZURE_CHILDTYPE_SERVICEBUSES = "ServiceBus";
    public static final String ERROR_MESSAGE = "Message";
    public static final String ERROR_CODE = "Code";
    public static final String OAUTH_GRANTTYPE = "authCode";
    public static final String OAUTH_TOKENREQUESTMETHOD = "2";
    /**
     * A JSON object with a single resource key; the backslash-escaped quotes make the Java literal
     * hold valid JSON text.
     */
    public static final String OAUTH_TOKENREQPARAMS = "{\"resource\":\"https://management.azure.com/\"}";
    /**
     * Joining this start, a tenant id and OAUTH_TOKENURIENDS or OAUTH_AUTHURIENDS gives that
     * tenant's token or authorize endpoint; the tenant id supplies the path segment between them.
     */
    public static final String OAUTH_TOKENURISTARTS = "https://login.microsoftonline.com/";
    public static final String OAUTH_TOKENURIENDS = "/oauth2/token";
    public static final String OAUTH_AUTHURIENDS = "/oauth2/authorize";
    public static final String OAUTH_REQPARAMS = "&prompt=admin_consent";
    public static final String HOST_AZUREMANAGEMENT = "management.azure.com";
    public static final String HOST_TABLE_API = "table.core.windows.net";
    public static final String CLIENTSECRET = "ClientSecret";
    /**
     * An alternative token path: the ##tenantId## token has to be replaced before the result is
     * joined to HOST_ACCESSTOKEN.
     */
    public static final String TOKENURL = "/##tenantId##/oauth2/token";
    public static final String HOST_ACCESSTOKEN = "login.microsoftonline.com";
    public static final String HTTPS_HOST_AZUREMANAGEMENT = "https://management.azure.com";

    /**
     * These version strings do not feed the URL templates, which embed their api-version
     * literally, so changing a V constant leaves the requests unchanged.
     */
    public static final String V2019_11_01 = "2019-11-01";
    public static final String V2020_08_04 = "2020-08-04";
    /**
     * Both templates use ##name## tokens rather than {n} slots; every token, including ##action##
     * in the next one, must be replaced or the literal token is sent in the path.
     */
    public static final String URL_GETSUBSCRIPTION = "/subscriptions/##subscriptionId##?api-version=2019-11-01";
    public static final String URL_VMACTION = "/subscriptions/##subscriptionId##/resourceGroups/##resourceGroupName##/providers/Microsoft.Compute/virtualMachines/##vmName##/##action##?api-version=2019-12-01";

    //Table
    public static final String INSTANCETABLESTARTS = "<--childresource AzureVirtualMachine starts-->\n";
    public static final String INSTANCETABLEENDS = "<--childresource AzureVirtualMachine ends-->\n";
    /**
     * Holds eight pipe-separated columns, while VIRTUALMACHINE_TABLE_COLUMNS under the same start
     * marker holds twelve, so each row must have as many fields as the header that precedes it.
     */
    public static final String INSTANCETABLECOLUMNS = "Resource Name|Display Name|@Argument-subscriptionId|@Argument-VMName|@Argument-VMResourceID|"
         + "@Argument-ResourceGroupName|@Argument-EnableGuestOS|@Argument-allowEdit\n";
    public static final String STORAGEACCOUNTTABLESTARTS = "<--childresource AzureStorageAccount starts-->\n";
    public static final String STORAGEACCOUNTTABLEENDS = "<--childresource AzureStorageAccount ends-->\n";
    /**
     * Nine columns, against seven in STORAGEACCOUNT_TABLE_COLUMNS, although both follow the same
     * AzureStorageAccount start marker.
     */
    public static final String STORAGEACCOUNTTABLECOLUMNS = "Resource Name|Display Name|@Argument-SubscriptionID|@Argument-StorageAccName|@Argument-StorageAccKey|"
          + "@Argument-StorageResourceID|@Argument-StorageResourceGroupName|@Argument-Timeout|@Argument-allowEdit\n";
    public static final String PREMIUMSTORAGEACCOUNTTABLESTARTS = "<--table AzurePremiumStorageAccounts starts-->\n";
    public static final String PREMIUMSTORAGEACCOUNTTABLEENDS = "<--table AzurePremiumStorageAccounts ends-->\n";
    public static final String PREMIUMSTORAGEACCOUNTTABLECOLUMNS = "PremiumStorageName\t|ProvisioningState\t|ResourceGroup\t|Location\t|Status\n";
    public static final String SQLDATABASETABLESTARTS = "<--childresource AzureSQLDatabase starts-->\n";
    public static final String SQLDATABASETABLEENDS = "<--childresource AzureSQLDatabase ends-->\n";
    /**
     * Same eleven columns, in the same order, as SQLDATABASE_TABLE_COLUMNS.
     */
    public static final String SQLDATABASETABLECOLUMNS = "Resource Name|Display Name|@Argument-subscriptionId|@Argument-DBName|@Argument-DBUserName"
            + "|@Argument-DBPassword|@Argument-DBServer|@Argument-DBServerID|@Argument-ResourceGroupName|@Argument-Timeout|@Argument-allowEdit\n";

    /**
     * These four type names are the same names used inside the childresource markers and the XML
     * file names below, so renaming one side alone breaks that match.
     */
    public static final String MICROSOFTAZURE = "MicrosoftAzure";
    public static final String AZUREVIRTUALMACHINE = "AzureVirtualMachine";
    public static final String AZURESTORAGEACCOUNT = "AzureStorageAccount";
    public static final String AZURESQLDATABASE = "AzureSQLDatabase";
    public static final String AZUREARMSERVICEBUS = "AzureARMServiceBus";


    //windows metrics
    public Hashtable<String, String> windowsMetricsMap(){
        // Maps a Windows performance counter path to the metric name stored for it; a new
        // Hashtable is built per call, so changes a caller makes never reach other callers, and
        // Hashtable rejects null keys and values.
        Hashtable<String, String> metricsMap = new Hashtable<>();
        // Each doubled backslash is one character at run time, so this key reads as \Processor
        // Information(_Total)\% User Time.
        metricsMap.put("\\Processor Information(_Total)\\% User Time", "TotalProcessorUserTime");
        metricsMap.put("\\Processor Information(_Total)\\% Privileged Time", "TotalProcessorPriviledgedTime");
        metricsMap.put("\\Processor Information(_Total)\\Processor Frequency", "TotalProcessorFrequency");
        metricsMap.put("\\System\\Processes", "SystemProcessCount");
        metricsMap.put("\\System\\Context Switches/sec", "NumOfContextSwitchesPerSec");
        metricsMap.put("\\Process(_Total)\\Thread Count", "TotThreadCountofProcesses");
        metricsMap.put("\\Process(_Total)\\Handle Count", "TotObjHandleCountofProcesses");
        metricsMap.put("\\Memory\\Committed Bytes", "CommittedBytesMB");
        metricsMap.put("\\Memory\\Available Bytes", "AvailableBytesMB");
        metricsMap.put("\\Memory\\% Committed Bytes In Use", "CommittedBytesInUsePercent");
        metricsMap.put("\\Memory\\Page Faults/sec", "PageFaultsPerSec");
        metricsMap.put("\\Memory\\Pool Paged Bytes", "PoolPagedBytesMB");
        metricsMap.put("\\Memory\\Pool Nonpaged Bytes", "PoolNonpagedBytesMB");
        return metricsMap;
    }

    //linux metrics
    public Hashtable<String, String> linuxMetricsMap() {
        // Maps a Linux metric path under /builtin/ to a stored metric name, building a fresh
        // Hashtable per call like windowsMetricsMap.
        Hashtable<String, String> metricsMap = new Hashtable<>();
        metricsMap.put("/builtin/disk/averagereadtime", "LINUXAverageReadTime");
        metricsMap.put("/builtin/disk/averagewritetime", "LINUXAverageWriteTime");
        metricsMap.put("/builtin/memory/availablememory", "LINUXAvailableMemory");
        metricsMap.put("/builtin/memory/percentusedswap", "LINUXPercentUsedSwap");
        metricsMap.put("/builtin/memory/usedmemory", "LINUXUsedMemory");
        metricsMap.put("/builtin/memory/percentavailablememory", "LINUXPercentAvailableMemory");
        metricsMap.put("/builtin/processor/percentidletime", "LINUXPercentIdleTime");
        metricsMap.put("/builtin/processor/percentiowaittime", "LINUXPercentIOWaitTime");
        metricsMap.put("/builtin/processor/percentprocessortime", "LINUXPercentProcessorTime");
        return metricsMap;
    }

    //XMLS
    public static final String FRAMEWORK_XML_AZUREVIRTUALMACHINE = "."+File.separator +"conf"+File.separator+"MicrosoftAzureConfigurations"+File.separator+"AzureVirtualMachine.xml";
    public static final String FRAMEWORK_XML_AZUREARMSERVICEBUS ="."+File.separator +"conf"+File.separator +"MicrosoftAzureConfigurations"+File.separator+"AzureARMServiceBus.xml";
    public static final String FRAMEWORK_XML_AZURESQLDATABASE = "."+File.separator +"conf"+File.separator+"MicrosoftAzureConfigurations"+File.separator+"AzureSQLDatabase.xml";

    public static final String FRAMEWORK_XML_AZURESTORAGEBLOBSERVICE = "."+File.separator +"conf"+File.separator+"MicrosoftAzureConfigurations"+File.separator +"AzureStorageBlobService.xml";
    public static final String FRAMEWORK_XML_AZURESTORAGETABLESERVICE = "."+File.separator +"conf"+File.separator+"MicrosoftAzureConfigurations"+File.separator +"AzureStorageTableService.xml";
    public static final String FRAMEWORK_XML_AZURESTORAGEFILESERVICE = "."+File.separator +"conf"+File.separator+"MicrosoftAzureConfigurations"+File.separator +"AzureStorageFileService.xml";
    public static final String FRAMEWORK_XML_AZURESTORAGEQUEUESERVICE = "."+File.separator +"conf"+File.separator+"MicrosoftAzureConfigurations"+File.separator +"AzureStorageQueueService.xml";
    public static final String FRAMEWORK_XML_AZURESTORAGECAPACITYMETRICS = "." + File.separator + "conf" + File.separator + "MicrosoftAzureConfigurations" + File.separator + "AzureStorageCapacityMetrics.xml";

    public static final int AZUREVMACTIONAUDITID = 252;


    //VIRTUAL MACHINE
    public static final String V2021_03_01 = "2021-03-01";

    /**
     * The {0} slot takes a full resource ID path, and $expand=instanceView asks for the run-time
     * instance view in the same response instead of a second call.
     */
    public static final String URL_GETAZUREVIRTUALMACHINE = "{0}?$expand=instanceView&api-version=2021-03-01";
    public static final String URL_GETAZURENETWORKINTERFACE = "{0}?api-version=2020-11-01";

    //Starts Disk Details
    public static final String VM_DISKSPACE_STARTS = "<--table DiskSpace starts-->\n";
    /**
     * Two tab-and-pipe separated columns written between VM_DISKSPACE_STARTS and
     * VM_DISKSPACE_ENDS.
     */
    public static final String VM_DISKSPACE_HEADERS = "DiskName\t|DiskSize\n";
    public static final String VM_DISKSPACE_ENDS ="<--table DiskSpace ends-->\n";
   //Ends Disk Details


    //STORAGE ACCOUNT

    public static final String V2021_01_01 = "2021-01-01";

    public static final String URL_GETAZURESTORAGEACCOUNTLIST = "/subscriptions/{0}/providers/Microsoft.Storage/storageAccounts?api-version=2021-01-01";
    /**
     * The {0} slot takes a storage account resource ID, to which /listKeys is appended.
     */
    public static final String URL_GETAZURESTORAGEACCOUNTKEY = "{0}/listKeys?api-version=2021-01-01";

    public static final String NOTRUNNING = "NotRunning";

    //SERVICE BUS

    public static final String NAMESPACENAME = "Namespace";

    public static final String V2017_04_01 = "2017-04-01";
    public static final String SERVICEBUSNAMESPACE = "Microsoft.ServiceBus/namespaces";
    /**
     * The {0} slot takes the subscription id; the list spans every resource group in it.
     */
    public static final String URL_GETAZURESERVICEBUSNAMESPACES = "/subscriptions/{0}/providers/Microsoft.ServiceBus/namespaces?api-version=2017-04-01";
    /**
     * The namespace detail path below carries no query, so this suffix has to be appended to it.
     */
    public static final String SB_API_VERSION = "?api-version=2017-04-01";
    public static final String URL_GETSERVICEBUSDETAILS = "/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.ServiceBus/namespaces/{2}";
    public static final String URL_GETTOPICSBYNAMESPACE = "/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.ServiceBus/namespaces/{2}/topics?api-version=2017-04-01";
    public static final String URL_GETQUEUESBYNAMESPACE = "/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.ServiceBus/namespaces/{2}/queues?api-version=2017-04-01";
    /**
     * Evaluated at class initialization, since it calls EnterpriseUtil.encodeString and so is not
     * a compile-time constant. Slots are: {0} resource ID, {1} interval, {2} metric namespace, {3}
     * metric names, {4} timespan and {5} entity name; the doubled quotes around {5} become single
     * quotes after formatting, so the entity filter compares against a quoted name.
     */
    public static final String URL_AZUREMONITOR = "{0}/providers/microsoft.insights/metrics?api-version="+EnterpriseUtil.encodeString("2018-01-01")+"&interval={1}&metricnamespace={2}&aggregation="+EnterpriseUtil.encodeString("Average,Total")+"&metricnames={3}&timespan={4}&"+ EnterpriseUtil.encodeString("$filter")+"="+EnterpriseUtil.encodeString("EntityName eq ")+"''{5}''";
    public static final String URL_AZURERESOURCES = "/subscriptions/{0}/resources?api-version=2020-10-01";
    /**
     * Eight comma-separated metric names, in the comma-joined form the {3} metricnames slot above
     * takes.
     */
    public static final String SB_ENTITY_METRICNAMES="IncomingMessages,IncomingRequests,OutgoingMessages,ScheduledMessages,ServerErrors,SuccessfulRequests,ThrottledRequests,UserErrors";
    public  static final String SERVICEBUS_TABLE_STARTS="<--childresource AzureARMServiceBus starts-->\n";
    public static final String SERVICEBUS_TABLE_COLUMNS="Resource Name|Display Name|@Argument-Namespace|@Argument-ResourceGroupName\n";
    public static final String SERVICEBUS_TABLE_ENDS="<--childresource AzureARMServiceBus ends-->\n";
    public static final String SERVICEBUS_TOPIC_TABLE_STARTS = "<--table Topic Metrics starts-->\n";
    /**
     * Eighteen columns, each prefixed Topic-; rows have to supply values in this order for the
     * header to line up.
     */
    public static final String SERVICEBUS_TOPIC_TABLECOLUMNS = "Topic-Name|Topic-Status|Topic-maxSizeMB|Topic-usedSizeMB|Topic-freeSizeMB|Topic-SubscriptionCount|Topic-ActiveMessageCount|Topic-DeadLetterMessageCount"
            + "|Topic-TransferMessageCount|Topic-TransferDeadLetterMessageCount|Topic-IncomingRequests|Topic-SuccessfulRequests|Topic-ThrottledRequests"
            + "|Topic-IncomingMessages|Topic-OutgoingMessages|Topic-ScheduledMessages|Topic-UserErrors|Topic-ServerErrors\n";
    public static final String SERVICEBUS_TOPIC_TABLE_ENDS = "<--table Topic Metrics ends-->\n";

    public static final String SERVICEBUS_QUEUE_TABLE_STARTS = "<--table Queue Metrics starts-->\n";
    /**
     * Eighteen columns, the queue form of the topic header, with MessageCount where the topic
     * header has SubscriptionCount.
     */
    public static final String SERVICEBUS_QUEUE_TABLECOLUMNS = "Queue-Name|Queue-Status|Queue-maxSizeMB|Queue-usedSizeMB|Queue-freeSizeMB|Queue-MessageCount|Queue-ActiveMessageCount|Queue-DeadLetterMessageCount"
            + "|Queue-TransferMessageCount|Queue-TransferDeadLetterMessageCount|Queue-IncomingRequests|Queue-SuccessfulRequests|Queue-ThrottledRequests"
            + "|Queue-IncomingMessages|Queue-OutgoingMessages|Queue-ScheduledMessages|Queue-UserErrors|Queue-ServerErrors\n";
    public static final String SERVICEBUS_QUEUE_TABLE_ENDS = "<--table Queue Metrics ends-->\n";
    /**
     * Ends with an equals sign, so appending a number gives a line like NumofAzureServiceBuses=3;
     * SQLDATABASES_COUNT has no equals sign and so needs one added by the caller.
     */
    public static final String SERVICEBUS_COUNT = "NumofAzureServiceBuses=";
    /**
     * Four entity metric names; the Azure monitor request above asks for both Average and Total
     * aggregation, and these names mark which metrics are read by their Average.
     */
    public static final String[] ENTITYMETRICS_WITHAVERAGESTATISTICS={"Messages","ActiveMessages","DeadletteredMessages","ScheduledMessages"};

    //SQL DATABASE

    public static final String V2020_08_01 = "2020-08-01";

    /**
     * Uses the preview version, which differs from V2020_08_01, so the SQL requests carry the
     * -preview suffix.
     */
    public static final String SQLDATABASE_API_VERSION = "?api-version=2020-08-01-preview";
    public static final String URL_GETAZURESQLSERVERLIST = "/subscriptions/{0}/providers/Microsoft.Sql/servers?api-version=2020-08-01-preview";
    public static final String URL_GETAZURESQLDATABASELIST = "/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.Sql/servers/{2}/databases?api-version=2020-08-01-preview";
    /**
     * Carries no query string, so SQLDATABASE_API_VERSION has to be appended; slots are
     * subscription, resource group, server and database.
     */
    public static final String URL_GETAZURESQLDATABASE = "/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.Sql/servers/{2}/databases/{3}";
    public static final String SQLDATABASE_TABLE_STARTS = "<--childresource AzureSQLDatabase starts-->\n";
    public static final String SQLDATABASE_TABLE_COLUMNS = "Resource Name|Display Name|@Argument-subscriptionId|@Argument-DBName|@Argument-DBUserName"
            + "|@Argument-DBPassword|@Argument-DBServer|@Argument-DBServerID|@Argument-ResourceGroupName|@Argument-Timeout|@Argument-allowEdit\n";

    public static final String SQLDATABASE_TABLE_ENDS = "<--childresource AzureSQLDatabase ends-->\n";



    //Azure Storage Account
    public static final String STORAGEACCOUNT_API_VERSION = "?api-version=2021-01-01";
    /**
     * Holds the same string as URL_GETAZURESTORAGEACCOUNTLIST, so either constant yields the same
     * request.
     */
    public static final String URL_GETAZURESTORAGEACCLIST = "/subscriptions/{0}/providers/Microsoft.Storage/storageAccounts?api-version=2021-01-01";
    /**
     * Carries no query string; STORAGEACCOUNT_API_VERSION has to be appended.
     */
    public static final String URL_GETAZURESTORAGEACCOUNT = "/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.Storage/storageAccounts/{2}";
    public static final String STORAGEACCOUNT_TABLE_STARTS="<--childresource AzureStorageAccount starts-->\n";

    /**
     * Seven columns: no key and no timeout column, unlike the nine-column
     * STORAGEACCOUNTTABLECOLUMNS.
     */
    public static final String STORAGEACCOUNT_TABLE_COLUMNS = "Resource Name|Display Name|@Argument-SubscriptionID|@Argument-StorageAccName|@Argument-StorageResourceID|@Argument-StorageResourceGroupName|@Argument-allowEdit\n";

    /**
     * Has no trailing newline, unlike the other markers, so whatever is written next lands on the
     * same line.
     */
    public static final String STORAGEACCOUNT_TABLE_ENDS="<--childresource AzureStorageAccount ends-->";
    public static final String PREMIUMACCOUNT_COUNT = "NumofAzurePremiumStorageAccounts=";
    public static final String STANDARADACCOUNT_COUNT = "NumofAzureStandardStorageAccounts=";
    public static final String PREMIUM_STORAGEACCOUNT_TABLE_STARTS = "<--table AzurePremiumStorageAccounts starts-->\n";
    public static final String PREMIUM_STORAGEACCOUNT_TABLE_ENDS = "<--table AzurePremiumStorageAccounts ends-->\n";
    /**
     * Identical to PREMIUMSTORAGEACCOUNTTABLECOLUMNS, as are the start and end markers above it.
     */
    public static final String PREMIUM_STORAGEACCOUNT_TABLE_COLUMNS = "PremiumStorageName\t|ProvisioningState\t|ResourceGroup\t|Location\t|Status\n";

    //Virtual Machine

    public static final String V2020_12_01 = "2020-12-01";
    public static final String URL_GETAZUREVIRTUALMACHINELIST = "/subscriptions/{0}/providers/Microsoft.Compute/virtualMachines?api-version=2020-12-01";
    /**
     * Slots are subscription, resource group and VM name; this path returns the instance view
     * alone, while URL_GETAZUREVIRTUALMACHINE folds it into the full VM response.
     */
    public static final String URL_GETAZUREVIRTUALMACHINEINSTANCEVIEW = "/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.Compute/virtualMachines/{2}/instanceView?api-version=2020-12-01";

    public static final String VIRTUALMACHINE_API_VERSION = "?api-version=2020-12-01";
    /**
     * Carries no query string, so VIRTUALMACHINE_API_VERSION has to be appended.
     */
    public static final String URL_GETAZUREVM = "/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.Compute/virtualMachines/{2}";

    public static final String VIRTUALMACHINE_TABLE_STARTS = "<--childresource AzureVirtualMachine starts-->\n";

    /**
     * Twelve columns, adding Timeout, UserName, Password and IsDiagnosticsEnabled to the eight in
     * INSTANCETABLECOLUMNS.
     */
    public static final String VIRTUALMACHINE_TABLE_COLUMNS = "Resource Name|Display Name|@Argument-subscriptionId|@Argument-VMName|@Argument-VMResourceID"
            + "|@Argument-ResourceGroupName|@Argument-Timeout|@Argument-EnableGuestOS|@Argument-UserName|@Argument-Password|@Argument-allowEdit|@Argument-IsDiagnosticsEnabled\n";

    public static final String VIRTUALMACHINE_TABLE_ENDS = "<--childresource AzureVirtualMachine ends-->\n";

    /**
     * Both VM count prefixes end in an equals sign so that a count can be appended directly,
     * giving for example NumofAzureVMsRunning=4.
     */
    public static final String VM_PROVISIONED_COUNT = "NumOfAzureVMsProvisioned=";
    public static final String VM_RUNNING_COUNT = "NumofAzureVMsRunning=";
}
