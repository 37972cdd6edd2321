/*
 * Starts the module in a fixed order. init reads optional settings and sets up logging. It then
 * gives each framework API facade its module implementation, and loads the SQL query files and the
 * agent configuration. Next it runs the service pack updates, schedules partition swapping and
 * raw-data retention, and seeds agent communication times into the cache. Missing schema or agent
 * configuration files throw RuntimeException and stop startup. Query files must be loaded into
 * SQLQueryAPI before updateCommunicationTime runs, because it builds its SQL from named queries
 * held there.
 */
package com.calvodex.apminsight.apm.initializer;

import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.fault.FaultUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.apminsight.apm.ApmI18NHandler;
import com.calvodex.apminsight.apm.InsightCacheForAPM;
import com.calvodex.apminsight.apm.attribute.APMAttrAndThresholdManager;
import com.calvodex.apminsight.apm.datamgmt.APMInsightDataManager;
import com.calvodex.apminsight.apm.db.APMQueryEnv;
import com.calvodex.apminsight.apm.mo.ApmInsightMOManager;
import com.calvodex.apminsight.apm.server.APMInsightDataProcessor;
import com.calvodex.apminsight.apm.util.ApmInsightLicenseUtil;
import com.calvodex.apminsight.apm.util.ApmReferencedUtil;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.logging.LoggingConfig;
import com.calvodex.apminsight.common.logging.LoggingConstants;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.common.util.Utils;
import com.calvodex.apminsight.framework.datamgmt.DataManagementHandler;
import com.calvodex.apminsight.framework.datamgmt.DataManagementPolicy;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.QueryEnvironment;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.db.TemplateAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.attributes.Attribute;
import com.calvodex.apminsight.server.attributes.AttributeAndThresholdAPI;
import com.calvodex.apminsight.server.attributes.ScheduledAttributeUpdater;
import com.calvodex.apminsight.server.config.AgentConfigAPI;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dataprocessor.DataProcessorAPI;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.mo.ApmInsightAgentManagerAPI;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class Initializer {

    /**
     * Set once in init and passed to SQLQueryAPI.initialize, so both refer to the same environment
     * instance.
     */
    private static QueryEnvironment queryEnv = null;
    private static boolean isInitialized;
    /**
     * Only files in the conf directory whose names start with this prefix and end in "xml" are
     * loaded as query files.
     */
    private static final String QUERYFILE_PREFIX = "APMInsight_";
    /**
     * Property key whose value is in minutes; loadPropertiesFile converts it to milliseconds.
     */
    public static final String ATTRIBUTE_SCHEDULED_UPDATE_INTERVAL = "attribute.update.timeinterval";
    /**
     * Used both as the key in apminsight.properties and as the JVM system property name it is
     * copied to.
     */
    public static final String TRACES_DIR = "apminsight.tracesdir";


    /**
     * The order of steps matters: the facades are initialized before the files that use them are
     * loaded, and later steps read the database through those facades.
     */
    public static void init() {
        AMLog.debug("APMInsight - Going to initialize APMInsight module");
        // Runs before logger initialization, so a level read from the file is already stored in
        // LoggingConfig when the collector logger is set up.
        loadPropertiesFile();
        APMInsightLogger.initialize(LoggingConfig.COLLECTOR_LOGGER);
        try {
            // Keeps module log records out of the parent or console handlers; if this fails, the
            // error is only logged and startup continues.
            APMInsightLogger.getLogger().setUseParentHandlers(false);
            APMInsightLogger.getClientLogger().setUseParentHandlers(false);
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("APMInsight Initializer :: Disabling parent/console logger failed :: " + e.getMessage());
        }
        queryEnv = new APMQueryEnv();
        SQLQueryAPI.initialize(queryEnv);
        I18NHandlerApi.init(new ApmI18NHandler());
        InsightUtilApi.init(new ApmReferencedUtil(), ApmInsightLicenseUtil.getInstance());
        AttributeAndThresholdAPI.init(new APMAttrAndThresholdManager());
        ApmInsightAgentManagerAPI.init(new ApmInsightMOManager());
        DataProcessorAPI.init(new APMInsightDataProcessor());
        APMInsightCacheAPI.init(new InsightCacheForAPM());
        // Throws RuntimeException when the schema is missing or loading fails, which aborts the
        // rest of init.
        loadQueryConfigFiles();
        loadAgentConfigFile();
        APMInsightServicePackFixes.update();
        initializePartitions();
        initializeDataManagement();
        // The scheduled attribute updater starts only when at least one application is stored.
        if (!APMInsightDBUtil.getAllApplicationInfo().isEmpty()) {
            ScheduledAttributeUpdater.init();            
        }
        addAvailHealthAttrIdsToFault();
        loadCommunicationTime();
    }

    
    /**
     * If the file cannot be read, props stays null and none of the three settings are applied, so
     * the existing values remain. A non-numeric interval makes Long.parseLong throw, and this
     * method does not catch that.
     */
    private static void loadPropertiesFile() {
        File propFile = new File("apminsight/conf/apminsight.properties");
        Properties props = null;
        try {
            props = Utils.getContentAsProps(propFile);
        } catch (IOException e) {
            AMLog.debug("Unable to read the file :: " + propFile.getAbsolutePath());
        }

        if (props != null) {
            System.setProperty(TRACES_DIR, props.getProperty(TRACES_DIR, "apminsight"));
            // Minutes to milliseconds: the default "5" gives 5 * 60 * 1000 = 300000 ms.
            ScheduledAttributeUpdater.attributeScheduledUpdateInterval = Long.parseLong(props.getProperty(ATTRIBUTE_SCHEDULED_UPDATE_INTERVAL, "5")) * 60  * 1000;
            LoggingConfig.setLevel(Level.parse(props.getProperty("apminsight.log.level",LoggingConstants.LOG_LEVEL_DV.getName())));
        }
    }

    /**
     * PostgreSQL is checked first, then SQL Server; any other database falls back to the MySQL
     * directory.
     */
    public static String getDBDirName(){
        if (DBQueryUtil.isPgsql()) {
            return "PGSQL";
        }
        if (DBQueryUtil.isMssql()) {
            return "MSSQL";
        }
        return "MySQL";
    }

    private static void loadQueryConfigFiles() {
        // Resolves, for example, to conf/PGSQL/APMInsight-DatabaseSchema.xml under AIM_ROOT on
        // PostgreSQL.
        File schemaFile = new File(NmsUtil.AIM_ROOT + "conf/" + getDBDirName() + "/APMInsight-DatabaseSchema.xml");
        if (!schemaFile.exists()) {
            throw new RuntimeException("APMInsight schema file is not present in the location " + schemaFile.getAbsolutePath());
        }
        List<String> sqlFiles = new ArrayList<>();
        // The schema is added first, so it is loaded ahead of the query files.
        sqlFiles.add(schemaFile.getAbsolutePath());
        File confDir = new File(NmsUtil.AIM_ROOT + "/conf");
        File[] queryConfFiles = confDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // The check is endsWith("xml") without a dot, so "APMInsight_Queries.xml" matches
                // and "Other.xml" does not.
                return name.startsWith(QUERYFILE_PREFIX) && name.endsWith("xml");
            }
        });
        for (File queryConfFile : queryConfFiles) {
            sqlFiles.add(queryConfFile.getAbsolutePath());
        }
        try {
            AMLog.debug("APMInsight - SQLFiles to be loaded are " + sqlFiles);
            SQLQueryAPI.loadSQLFiles(sqlFiles.toArray(new String[sqlFiles.size()]));
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException("Failed to load the sql files", ex);
        }
        AMLog.debug("Successfully loaded the query configuration files");
        AMLog.debug("Queries that are loaded are " + TemplateAPI.configMap);
    }

    /**
     * The partition table swapper is scheduled only when the id list is non-null and non-empty.
     */
    private static void initializePartitions() {
        List<Long> applicationIdsList = InsightUtilApi.getAllApplicationIds();
        if (applicationIdsList != null && applicationIdsList.size() > 0) {
            InsightUtilApi.schedulePartitionTablesSwapperTask();
        }
    }

    private static void initializeDataManagement() {
        DataManagementPolicy dmPolicy = new DataManagementPolicy();
        // Converts the retention period from days to milliseconds: 7 days gives 7 * 86400000 =
        // 604800000 ms.
        long retention = (InsightUtilApi.getRawDataRetentionPeriod())*24*60*60*1000L;
        dmPolicy.setRetentionFor(DataType.RAW, retention);

        APMInsightDataManager dataManager = new APMInsightDataManager(dmPolicy);
        DataManagementHandler.getInstance().register(dataManager);
    }

    /**
     * For each resource type with base attributes, looks up its availability and health attribute
     * ids. The pair goes to FaultUtil only when neither lookup returned -1. Any exception ends the
     * loop and is only printed.
     */
    public static void addAvailHealthAttrIdsToFault(){
    try {
    	for (ResourceType resourceType : EnumSet.allOf(ResourceType.class)) {
    		Long availAttrId, healthAttrId;
    		// Both start at -1 so that types without base attributes are never registered.
    		availAttrId = healthAttrId = -1L;
    		if(resourceType.hasBaseAttributes()) {
    			availAttrId = AttributeAndThresholdAPI.getAttributeResId(Attribute.AVAILABILITY, resourceType);
    			healthAttrId = AttributeAndThresholdAPI.getAttributeResId(Attribute.HEALTH, resourceType);
    			if(availAttrId != -1 && healthAttrId != -1) {	
    			FaultUtil.singleHealthandAvailId(availAttrId.toString(),healthAttrId.toString());
    			}
    		}
    	}
    }catch (Exception e) {
    	e.printStackTrace();
    }
    }
   
    /**
     * Seeds the cache for each stored application and then for each of its instances. An exception
     * stops the remaining ids and is only logged.
     */
    public static void loadCommunicationTime() {
    	try
    	{
		    if(!APMInsightDBUtil.getAllApplicationInfo().isEmpty()){
			     Map<Long, ApplicationInfo> infoMap = APMInsightDBUtil.getAllApplicationInfo();
		    	 for(ApplicationInfo appInfo : infoMap.values()) {    		
		    		Long applicationId = appInfo.getApplicationId();
		    	    updateCommunicationTime(applicationId);
		    		Long[] insIds = APMInsightDBUtil.getInstanceIdsForAppId(applicationId);
		    		for (Long insId  : insIds) {
		    			updateCommunicationTime(insId);
		    		}
		    	 }
		     }
    	}
    	catch (Exception e) {    		
    		AMLog.debug("[Initializer] : [loadCommunicationTime] Exception while fetching resource id  "+e.getMessage());
    		e.printStackTrace();
    	}
    }
    
    /**
     * Only when the cached value converts to -1 does this query the database. Callers are not
     * notified of failures, because exceptions are caught and logged here.
     */
    public static void updateCommunicationTime(Long resourceId)
    {
    	try
    	{
    		String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("AGENT_COMMUNICATION_TIME", resourceId);
			Long lastCommunication = StringUtils.getAsLong(APMInsightCacheAPI.getSimpleValue(cacheKey));		    	
	    	if (lastCommunication == -1L) {
	    		// An instance id maps to its application. If the lookup returns -1, the id itself
	    		// is treated as the application id, which covers calls made with an application
	    		// id.
	    		Long applicationId = APMInsightDBUtil.getAppIdForInsId(resourceId);
	    		if(applicationId == -1) {
	    			applicationId = resourceId;
	    		}
	    		// Raw apdex data can be spread across several partition tables, so one
	    		// collection-time query is built per table.
	    		String[] tableNames = DefaultPartitionHandler.getTables(APMDataTableType.INS_APDEX_DATA, DataType.RAW, applicationId);
    			String query=null;
    			List<String> queryList = new ArrayList<String>();
    			for(String tableName :tableNames){
    				query = SQLQueryAPI.getSQLString("get.collection.time", new Object[]{tableName});
    				queryList.add(query);
    			}
    			// The per-table queries are combined into one union, and the last-communication
    			// query wraps it, so a single round trip covers all partitions.
    			String unionQuery=StringUtils.getUnionQuery(queryList);
    			String lastCommunicationQuery = SQLQueryAPI.getSQLString("get.last.communication.time", new Object[]{unionQuery});
    			// Runs against the raw-data database adapter, which is where the partition tables
    			// are stored.
    			Object lcObj = SQLQueryAPI.getFirstValue(lastCommunicationQuery, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
    		    // A null result, for example when there is no data yet, leaves the cache value
    		    // unchanged.
    		    if(lcObj!=null)
    		    {
    		    	lastCommunication=StringUtils.getAsLong(lcObj.toString());
    		    	AttributeAndThresholdAPI.updateAgentCommunicationTime(resourceId,lastCommunication);
    		    }
        	}
    	}
    	catch (Exception e) {
			AMLog.debug("[Initializer] : [updateCommunicationTime] Exception while updating communication time in cache  "+e.getMessage());
			e.printStackTrace();
		}
    }

    /**
     * Builds AIM_ROOT + apminsight/conf/APMInsight-AgentConfig.xml using the platform separator. A
     * missing file or a load failure throws RuntimeException, so init stops before the service
     * pack updates.
     */
    private static void loadAgentConfigFile(){
        AMLog.debug("APMInsight - agent configurations loading....");
        StringBuffer configFileName = new StringBuffer(NmsUtil.AIM_ROOT + "");
        configFileName.append("apminsight").append(File.separator).append("conf").append(File.separator).append("APMInsight-AgentConfig.xml");
        File configFile = new File(configFileName.toString());
        if (!configFile.exists()) {
            AMLog.debug("APM Insight Initializer :: APMInsight-AgentConfig.xml file does not exist.");
            throw new RuntimeException("APMInsight schema file is not present in the location " + configFile.getAbsolutePath());
        }
        try {
            AgentConfigAPI.loadConfigFile(configFile.getAbsolutePath());
        }catch (Exception e){
            AMLog.debug("APM Insight Initializer :: exception occured....",e);
            e.printStackTrace();
            throw new RuntimeException("Failed to load the agent configuration file", e);
        }
        AMLog.debug("APMInsight - agent configurations are"+configFile+" Successfully loaded " );
    }

}
