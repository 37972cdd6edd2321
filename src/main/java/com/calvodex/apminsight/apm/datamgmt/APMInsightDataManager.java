/*
 * Runs periodic cleanup of trace directories and raw data. dropTraces takes a retention in days
 * from global config, defaulting to 10, and collects date directories under each instance folder
 * of TRACE_HOME that are older than the cutoff; it clears trace info in the database before
 * deleting those directories. dropDataTables drops partition tables older than the raw-data
 * retention and then their partition entries. It then, for retentions of at least 30 days, finds
 * applications over each limitable resource's license limit and deletes their resources with no
 * usage in a look-back window. Each stage catches and logs its own errors, so later stages still
 * run.
 */
package com.calvodex.apminsight.apm.datamgmt;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.FileUtil;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.datamgmt.DataManagementPolicy;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.dao.ResourceLimit;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.datamgmt.AbstractDataManager;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class APMInsightDataManager extends AbstractDataManager {
	
	public APMInsightDataManager(DataManagementPolicy dmPolicy) {
		super(dmPolicy);
	}
	
	@Override
	public void dropTraces() {
		// -1 marks "no usable value"; an empty setting or one that fails to parse leaves it at -1,
		// and the default is applied below.
		long retentionTimeMillis = -1;
		try {
			String tracesRetentionStr = DBUtil.getGlobalConfigValue("am.apminsight.traces.retentionperiod");
			if(tracesRetentionStr != null && !"".equals(tracesRetentionStr)) {
				int tracesRetentionDays = Integer.parseInt(tracesRetentionStr);
				// For example, "7" gives 7 × 86,400,000 = 604,800,000 ms.
				retentionTimeMillis = tracesRetentionDays * 24*60*60*1000L;
			}
		}catch(Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "APMInsight Cleanup :: Exception occurred while cleaning up traces :: ", e);
		}

		// setting default if nothing is fetched
		if(retentionTimeMillis == -1) {
			// 10 days = 864,000,000 ms.
			retentionTimeMillis=(10*24*60*60*1000L);
		}
		final long currentTime = System.currentTimeMillis();
		final long deleteBeforeMillis = currentTime - retentionTimeMillis;
		// Used only to format the cutoff for the log lines.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		AMLog.debug("APMInsight Cleanup :: Traces :: Cleanup initiated. Deleting Traces older than " +  " :: " + dateFormat.format(new Date(deleteBeforeMillis)));
		File traceDir = new File(TRACE_HOME);
		// listFiles returns files as well as directories; only directories are scanned for date
		// folders.
		File[] instanceFoldersToDelete = traceDir.listFiles();
		List<File> dateDirsToDelete = new LinkedList<File>();
		// listFiles returns null when the trace directory does not exist
		if(instanceFoldersToDelete == null) {
			instanceFoldersToDelete = new File[0];
		}
		for(File instanceDir : instanceFoldersToDelete) {
			if(instanceDir.isDirectory()) {
				// Accepts a child only when its name parses with TRACE_DIR_FMT to a time strictly
				// before the cutoff; names that fail to parse are logged and kept.
				File[] dateDirectoriesToDelete = instanceDir.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						try {
							Date dateDir = APMInsightConstants.TRACE_DIR_FMT.parse(name);
							return dateDir.getTime()<deleteBeforeMillis;
						}catch(Exception ex) {
							ex.printStackTrace();
							APMInsightLogger.getLogger().log(Level.SEVERE,"APMInsight Cleanup :: Exception occurred while checking trace entries to delete for date :: "+name,ex);
						}
						return false;
					}
				});
				// listFiles returns null if the instance folder cannot be read, in which case that
				// folder adds nothing.
				if(dateDirectoriesToDelete != null) {
					dateDirsToDelete.addAll(Arrays.asList(dateDirectoriesToDelete));
				}
			}
		}

		if(dateDirsToDelete.size()>0) {
			// Called once and only when at least one date directory qualifies, before any
			// directory is removed; it gets no list, so what it clears is decided by the inherited
			// method.
			dropTracesInfoFromDB();

			for(File dateDirToDelete : dateDirsToDelete) {
				// A failure deleting one directory is logged and the loop goes on to the next.
				try {
					FileUtil.getInstance();
					FileUtil.deleteDirectory(dateDirToDelete);
				}catch(Exception ex) {
					APMInsightLogger.getLogger().log(Level.SEVERE, "APMInsight Cleanup :: Exception occured while deleting entries for traces of date :: "+dateDirToDelete,ex);
				}
			}
		}
		AMLog.debug("APMInsight Cleanup :: Traces :: Cleanup completed. Deleted Traces older than :: " +dateFormat.format(new Date(deleteBeforeMillis)) + " :: Time taken for cleanup :: "+(System.currentTimeMillis()-currentTime)+"ms");

	}


	/**
	 * Drops raw data tables older than the retention period along with their partition entries.
	 * Cleans up data and resources which have not reported data frequently.
	 */
	@Override
	public void dropDataTables() {
		long startTime = System.currentTimeMillis();
		String[] tablesToPurge = getTablesToPurge();
		// getTablesToPurge returns an empty array on failure, so this check also skips the drop
		// when the lookup failed.
		if(tablesToPurge != null && tablesToPurge.length > 0) {
			// Partition entries are deleted only after dropData returns normally; if the drop
			// throws, the entries for those tables remain.
			try {
				// drop apm tables
				dropData(tablesToPurge);
				//drop partitions meta data
				dropTablesMetaData(tablesToPurge);
			}catch(Exception e) {
                e.printStackTrace();
			}
		}

		// Runs whether or not any tables were purged or the purge failed.
		try {
			cleanUpUnusedResources();
		}catch(Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "APMInsightDataManager :: dropDataTables() :: Exception occurred while cleaning up unused resources :: "+e.getMessage());
		}
		AMLog.debug("APMInsight Cleanup :: Raw data :: Cleanup completed :: Time taken for cleanup :: "+(System.currentTimeMillis()-startTime)+"ms");
	}

	/**
	 * Cleans up the resources
	 */
	private void cleanUpUnusedResources() {
		try {
			// this cleanup should not be done for < 1 month data retention
			int dataRetentionPeriod = InsightUtilApi.getRawDataRetentionPeriod();
			// Retention is in days; a value of 15, for instance, skips resource cleanup entirely.
			if(dataRetentionPeriod >= 30) {
				// Takes the ids of all APPLICATION-type resources; null or empty means nothing to
				// check.
				Long appIds[] = DBUtil.getResourceIdForType(new String[]{ResourceType.APPLICATION.getName()}, null);
				if (appIds != null && appIds.length > 0) {
					//get license limit information
					ResourceLimit resLimit = InsightUtilApi.getUserResourceLimit();
					// get resources
					ResourceType[] resourceTypes = ResourceLimit.getLimitableResources();
					for (ResourceType resType : resourceTypes) {
						// The limit comes from the user's license via the resource type; a null
						// result means the lookup failed and the type is skipped.
						List limitExceededApps = getLimitExhaustedApps(appIds, resType, resType.getResourceLimit(resLimit));
						if (limitExceededApps != null && limitExceededApps.size() > 0) {
							removeInactiveResources(limitExceededApps, resType);
						}
					}
				}
			}
		}catch(Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "APMInsight Cleanup :: cleanUpUnusedResources :: Exception occurred during obtaining limitable resources :: ",e);
		}
	}

	/**
	 * Returns application ids for which resource limit is exceeded
	 *
	 * @param appIds  - application ids to check
	 * @param resType - the Resource whose count is to be checked
	 * @param limit   - resource limit
	 * @return List - Application IDs
	 */
	private List getLimitExhaustedApps(Long[] appIds, ResourceType resType, Integer limit) {
		List<Long> limitExceededApps = null;
		try {
			// The named query is built from the type's lower-cased short name, e.g. short name "X"
			// gives "get.apps.by.x.usage".
			String queryName = "get.apps.by." + resType.getShortName().toLowerCase() + ".usage";
			Object[] queryParams = new Object[]{StringUtils.getAsCSV(appIds, false), limit};
			String query = SQLQueryAPI.getSQLString(queryName, queryParams);
			// Returns column 1 of the result, read through the raw-data adapter.
			limitExceededApps = SQLQueryAPI.getAsList(query,1,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		} catch (Exception e) {
			// Only the exception message is logged, and null is returned to the caller.
			APMInsightLogger.getLogger().log(Level.SEVERE, "APMInsight Cleanup :: getLimitExhaustedApps :: Exception while checking "+resType+" limit exceeded applications", e.getMessage());
		}
		return limitExceededApps;
	}

	/**
	 * Removes resources which have not reported data frequently
	 * @param appIds - Limit exceeded applications
	 * @param resType - Resourcetype to be removed
	 */

	private void removeInactiveResources(List appIds, ResourceType resType) {
		for (Object eachAppId : appIds) {
			try {
				Long applicationId = StringUtils.getAsLong(eachAppId);
				// COMPONENT resources take their map from the application's component list; other
				// types use the type's own meta map. The keys are the resource ids matched against
				// usage.
				Map<String, String> metaMap = !resType.equals(ResourceType.COMPONENT) ? resType.getMetaInfoMap(applicationId) : APMInsightDBUtil.getComponentsInfoByApp(applicationId, "APPLICATION_COMP_LIST_ID_VS_OBJECT");
				if(metaMap != null && metaMap.size()>0) {
					Long[] insIds = APMInsightDBUtil.getInstanceIdsForAppId(applicationId);
					// Applications with no instances are skipped.
					if(insIds !=null && insIds.length >0) {
						//Fetching resources which reported data within the configured time period
						long userId = InsightUtilApi.getActualUserId();

						// get the info from global configuration time period
						String timePeriodStr = DBUtil.getGlobalConfigValue("am.apminsight.inactive.resources.retentionperiod");
						// Look-back defaults to 30 days; a non-numeric setting throws, is logged
						// at the catch below, and skips this application.
						int timePeriod = 30;
						if(timePeriodStr != null && !timePeriodStr.isEmpty()) {
							timePeriod = Integer.parseInt(timePeriodStr);
						}
						String fetchResUsageQuery = getResourceUsageQuery(userId, applicationId, resType, StringUtils.getAsCSV(insIds, false), timePeriod);

						// getResourceUsageQuery returns "" on failure, so the application is
						// skipped then.
						if (fetchResUsageQuery != null && !"".equals(fetchResUsageQuery)) {
							List<String> activeResList = SQLQueryAPI.getAsListOfString(fetchResUsageQuery,1,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());

							// keySet is a view of metaMap, so removeAll below also removes those
							// entries from metaMap.
							Set<String> completeResList = metaMap.keySet();

							//Logic to remove inactive resources
							if (completeResList.size() > 0 && activeResList.size() > 0) {
								completeResList.removeAll(activeResList);
							}

							if (completeResList.size() > 0) {
								removeSubResources(userId, applicationId, resType, completeResList);
							}
						}
					}
				}
			}catch( Exception e){
				APMInsightLogger.getLogger().log(Level.SEVERE, "APMInsight Cleanup :: removeInactiveResources :: Exception occurred while fetching resources to delete for applicationID :: "+eachAppId+" :: ResourceType :: "+resType+" :: Exception :: ", e);
			}
		}
	}

	/**
	 * Constructs query to remove the inactive resources
	 * @param userId
	 * @param applicationId
	 * @param resType
	 * @param resIds
	 */
	private void removeSubResources(long userId, Long applicationId, ResourceType resType, Set<String> resIds) {
		try {
			String resourceShortName = resType.getShortName().toLowerCase();
			// Named query "delete.<shortname>.by_id" receives the application id and the resource
			// ids as CSV.
			String removeQueryName = "delete." + resourceShortName + ".by_id";
			String removeResSql = SQLQueryAPI.getSQLString(removeQueryName, new Object[]{applicationId, StringUtils.getAsCSV(resIds.toArray(), false)});
			SQLQueryAPI.executeUpdate(removeResSql,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());

			// Cache keys are cleared only after the delete succeeds; if it throws, the cache is
			// left as it was.
			resType.removeRelevantCacheKeys(applicationId);

		}catch( Exception e){
			APMInsightLogger.getLogger().log(Level.SEVERE, "APMInsight Cleanup :: removeSubResources :: Unable to remove Resourcetype :: "+resType.getName()+" for ApplicationID :: "+applicationId, e);
		}
	}


	/**
	 * Fetches query to be used to get resource usage.
	 * @param userId
	 * @param applicationId
	 * @param rType
	 * @param parentIdParam
	 * @param timePeriod - number of days to look back
	 * @return String - resource usage Query
	 */
	public String getResourceUsageQuery(long userId, long applicationId, ResourceType rType, Object parentIdParam, int timePeriod) {
		String queryToReturn = "";
		try {
			// BG_TRANSACTION uses the prefix "txn", giving "get.txn.resource.usage"; every other
			// type uses its lower-cased short name.
			String resourcePrefix = rType.equals(ResourceType.BG_TRANSACTION) ? "txn" : rType.getShortName().toLowerCase();
			String queryName = "get." + resourcePrefix + ".resource.usage";

			long curTime = System.currentTimeMillis();
			// Window is the last timePeriod days up to now: 30 days gives 2,592,000,000 ms.
			long startTime = curTime - (timePeriod * 24 * 3600 * 1000L);
			Object[] queryParams = new Object[]{null, parentIdParam, startTime, curTime};
			// The metric "usage" only matters for types that reach the fallback branch, where it
			// selects INS_APDEX_DATA.
			DataTableType dtType = getDataTableType(rType, "usage");
			PartitionContext context = new PartitionContext(userId, applicationId);
			context.setDataTableType(dtType);
			// Lookup info for RAW data of this application, with the time range, is passed to the
			// query constructor.
			String lookupInfo = dtType.getLookupInfo(DataType.RAW, context.getApplicationId());
			Long[] time = {startTime, curTime};
			APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, time);
			queryToReturn = qC.constructQuery(queryName, context, queryParams, 0);
			AMLog.info("APMInsightDataManager :: getResourceUsageQuery :: "+ queryToReturn);
		} catch (Exception ex) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "APMInsight Cleanup :: getResourceUsageQuery :: Unable to fetch Resource Usage Query for Resourcetype :: " + rType.getName() + " for ApplicationID :: " + applicationId, ex);
		}
		// Returns "" when any step above throws.
		return queryToReturn;
	}

	/**
	 * Maps a resource type to the table that holds its data; metric is read only for types not
	 * listed, where "db" in any case selects INS_DB_TIME_DATA and anything else INS_APDEX_DATA.
	 */
	public static DataTableType getDataTableType(ResourceType rType, String metric) {
		if(rType.equals(ResourceType.BG_TRANSACTION) ) {
			return APMDataTableType.BGT_TIME_DATA;
		} else if(rType.equals(ResourceType.TRANSACTION) || rType.equals(ResourceType.TRACE)) {
			return APMDataTableType.WT_APDEX_DATA;
		} else if(rType.equals(ResourceType.DBOPERATION)) {
			return APMDataTableType.DBO_TIME_DATA;
		} else if(rType.equals(ResourceType.EXCEPTION) || rType.equals(ResourceType.HTTP)) {
			return APMDataTableType.ERRORS_RAW;
		} else if(rType.equals(ResourceType.COMPONENT)){
			return APMDataTableType.COMPONENTDETAILS_DATA;
		} else if(rType.equals(ResourceType.APPPARAM) || rType.equals(ResourceType.APPPARAMVIEW)){
			return APMDataTableType.INS_PARAM_DATA;
		} else {
			if(metric.equalsIgnoreCase("db")) {
				return APMDataTableType.INS_DB_TIME_DATA;
			} else {
				return APMDataTableType.INS_APDEX_DATA;
			}
		}
	}

	private void dropTablesMetaData(String[] tablesToPurge) {
		//deleting the partition entries of the dropped tables
		try {
			// Partition entries are deleted through the default adapter, while the tables
			// themselves were listed through the raw-data adapter.
			String dropPartitionEntriesQuery = SQLQueryAPI.getSQLString("delete.partition.bytable", new Object[]{StringUtils.getAsCSV(tablesToPurge, true)});
			AMLog.info("APMInsight Cleanup :: dropTablesMetaData :: Delete partition table entries, query ::" + dropPartitionEntriesQuery);
			SQLQueryAPI.executeUpdate(dropPartitionEntriesQuery, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
		} catch(Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "DATA CLEANUP Exception occured while purging tables");
			e.printStackTrace();
		}
	}



	private String[] getTablesToPurge() {

		String[] tableNames = new String[0];
		try {

			long currentTime = System.currentTimeMillis();

			// configured retention period
			long retentionPeriod = InsightUtilApi.getRawDataRetentionPeriod() * 24 * 60 * 60 * 1000L;

			long endTimeToPurge = currentTime - retentionPeriod;
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			AMLog.debug("APMInsight Cleanup :: Raw Data :: Cleanup initiated. Deleting raw data older than :: " + dateFormat.format(new Date(endTimeToPurge)));
			Object[] queryParams = new Object[]{endTimeToPurge};
			// The cutoff in epoch ms is passed to "get.old.partitions", and column 1 of the result
			// holds the table names.
			String query = SQLQueryAPI.getSQLString("get.old.partitions", queryParams);
			AMLog.info("APMInsight Cleanup :: getTablesToPurge :: Cleanup Query used :: "+query);
			List tableNamesList = (List) SQLQueryAPI.getResultAsListFromColumn(query,1,null,String.class,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
			// Any failure before this point leaves the initial empty array as the result.
			tableNames = (String[]) tableNamesList.toArray((Object[]) new String[tableNamesList.size()]);
			AMLog.debug("APMInsight Cleanup :: getTablesToPurge :: Tables to purge :: " + Arrays.toString(tableNames));

		} catch (Exception ex) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "APMInsight Cleanup :: getTablesToPurge :: Exception occured while purging tables : ", ex);
		}
		return tableNames;
	}

}
