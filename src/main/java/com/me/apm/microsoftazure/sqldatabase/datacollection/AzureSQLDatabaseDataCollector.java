/*
 * Collects monitoring data for one Azure SQL database and returns it as newline-separated
 * key=value text. CheckAuthentication validates the poll inputs and, when a database login is
 * given, opens a JDBC connection to prove it. callMain repeats that check through
 * AzureResourcesUtil, reads the database resource from the Azure management API and writes
 * configuration values. Only when the status is Online does it add performance metrics from the
 * framework and query statistics over JDBC. The private steps share instance fields:
 * getSQLDatabase sets encodedDBID, sqlDbId, dbKind and dbStatus for later steps, and every step
 * adds user-facing text to errorMessages.
 */
package com.me.apm.microsoftazure.sqldatabase.datacollection;

import com.adventnet.appmanager.cloud.utils.CloudConstants;
import com.adventnet.appmanager.cloud.utils.CloudUtility;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.CustomDCInf;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.ProxyUtil;
import com.me.apm.microsoftazure.resources.constants.AzureResourcesConstants;
import com.me.apm.microsoftazure.resources.util.AzureFrameworkUtil;
import com.me.apm.microsoftazure.resources.util.AzureResourcesUtil;
import com.me.apm.microsoftazure.sqldatabase.util.AzureSQLDatabaseQueryStatisticsUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class AzureSQLDatabaseDataCollector implements CustomDCInf {
	/**
	 * Filled by every collection step and by nothing else; callMain joins the entries with "<br>"
	 * into the custom_dc_error_message line.
	 */
	List<String> errorMessages = new ArrayList<String>();
	/**
	 * Parsed from the incoming properties at the start of each public entry point and used only to
	 * tag log lines and the query statistics calls.
	 */
	private long resourceId = -1;
	/**
	 * encodedDBID is the URL-encoded management path built in getSQLDatabase and reused as the
	 * ##AzureResourceID## tag for performance data; sqlDbId is the "id" returned by the API.
	 */
	private String subscriptionID = null,serverID = null, encodedDBID = null, serverName = null, sqlDbId = null, sqlDBName = null, resourceGroupName = null;
	/**
	 * Copied from the authentication check result; when false, the request headers from that check
	 * are passed with each API call.
	 */
	private boolean isOAuthMode = false;
	private long providerId = -1;
	/**
	 * dbStatus comes from properties.status, or becomes "Deleted" on a ResourceNotFound error; a
	 * dbKind containing "vcore" makes getPerformanceData skip the DTU based metrics group.
	 */
	private String dbStatus = null, dbKind = null;
	/**
	 * "0" by default; set to "1" on a failed check, a database that is not Online, or a
	 * ResourceNotFound error, and written as script_availability.
	 */
	private String availability = "0";
	/**
	 * Returns Properties with "authentication" set to passed or failed and a localized "error"
	 * text; errorCode carries either an internal code such as ValidInputs or a raw exception
	 * message.
	 */
	@Override
	public Properties CheckAuthentication(Properties connectionProps) {
		String errorCode = null;
		Properties authresult = new Properties();
		resourceId = AzureResourcesUtil.parseResourceID(connectionProps);
		subscriptionID = connectionProps.getProperty("SubscriptionID");
		AMLog.info("Azure::AzureSQLDatabase::ResID::"+resourceId+"::CheckAuthentication()::Validating the user inputs.");
		try {
			String serverName = connectionProps.getProperty("DBServer");
			String dbName = connectionProps.getProperty("DBName");
			// Timeout arrives in seconds and becomes milliseconds for the driver, e.g. "30" gives
			// "30000"; a missing or non-numeric value throws here and the outer catch turns its
			// message into the error.
			String timeout = Long.toString((Long.parseLong(connectionProps.getProperty("Timeout")) * 1000));
			String pollInterval = connectionProps.getProperty("pollintervalinmin");
			// checking for null values
			if (StringUtils.isBlank(dbName) || StringUtils.isBlank(timeout) || StringUtils.isBlank(serverName) || StringUtils.isBlank(pollInterval)) {
				// InvalidInputs is mapped to the nullValues message after the try block.
				errorCode = "InvalidInputs";
				AMLog.debug("Azure::AzureSQLDatabase::ResID::"+resourceId+"::CheckAuthentication()::Invalid details are obtained::SQLDBName="+dbName+"::Timeout="+timeout+"::ServerName="+serverName+"::PollInterval="+pollInterval);
			} else {
				AMLog.info("Azure::AzureSQLDatabase::ResID::"+resourceId+"::CheckAuthentication()::Basic validation is passed.");
				// No credentials at all, each either absent or empty, is accepted: the API
				// checks run without a database login and query statistics are skipped later.
				if (((connectionProps.getProperty("DBUserName") == null) && (connectionProps.getProperty("DBPassword") == null)) 
						|| ((StringUtils.isEmpty(connectionProps.getProperty("DBUserName"))) && (StringUtils.isEmpty(connectionProps.getProperty("DBPassword"))))) {
					errorCode = "ValidInputs";
				} else if (("-".equalsIgnoreCase(connectionProps.getProperty("DBUserName"))) && ("-".equalsIgnoreCase(connectionProps.getProperty("DBPassword")))) {
					errorCode = "ValidInputs";
				} else {
					Connection con = null;
					try {
						String dbUserName = connectionProps.getProperty("DBUserName");
						String dbPassword = connectionProps.getProperty("DBPassword");
						// Reached when only one side is usable, e.g. user "admin" with an empty
						// password, or a "-" on one side; such a pair is rejected without trying
						// to connect.
						if (StringUtils.isEmpty(dbUserName) || "-".equalsIgnoreCase(dbUserName) || StringUtils.isEmpty(dbPassword) || "-".equalsIgnoreCase(dbPassword)) {
							errorCode = "InvalidCredential";
							AMLog.debug("Azure::AzureSQLDatabase::ResID::"+resourceId+"::CheckAuthentication()::Invalid credentials DBUsername="+dbUserName);
						} else {
							Properties info = new Properties();
							String url = "jdbc:sqlserver://" + serverName + ".database.windows.net:1433" + ";database=" + dbName + ";";
							info.put("user", dbUserName+"@"+serverName);
							info.put("password", dbPassword);
							info.put("encrypt", "true");
							// With trustServerCertificate false, the server certificate is
							// validated and must match the wildcard host name set on the next
							// line.
							info.put("trustServerCertificate", "false");
							info.put("hostNameInCertificate", "*.database.windows.net");
							info.put("loginTimeout", "60");
							info.put("applicationName", "Applications Manager");
							info.put("sslProtocol", "TLSv1.2");
							info.put("socketTimeout", timeout); //The socketTimeout property gets or sets the default time in milliseconds to wait for a response from the socket. 
							info.put("queryTimeout", "60"); //Execution time of a SQL statement completed in 60 seconds, else will be ‘timed out’
							try {
								// Loads the SQL Server JDBC driver; a ClassNotFoundException lands
								// in the catch below and its message becomes the error shown.
								Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
								con = DriverManager.getConnection(url, info);
								if (con != null) {
									AMLog.info("Azure::AzureSQLDatabase::ResID::"+resourceId+"::CheckAuthentication()::Connection established successfully with database::Username="+dbUserName);
									errorCode = "ValidInputs";
								} else {
									errorCode = "ConnectionFailed";
								}
							} catch (Exception e) {
								// The driver's message, such as a login failure text, becomes
								// errorCode and is later inserted into the wrongUsernamePassword
								// message.
								errorCode = e.getMessage();
								AMLog.debug("Azure::AzureSQLDatabase::ResID::"+resourceId+"::CheckAuthentication()::Exception while creating connection to the database="+dbName+"::Exp="+errorCode);
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						errorCode = e.getMessage();
						AMLog.debug("Azure::AzureSQLDatabase::ResID::"+resourceId+"::CheckAuthentication()::Exception while retrieving client provided credentials::Exp="+errorCode);
						e.printStackTrace();
					} finally {
						// The connection is opened only to prove the login works, so it is closed
						// on every path, including failures.
						if (con != null) {
							try {
								con.close();
							} catch (SQLException e) {
								e.printStackTrace();
								AMLog.debug("Azure::AzureSQLDatabase::ResID::"+resourceId+"::CheckAuthentication()::Exception while closing the connection::Exp="+errorCode);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			errorCode = e.getMessage();
			AMLog.debug("Azure::AzureSQLDatabase::ResID::"+resourceId+"::CheckAuthentication()::Exception while validating sql db input fields::Exp="+errorCode);
			e.printStackTrace();
		}
		// Only ValidInputs passes; every other value, including an exception message, fails
		// authentication.
		if ("ValidInputs".equalsIgnoreCase(errorCode)) {
			authresult.setProperty("authentication", "passed");
			authresult.setProperty("error", "Authentication Passed");
		} else {
			authresult.setProperty("authentication", "failed");
			if ("InvalidInputs".equalsIgnoreCase(errorCode)) {
				authresult.setProperty("error", FormatUtil.getString("am.webclient.azure.sqldatabase.editMonitor.nullValues"));
			} else if ("ConnectionFailed".equalsIgnoreCase(errorCode)) {
				authresult.setProperty("error", FormatUtil.getString("am.webclient.azure.sqldatabase.editMonitor.connectionFailed"));
			}else if ("InvalidCredential".equalsIgnoreCase(errorCode)) {
				authresult.setProperty("error", FormatUtil.getString("am.webclient.azure.sqldatabase.editMonitor.fillInUsernamePwd"));
			} else {
				// Any errorCode not matched above, e.g. a driver exception message, is inserted as
				// the argument of this message.
				authresult.setProperty("error", FormatUtil.getString("am.webclient.azure.sqlDatabase.isCredentialsValid.wrongUsernamePassword", new String[]{errorCode}));
			}
		}
		return authresult;
	}

	/**
	 * Runs one poll and returns the key=value lines; the script_availability line is appended
	 * after all other output.
	 */
	@Override
	public String callMain(Properties monitorProps) {
		StringBuffer output = new StringBuffer();
		String errorMessage = null;
		resourceId = AzureResourcesUtil.parseResourceID(monitorProps);
		try{
			// On success the result also carries isOAuthMode, providerId and, in key mode, the
			// RequestHeaders used for the API calls below.
			Properties checkAuthProps = AzureResourcesUtil.DcCheckAuthentication(monitorProps, "AzureSQLDatabase");
			if( "passed".equalsIgnoreCase(checkAuthProps.getProperty("authentication")) ){
				AMLog.info("Azure::AzureSQLDatabase::ResID::"+resourceId+"::callMain()::DC check authentication is passed");
				subscriptionID = monitorProps.getProperty("SubscriptionID");
				serverID = monitorProps.getProperty("DBServerID");
				serverName = monitorProps.getProperty("DBServer");
				sqlDBName = monitorProps.getProperty("DBName");
				resourceGroupName = monitorProps.getProperty("ResourceGroupName");
				// A missing or non-numeric poll interval falls back to 15 minutes.
				int pollInterval = StringUtils.isNumeric(monitorProps.getProperty("pollintervalinmin")) ? Integer.parseInt(monitorProps.getProperty("pollintervalinmin")) : 15;
				// These casts expect a Boolean and a Long in the check result; anything else
				// throws and is handled by the catch at the end.
				isOAuthMode = (boolean) checkAuthProps.get("isOAuthMode");
				providerId = (long)checkAuthProps.get("providerId");
				Properties apiProps = new Properties();
				// apiProps goes into each API step and is read back afterwards for the "error" and
				// "errorResponse" values those calls leave in it.
				apiProps.put("toCheckResponseIfError", true);
				if(!isOAuthMode){
					apiProps.put("RequestHeaders", checkAuthProps.get("RequestHeaders"));
				}
				// Null when the response was blank, had no id or could not be parsed;
				// configuration and performance data are then skipped, but DBStatus is still
				// written.
				JSONObject sqlDB = getSQLDatabase(apiProps);
				if(sqlDB != null){
					output.append(getConfigurationData(sqlDB));
					AMLog.info("Azure::AzureSQLDatabase::ResID::"+resourceId+"::callMain()::Retrieved DB configuration metrics::DB Status="+dbStatus );
					// Any status other than Online, e.g. "Paused", skips performance and query
					// data and marks the monitor unavailable with that status in the message.
					if(!StringUtils.isBlank(dbStatus) && "Online".equalsIgnoreCase(dbStatus)){
						output.append(getPerformanceData(apiProps, pollInterval));
						output.append(getDatabaseQueryStatistics(monitorProps));
					}else{
						availability = "1";
						errorMessages.add(FormatUtil.getString("am.webclient.azure.sqldatabase.customDCErrorMessageFailure.dbNotAvailable", new String[]{dbStatus}));
						AMLog.debug("Azure::AzureSQLDatabase::ResID::"+resourceId+"::callMain()::Unable to fetch performance metrics as DB is in "+dbStatus+" status" );
					}
				}
				// Written whether or not the database was found: "-" when the status is unknown,
				// "Deleted" after a ResourceNotFound error.
				output.append("DBStatus").append("=").append(!StringUtils.isBlank(dbStatus) ? dbStatus : "-").append("\n");
				// Two collected messages give "first<br>second"; an empty list gives an empty
				// string, which the blank check below skips.
				errorMessage = String.join("<br>", errorMessages);
			}else{
				availability = "1";
				errorMessage = checkAuthProps.getProperty("error"); 
				AMLog.debug("Azure::AzureSQLDatabase::ResID::"+resourceId+"::callMain()::DC check authentication is failed::Error="+errorMessage);
			}
		}catch (Exception e) {
			e.printStackTrace();
			AMLog.debug("Azure::AzureSQLDatabase::ResID::"+resourceId+"::callMain()::Exception occurred in SQ: DB data collector::SQLDB="+sqlDBName+"::Exp="+e.getMessage() );
		}
		// Error lines are written only when some step or the check produced text.
		if(!StringUtils.isBlank(errorMessage)){
			output.append("custom_dc_error_message").append("=").append(errorMessage).append("\n");
			output.append("custom_dc_error_code").append("=").append("error").append("\n");
		}
		// An unavailable monitor also repeats the error text as its script message.
		if("1".equals(availability)){
			output.append("script_message").append("=").append(errorMessage).append("\n");
		}
		output.append("script_availability").append("=").append(availability).append("\n");
		return output.toString();
	}

	/**
	 * Fetches the database resource from the Azure management API and returns the parsed JSON, or
	 * null; on failure it adds a message to errorMessages.
	 */
	private JSONObject getSQLDatabase(Properties apiProps){
		JSONObject sqlDB = null;
		HashMap<String,Properties> proxyChecks = new HashMap<String, Properties>();
		// Proxy settings are looked up for the management host and passed to the request keyed by
		// that host.
		proxyChecks.put("management.azure.com", ProxyUtil.proxyCheck("management.azure.com"));
		// Builds
		// /subscriptions/{sub}/resourceGroups/{rg}/providers/Microsoft.Sql/servers/{srv}/databases/{db}
		// with the group, server and database names encoded; a "+" in the encoded database name is
		// replaced by %20, and the subscription is used as given.
		encodedDBID = MessageFormat.format("/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.Sql/servers/{2}/databases/{3}",
				subscriptionID,  EnterpriseUtil.encodeString(resourceGroupName), EnterpriseUtil.encodeString(serverName), EnterpriseUtil.encodeString(sqlDBName).replace("+", "%20"));
		// A blank response means the call failed, with details left in apiProps for the branch
		// below.
		String sqlDbResponse = CloudUtility.getResponse("management.azure.com", "G", encodedDBID + "?api-version=2020-08-01-preview", isOAuthMode, providerId, proxyChecks, null, false, apiProps);
		if(!StringUtils.isBlank(sqlDbResponse)){
			try {
				JSONObject database = new JSONObject(sqlDbResponse);
				sqlDbId = database.optString("id");
				dbKind = database.optString("kind");  // used to detect vCore based databases, which have no DTU based metrics
				// A body without a non-blank id, such as an error payload, is not treated as a
				// database, so sqlDB stays null.
				if(!StringUtils.isBlank(sqlDbId)){
					sqlDB = database;
					if (sqlDB.has("properties")) {
						JSONObject sqlDBProp = sqlDB.optJSONObject("properties");
						if(sqlDBProp != null){
							dbStatus = sqlDBProp.optString("status");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				AMLog.debug("Azure::AzureSQLDatabase::ResID::"+resourceId+"::getSQLDatabase()::Exception while invoking the database API::Exp::"+e.getMessage() );
			}
			// Covers both a body that is not JSON and one without an id; either way the nodata
			// message is added.
			if(sqlDB == null){
				errorMessages.add(FormatUtil.getString("am.azure.sql.db.api.nodata"));
				AMLog.debug("Azure::AzureSQLDatabase::ResID::"+resourceId+"::getSQLDatabase()::Retrieved valid API response for the SQL Database::Response::"+sqlDbResponse );
			}
		} else if(!StringUtils.isBlank(apiProps.getProperty("error")) || !StringUtils.isBlank(apiProps.getProperty("errorResponse"))){
			String errorMsg = setAPIErrorMessage(apiProps);
			errorMessages.add(errorMsg);
			if(!StringUtils.isBlank(apiProps.getProperty("DBStatus"))){
				dbStatus = apiProps.getProperty("DBStatus");
			}
			AMLog.debug("Azure::AzureSQLDatabase::ResID::"+resourceId+"::getSQLDatabase()::Error while getting the Database details for the API request"+"\n"+"Error::"+errorMsg );
		}
		return sqlDB;
	}

	/**
	 * Writes nine configuration lines from the API JSON, using "-" for each value that is blank or
	 * was not reached.
	 */
	private String getConfigurationData(JSONObject sqlDB){
		StringBuffer output = new StringBuffer();
		String dbName = null, location = null, resourceGroupName = null, dbServer = null, tier = null, creationDate = null, earliestRestoreDate = null, maxSize = null, elasticPoolName = null;
		try{
			dbName = sqlDB.optString("name");
			location = sqlDB.optString("location");
			JSONObject sqlDBProp = null;
			if (sqlDB.has("properties")) {
				sqlDBProp = sqlDB.optJSONObject("properties");
			}
			if(!StringUtils.isBlank(sqlDbId)){
				// Group and server names are cut from the id between the marker strings, e.g.
				// ".../resourceGroups/rg/providers/.../servers/srv/databases/db" gives "rg" and
				// "srv".
				resourceGroupName = AzureResourcesUtil.getResourceName(sqlDbId, "/resourceGroups/", "/providers/");
				dbServer = AzureResourcesUtil.getResourceName(sqlDbId, "/servers/", "/databases/");
			}
			if (sqlDB.has("sku")) {
				JSONObject sku = sqlDB.optJSONObject("sku");
				if(sku != null){
					tier = sku.optString("tier");
				}
			}
			// An exception part way through keeps the values read so far, leaves the rest at "-"
			// and adds the confTabMetrics message.
			if(sqlDBProp != null){
				creationDate = sqlDBProp.optString("creationDate");
				earliestRestoreDate = sqlDBProp.optString("earliestRestoreDate");
				// Bytes to whole gigabytes by integer division: 268435456000 gives 250, and
				// anything below 1073741824 gives 0. A missing maxSizeBytes makes parseLong throw,
				// so elasticPoolName is left unread.
				maxSize = Long.toString(Long.parseLong(sqlDBProp.optString("maxSizeBytes"))/(1024*1024*1024));
				elasticPoolName = sqlDBProp.optString("elasticPoolName");
			}
		} catch (Exception e) {
			AMLog.debug("Azure::AzureSQLDatabase::ResID::"+resourceId+"::getConfigurationData()::Error while getting Configuration metrics of the Database="+dbName+"::Exp="+e.getMessage());
			errorMessages.add(FormatUtil.getString("am.webclient.azure.sqldatabase.customDCErrorMessageFailure.confTabMetrics"));
			e.printStackTrace();
		}
		output.append("DBName").append("=").append(!StringUtils.isBlank(dbName) ? dbName : "-").append("\n");
		output.append("Location").append("=").append(!StringUtils.isBlank(location) ? location : "-").append("\n");
		output.append("DBServer").append("=").append(!StringUtils.isBlank(dbServer) ? dbServer : "-").append("\n");
		output.append("ResourceGroupName").append("=").append(!StringUtils.isBlank(resourceGroupName) ? resourceGroupName : "-").append("\n");
		output.append("Edition").append("=").append(!StringUtils.isBlank(tier) ? tier : "-").append("\n");
		output.append("DBCreationDate").append("=").append(!StringUtils.isBlank(creationDate) ? creationDate : "-").append("\n");
		output.append("DBEarliestRestoreDate").append("=").append(!StringUtils.isBlank(earliestRestoreDate) ? earliestRestoreDate : "-").append("\n");
		output.append("DBMaxSize").append("=").append(!StringUtils.isBlank(maxSize) ? maxSize : "-").append("\n");
		output.append("ElasticPoolName").append("=").append(!StringUtils.isBlank(elasticPoolName) ? elasticPoolName : "-").append("\n");
		return output.toString();
	}

	/**
	 * Asks the framework for the metrics described in the SQL database XML over a time window and
	 * grain derived from the poll interval, and adds a message when no data or an error comes
	 * back.
	 */
	private String getPerformanceData(Properties apiProps, long pollInterval){
		StringBuilder output = new StringBuilder();
		String interval = null;
		HashMap<String, String> replaceTagValues = null;
		try {
			replaceTagValues = new HashMap<String, String>();
			replaceTagValues.put("##AzureResourceID##", encodedDBID);
			Date now = new Date();
			// The window spans at least 10 minutes: a 5 minute poll looks back 10 minutes, a 60
			// minute poll looks back 60.
			String start = CloudConstants.SDFWITHOUTMILLISEONDS.format(new Date(now.getTime() - TimeUnit.MINUTES.toMillis(pollInterval <= 10 ? 10 : pollInterval)));
			String until = CloudConstants.SDFWITHOUTMILLISEONDS.format(now);
			// The grain grows with the interval: up to 10 gives PT1M, up to 30 gives PT5M, above
			// that PT15M, so 15 gives PT5M and 60 gives PT15M.
			if(pollInterval <= 10){
				interval = "PT1M"; //In Azure time interval end with M for minutes
			}else if(pollInterval <= 30){
				interval = "PT5M";
			}else{
				interval = "PT15M";
			}
			// Start and end are joined with "/" to form the timespan tag.
			String timespan = start + "/" + until;
			replaceTagValues.put("##interval##", interval);
			replaceTagValues.put("##timespan##", timespan);
			// These keys tell the framework which provider, XML file and monitor type to use for
			// the request.
			HashMap<String,String> keys = new HashMap<String,String>();
			keys.put("providerId",String.valueOf(providerId));
			keys.put("filePath",AzureResourcesConstants.FRAMEWORK_XML_AZURESQLDATABASE);
			keys.put("MonitorType","AzureSQLDatabase");
			keys.put("status","RUNNING");
			// vCore databases report no DTU metrics, so that metric group is marked as not
			// supported for this poll.
			if(!StringUtils.isBlank(dbKind) && dbKind.contains("vcore")){
				apiProps.put("NotSupportedGroupIDsInCurrentPoll", "DTUBasedMetrics");
			}
			output.append(AzureFrameworkUtil.getInstance().getData(apiProps, String.valueOf(resourceId), replaceTagValues, keys));
			// Errors from the framework calls come back through apiProps, as in getSQLDatabase.
			if (!StringUtils.isBlank(apiProps.getProperty("error")) || !StringUtils.isBlank(apiProps.getProperty("errorResponse"))) {
				String errorMsg = setAPIErrorMessage(apiProps);
				errorMessages.add(FormatUtil.getString("am.webclient.oraclecloud.perf.dataCollection.failed", new String[] { errorMsg }));
				AMLog.debug("Azure::AzureSQLDatabase::ResID::"+resourceId+"::getPerformanceData()::Error while getting the performance metrics. Error="+errorMsg);
			}else if(StringUtils.isBlank(output)){
				errorMessages.add(FormatUtil.getString("am.webclient.azure.sqldatabase.customDCErrorMessageFailure.perfMetrics"));
				AMLog.debug("Azure::AzureSQLDatabase::ResID::"+resourceId+"::getPerformanceData()::No data returned for performance metrics.");
			}
		}catch(Exception e){
			AMLog.debug("Azure::AzureSQLDatabase::ResID::"+resourceId+"::getPerformanceData()::Exception while fetching performance metrics. Exp="+e.getMessage());
			e.printStackTrace();
		}
		return output.toString();
	}

	/**
	 * Runs the seven query statistics lookups over one JDBC connection and returns their text
	 * joined in a fixed order; it returns an empty string when no usable credentials are given or
	 * when any step fails.
	 */
	private String getDatabaseQueryStatistics(Properties connectionProps) {
		StringBuffer cpuQueries = new StringBuffer();
		StringBuffer ioQueries = new StringBuffer();
		StringBuffer clrQueries = new StringBuffer();
		StringBuffer waitQueries = new StringBuffer();
		StringBuffer slowQueries = new StringBuffer();
		StringBuffer freqQueries = new StringBuffer();
		StringBuffer blockQueries = new StringBuffer();
		StringBuffer output = new StringBuffer();
		Statement stmt = null;
		String driverNotFound = null, dbConnectionError = null;
		String dbUserName = connectionProps.getProperty("DBUserName");
		String dbPassword = connectionProps.getProperty("DBPassword");
		// Query statistics are fetched only with user provided DB credentials
		if ((dbUserName != null) && (dbPassword != null) && !dbUserName.isEmpty() && !dbPassword.isEmpty() && !"-".equals(dbUserName) && !"-".equals(dbPassword)) {
			AMLog.debug("Azure::AzureSQLDatabase::ResID::"+resourceId+"::getDatabaseQueryStatistics()::User provided DB credential is valid to fetch Query statistics");
			// Only a pair where both values are non-null, non-empty and not "-" gets here.
			Connection con = null;
			String serverName = connectionProps.getProperty("DBServer");
			String dbName = connectionProps.getProperty("DBName");
			// Same seconds-to-milliseconds conversion as in CheckAuthentication; this parse is
			// outside the try blocks, so its failure reaches the catch in callMain.
			String timeout = Long.toString((Long.parseLong(connectionProps.getProperty("Timeout")) * 1000));
			Properties info = new Properties();
			// Connection settings match those used in CheckAuthentication.
			String url = "jdbc:sqlserver://" + serverName + ".database.windows.net:1433" + ";database=" + dbName + ";";
			info.put("user", dbUserName+"@"+serverName);
			info.put("password", dbPassword);
			info.put("encrypt", "true");
			info.put("trustServerCertificate", "false");
			info.put("hostNameInCertificate", "*.database.windows.net");
			info.put("loginTimeout", "60");
			info.put("applicationName", "Applications Manager");
			info.put("sslProtocol", "TLSv1.2");
			info.put("socketTimeout", timeout); //The socketTimeout property gets or sets the default time in milliseconds to wait for a response from the socket.
			info.put("queryTimeout", "60"); //Execution time of a SQL statement completed in 60 seconds, else will be ‘timed out’
			try {
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
				try {
					con = DriverManager.getConnection(url, info);
					// One Statement is reused by all seven lookups, which run in sequence.
					stmt = con.createStatement();
					cpuQueries = AzureSQLDatabaseQueryStatisticsUtil.getTopQueriesByCPU(stmt, sqlDBName, resourceId);
					ioQueries = AzureSQLDatabaseQueryStatisticsUtil.getTopQueriesByIO(stmt, sqlDBName, resourceId);
					clrQueries = AzureSQLDatabaseQueryStatisticsUtil.getTopQueriesByCLR(stmt, sqlDBName, resourceId);
					waitQueries = AzureSQLDatabaseQueryStatisticsUtil.getTopWaitsByWaitingTasks(stmt, sqlDBName, resourceId);
					slowQueries = AzureSQLDatabaseQueryStatisticsUtil.getTopSlowRunningQueries(stmt, sqlDBName, resourceId);
					freqQueries = AzureSQLDatabaseQueryStatisticsUtil.getTopFreqExecQueries(stmt, sqlDBName, resourceId);
					blockQueries = AzureSQLDatabaseQueryStatisticsUtil.getMostBlockedQueries(stmt, sqlDBName, resourceId);
					// The output is appended only after all seven lookups succeed, so a failure in
					// any of them leaves the output empty.
					output.append(cpuQueries);
					output.append(ioQueries);
					output.append(clrQueries);
					output.append(waitQueries);
					output.append(slowQueries);
					output.append(freqQueries);
					output.append(blockQueries);
					AMLog.info("Azure::AzureSQLDatabase::ResID::"+resourceId+"::getDatabaseQueryStatistics()::Successfully fetched query statistics");
				}catch (Exception e) {
					AMLog.debug("Azure::AzureSQLDatabase::ResID::"+resourceId+"::getDatabaseQueryStatistics()::Exception while creating connection to the database="+sqlDBName+"::Exception="+e.getMessage());
					e.printStackTrace();
					dbConnectionError = e.getMessage();
				} finally {
					if (stmt != null) {
						stmt.close();
					}
					if (con != null) {
						con.close();
					}
				}
			} catch (Exception e1) {
				AMLog.debug("Azure::AzureSQLDatabase::ResID::"+resourceId+"::getDatabaseQueryStatistics()::Exception while accessing the driver to the database="+sqlDBName+"::Exception="+e1.getMessage());
				e1.printStackTrace();
				driverNotFound = e1.getMessage();
			}
			// A connection or query error is reported in preference to a driver error; a null or
			// empty message adds nothing.
			if (dbConnectionError != null) {
				if (dbConnectionError.length() > 0) {
					errorMessages.add(FormatUtil.getString("am.webclient.azure.sqldatabase.customDCErrorMessageSuccess.DBConnectionIssue", new String[] { dbConnectionError }));
					AMLog.debug("Azure::AzureSQLDatabase::ResID::"+resourceId+"::getDatabaseQueryStatistics()::Error in DBConnection="+dbConnectionError);
				}
			} else if (driverNotFound != null) {
				if (driverNotFound.length() > 0) {
					errorMessages.add(FormatUtil.getString("am.webclient.azure.sqldatabase.customDCErrorMessageSuccess.driverNotFoundIssue", new String[] { driverNotFound }));
					AMLog.debug("Azure::AzureSQLDatabase::ResID::"+resourceId+"::getDatabaseQueryStatistics()::Error in DriverConnection="+driverNotFound);
				}
			}
		}
		return output.toString();
	}

	/**
	 * Builds the error message for a failed API call from the error details in apiProps.
	 */
	public String setAPIErrorMessage(Properties apiProps){
		// Starts from the raw error text and replaces it with a localized message only for the
		// codes recognised below.
		String errorMessage = apiProps.getProperty("error"),errorResponse = apiProps.getProperty("errorResponse"),errorCode = null;
		JSONObject jsonObject = null;
		// Two body shapes are handled: a nested {"error":{"code":...}} and a top-level
		// {"code":...}.
		if(!StringUtils.isBlank(errorResponse)) {
			try{
				jsonObject = new JSONObject(errorResponse);
				if(jsonObject != null && jsonObject.has("error")){
					JSONObject error = jsonObject.optJSONObject("error");
					if(error != null){
						errorCode = error.optString("code");
						if(!StringUtils.isBlank(errorCode)){
							// A missing database also marks the monitor unavailable and leaves
							// DBStatus "Deleted" in apiProps for getSQLDatabase to copy into
							// dbStatus.
							if("ResourceNotFound".equalsIgnoreCase(errorCode)){
								errorMessage = FormatUtil.getString("am.azure.sql.db.resource.not.found",new String[] {sqlDBName,resourceGroupName});
								availability =  "1";
								apiProps.setProperty("DBStatus", "Deleted");
							}else if("InvalidSubscriptionId".equalsIgnoreCase(errorCode)){
								errorMessage = FormatUtil.getString("am.azure.sql.db.subId.notfound.dcmsg", subscriptionID);
							}else if("InsufficientAccountPermissions".equalsIgnoreCase(errorCode)){
								errorMessage = FormatUtil.getString("am.azure.sql.db.insufficient.account.permission.dcmsg", serverID);
							}else if("AuthenticationFailed".equalsIgnoreCase(errorCode)){
								errorMessage = FormatUtil.getString("am.azure.sql.db.authorization.failed.dcmsg");
							}else if("InvalidAuthenticationInfo".equalsIgnoreCase(errorCode)){
								errorMessage = FormatUtil.getString("am.webclient.azure.discovery.errormsg.manual.authfailed");
							}
						}
					}
				}else{
					// A body without an "error" object is checked for a top-level code, where
					// BadRequest and "Bad Request" get separate messages.
					errorCode = jsonObject.optString("code");
					if(!StringUtils.isBlank(errorCode)){
						if("BadRequest".equalsIgnoreCase(errorCode)){
							errorMessage = FormatUtil.getString("am.azure.sql.db.badRequest");
						}else if("Bad Request".equalsIgnoreCase(errorCode)){
							errorMessage = FormatUtil.getString("am.azure.sql.db.bad.Request");
						}
					}
				}
			} catch (Exception e) {
				// A body that is not JSON leaves the raw error text as the result.
				e.printStackTrace();
				AMLog.debug("Azure::AzureSQLDatabase::ResID::"+resourceId+"::setAPIErrorMessage()::Exception while getting the error details for the API response::Exp="+e.getMessage());
			}
		}
		return errorMessage;
	}

}
