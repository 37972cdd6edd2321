/*
 * Checks Azure subscription credentials and discovers virtual machines, storage accounts, SQL
 * databases and Service Bus namespaces under one subscription, writing them as child resource
 * blocks and key=value counts in a line-based text output. CheckAuthentication chooses the
 * credential path: an organisation account resolved through a PowerShell script, app credentials
 * (TenantID/ClientID/AppKey), or OAuth. In app-credential mode it stores request headers in
 * accessToken, and the later REST calls reuse them. callMain authenticates first and then runs the
 * four discover methods in a fixed order. Each one calls the management endpoint, parses the JSON
 * "value" list, records the ids it saw, and then prunes stored child monitors that the API reports
 * as ResourceNotFound. Problems from each step are gathered in errorMessages and reported together
 * at the end of the output.
 */
package com.me.apm.microsoftazure.discovery;

import com.adventnet.appmanager.cloud.utils.CloudUtility;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.CustomDCInf;
import com.adventnet.appmanager.server.framework.DiscoveryInterface;
import com.adventnet.appmanager.server.framework.NewMonitorUtil;
import com.adventnet.appmanager.server.framework.datacollection.DataCollectionDBUtil;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.ProxyUtil;
import com.me.apm.microsoftazure.inventory.AzureInventory;
import com.me.apm.microsoftazure.resources.util.AzureResourcesUtil;
import com.me.apm.server.audit.AuditUtil;
import com.me.apm.server.powershell.util.PowershellUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

/**
 * Implements both the discovery hook, which only checks credentials, and the data-collection hook,
 * which runs the full scan. The fields below hold per-run state, such as the lists of ids seen and
 * the running SQL database count, so each run relies on starting from a fresh instance.
 */
public class AzureResourcesDataCollector implements CustomDCInf, DiscoveryInterface {
	
	/**
	 * Proxy settings keyed by host name. An entry for the management host is stored before the
	 * calls, and the whole map is passed to every CloudUtility.getResponse call.
	 */
	private HashMap<String, Properties> proxyChecks = new HashMap<>();
	/**
	 * Localised failure texts added by the discover and lookup methods. callMain resets the list
	 * when authentication passes and joins it with "<br>" into the final error message.
	 */
	private List<String> errorMessages = new ArrayList<>();
	/**
	 * Full resource ids of the VMs returned by the current list call. getDeletedMonitors checks
	 * this list first, so a VM listed in this run is never probed for deletion. The three lists
	 * below play the same role for their services.
	 */
	private List<String> currentVirtualMachines = new ArrayList<>();
	private List<String> currentStorageAccounts = new ArrayList<>();
	private List<String> currentSQLDatabases = new ArrayList<>();
	private List<String> currentServiceBuses = new ArrayList<>();
    /**
     * True only when DiscoveryMode is AzureOAuth. In that case the discover methods do not attach
     * accessToken headers, and CloudUtility receives this flag together with providerId.
     */
    private boolean isOAuthMode = false;
    /**
     * Set when the AMLog level equals 4. It gates the debug logging of full API responses
     * throughout the class.
     */
    private boolean isInfoLogEnabled = false;
	/**
	 * providerId stays -1 unless the OAuth branch reads it from OAuthVal. resourceId is the parent
	 * monitor id, used as the query parameter, in audit entries and in log lines.
	 */
	private long providerId = -1, resourceId = -1;
	/**
	 * subscriptionID and timeout are assigned only in callMain after authentication passes. The
	 * discover and parse methods read these fields, so they produce correct output only when
	 * called from that point on.
	 */
	private String subscriptionID = null, timeout = null, monitorType = "MicrosoftAzure";
    /**
     * Running total of SQL databases. getSQLDatabases increments it for every server, and
     * parseDiscoverSQLDatabase prints it once after all servers are processed. Nothing resets it
     * within an instance.
     */
    private int sqlDatabases = 0;
	/**
	 * Holds the "RequestHeaders" value obtained from the token call in app-credential mode. Each
	 * discover method copies it into its own apiProps.
	 */
	private Properties accessToken = new Properties();
	
    /**
     * Returns a new object on each call, so the per-run lists, counters and headers start empty.
     */
    public static AzureResourcesDataCollector getInstance() {
        return (new AzureResourcesDataCollector());
    }
    
    /**
     * Discovery only validates credentials. It returns the same authentication/error properties as
     * CheckAuthentication and lists no resources.
     */
    @Override
	public Properties discover(Properties props) {
        return CheckAuthentication(props);
    }

    /**
     * Returns Properties with "authentication" set to "passed" or "failed" and an "error" text;
     * the OAuth branch instead returns whatever performOAuthAuthentication builds. Side effects
     * matter to callMain: it sets resourceId, isOAuthMode, isInfoLogEnabled, providerId,
     * accessToken and proxyChecks, and in org mode it writes HostName, UserName, Password,
     * TenantID, ClientID and AppKey into the caller's props.
     */
    @Override
    public Properties CheckAuthentication(Properties props) {
        Properties authresult = new Properties();
        String authenticated = "failed";
        String errorMsg = "";
        String discoveryMode = props.getProperty("DiscoveryMode");

        String subscriptionID = props.getProperty("SubscriptionID");
        this.resourceId = AzureResourcesUtil.parseResourceID(props);

        // 300 is kept when Timeout is absent or not an integer. Integer.parseInt throws
        // NumberFormatException for both null and non-numeric text, and the catch only prints the
        // stack trace.
        int timeout = 300;
        try {
        	timeout = Integer.parseInt(props.getProperty("Timeout"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        String subIDfromscript = "";
        String azureOrgUseremail = "";
        String azureOrgPassword = "";
        String clientID = "";
        String tenantID = "";
        String appkey = "APP_KEY_PLACEHOLDER";
        
        // The app key comes from the global config value. A null or empty value, or any exception
        // while reading it, falls back to the fixed default string.
        try {
            appkey = DBUtil.getGlobalConfigValue("am.msazure.adapplication.appkey");
            appkey = (appkey != null && !"".equals(appkey)) ? "" + appkey + "" : "APP_KEY_PLACEHOLDER";
        } catch (Exception e1) {
            appkey = "APP_KEY_PLACEHOLDER";
            e1.printStackTrace();
        }

        // Org-account (PowerShell) mode applies only when DiscoveryMode equals AzureOrgAccount,
        // ignoring case. A null or empty mode means neither this mode nor OAuth.
        Boolean isPowershellMode = ((discoveryMode != null) && !("".equals(discoveryMode)) && discoveryMode.equalsIgnoreCase("AzureOrgAccount")) ? true : false;
        isInfoLogEnabled = AMLog.getLogLevel() == 4;
    	isOAuthMode = ((discoveryMode != null) && ("AzureOAuth".equalsIgnoreCase(discoveryMode))) ? true : false;
        String os = System.getProperty("os.name");
    	// The org-account script needs a Windows host. On any other OS the method fails here,
    	// before any script or HTTP call, using the localised PowerShell-mode message.
    	if (isPowershellMode && !os.startsWith("Windows") && !os.startsWith("windows")) {
    		errorMsg = FormatUtil.getString("am.webclient.newresourcetypes.msazure.psmode.text");
    		authresult.setProperty("authentication", authenticated);
            authresult.setProperty("error", errorMsg);
            return authresult;
    	}
        try {
        	AMLog.info("Azure::"+monitorType+"::ResID::"+resourceId+"::CheckAuthentication()::::Initiated::SubID::"+subscriptionID+"::DiscoveryMode::"+discoveryMode);
        	/**
    		 * In org account mode, when editing the monitor or when the application
    		 * details are missing, run the org mode script to obtain them
    		 */
        	if (isPowershellMode && ("true".equals(props.getProperty("FromEditMonitor")) || 
        			props.getProperty("TenantID") == null || props.getProperty("ClientID") == null 
    				|| props.getProperty("AppKey") == null	|| "".equals(props.getProperty("TenantID"))
    				|| "".equals(props.getProperty("ClientID")) || "".equals(props.getProperty("AppKey")))) {
	            // The script signs in with the organisation user name and password, so both must
	            // be non-empty. Otherwise the method fails without running PowerShell.
	            azureOrgUseremail = props.getProperty("AzureOrgUserName");
	            azureOrgPassword = props.getProperty("AzureOrgPassword");
	            if (azureOrgUseremail == null || azureOrgPassword == null || "".equals(azureOrgUseremail) || "".equals(azureOrgPassword)) {            	
	            	AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::CheckAuthentication()::::Authentication failed for SUBSCRIPTIONID::"+subscriptionID+"::Selected mode::"+discoveryMode+"::Invalid Org credentials");
	            	errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.orgacc.authfailed");
	            	authresult.setProperty("authentication", authenticated);
                    authresult.setProperty("error", errorMsg);
                    return authresult;
	            }
                // The subscription id, user name and password reach the script through props as
                // HostName, UserName and Password. The app key is passed as a single-quoted
                // argument, together with the timeout read above.
                String psScriptToExecute = "DiscoverAzure.ps1"; 
                props.setProperty("HostName", subscriptionID);
                props.setProperty("UserName", azureOrgUseremail);
                props.setProperty("Password", azureOrgPassword);
                String psOutput = PowershellUtil.getPSOutput(props, psScriptToExecute, false, "'"+appkey+"'", "", timeout);
                if (isInfoLogEnabled) {
                	AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::CheckAuthentication()::::Powershell Mode::Output for SUBSCRIPTIONID::"+subscriptionID+"::"+psOutput);
                }
                // The script output is turned into a map with TenantID, ClientID and
                // SubscriptionID. A null or empty map, or any of the three keys missing, fails the
                // check. The user-facing message is then chosen from the raw output by
                // getOrgModeErrorMessage.
                HashMap<String, String> azureAppDetails = AzureResourcesUtil.getAzureSubscriptionDetails(psOutput, subscriptionID, azureOrgUseremail);
                if (azureAppDetails == null || azureAppDetails.isEmpty() || azureAppDetails.get("TenantID") == null
                		|| azureAppDetails.get("ClientID") == null || azureAppDetails.get("SubscriptionID") == null) {
                	errorMsg = getOrgModeErrorMessage(psOutput);
                	authresult.setProperty("authentication", authenticated);
                    authresult.setProperty("error", errorMsg);
                    return authresult;
                }
                tenantID = azureAppDetails.get("TenantID");
                clientID = azureAppDetails.get("ClientID");
                subIDfromscript = azureAppDetails.get("SubscriptionID");
                // The script must report the configured subscription. Both sides are trimmed
                // before comparing, so " abc " matches "abc", but a different id fails with the
                // invalid-subscription message.
                if (subIDfromscript != null && !subscriptionID.trim().equals(subIDfromscript.trim())) {
                	authenticated = "failed";
            		errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.invalidsubscription",new String[]{subscriptionID});
                	authresult.setProperty("authentication", authenticated);
                    authresult.setProperty("error", errorMsg);
                    return authresult;
                }
                
                if (tenantID == null || clientID == null) {
                	AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::CheckAuthentication()::::Authentication failed for SUBSCRIPTIONID::"+subscriptionID+"::Selected mode::"+discoveryMode+"::Invalid ClientID");
                	errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.orgacc.authfailed");
                	authresult.setProperty("authentication", authenticated);
                    authresult.setProperty("error", errorMsg);
                    return authresult;
                }
                // Writing the resolved values back into props lets the app-credential branch below
                // run in the same call, and also hands them back to the caller.
                props.setProperty("TenantID", tenantID);
                props.setProperty("ClientID", clientID);
                props.setProperty("AppKey", appkey);
        	}
		 	 // App-credential path. It runs in manual mode, and in org mode once the block above
		 	 // has filled TenantID, ClientID and AppKey. All three must be non-null and non-empty.
		 	 if(!isOAuthMode && props.getProperty("TenantID")!=null && props.getProperty("ClientID")!=null && props.getProperty("AppKey")!=null
	                 && !"".equals(props.getProperty("TenantID")) && !"".equals(props.getProperty("ClientID")) 
	                 && !"".equals(props.getProperty("AppKey"))){
			 	// A non-blank "invalidAccessToken" in the returned properties means no token was
			 	// obtained, and its value is used as the error text further down.
			 	Properties apiProps = AzureResourcesUtil.getAccessTokenProps(props.getProperty("resourceid"), monitorType, props);
		    	if(apiProps!=null && StringUtils.isBlank(apiProps.getProperty("invalidAccessToken"))) {
	        		// The headers are kept in the accessToken field so that the discover methods
	        		// in callMain can reuse them without requesting a new token.
	        		accessToken.put("RequestHeaders", apiProps.get("RequestHeaders"));
		    		// With this flag set, a blank response is followed by reading "error" and
		    		// "errorResponse" from the same apiProps in the else-if below.
		    		apiProps.put("toCheckResponseIfError", true);
			    	proxyChecks.put("management.azure.com", ProxyUtil.proxyCheck("management.azure.com"));
			    	// Reads the subscription itself as a credential probe. The response's
			    	// subscriptionId and tenantId are compared with the configured values on the
			    	// next lines.
			    	String response = CloudUtility.getResponse("management.azure.com", "G", "/subscriptions/##subscriptionId##?api-version=2019-11-01".replace("##subscriptionId##", props.getProperty("SubscriptionID")), isOAuthMode, providerId, proxyChecks, null, false, apiProps);
		        	if (!StringUtils.isBlank(response)) {
		        		if (isInfoLogEnabled) {
		        			AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::CheckAuthentication()::::Response obtained for the '/subscription' API.\nResponse::"+response);
		        		}
		        		JSONObject jsonObject = new JSONObject(response);
		        		String subscriptionId = jsonObject.optString("subscriptionId");
		        		String tenantId = jsonObject.optString("tenantId");
		        		// Authentication passes only when the response echoes both the configured
		        		// TenantID and SubscriptionID. On any mismatch, authenticated stays
		        		// "failed" with the invalid-subscription message.
		        		if(props.getProperty("TenantID").equals(tenantId) && props.getProperty("SubscriptionID").equals(subscriptionId)) {
		        			authenticated = "passed";
		        			errorMsg = FormatUtil.getString("am.webclient.azure.discovery.passed");
		        		} else {
		        			errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.invalidsubscription",new String[]{subscriptionID});
		        		}
		        	} else if(!StringUtils.isBlank(apiProps.getProperty("error")) || !StringUtils.isBlank(apiProps.getProperty("errorResponse"))) {
		    	   		errorMsg = AzureResourcesUtil.setAPIErrorMessage(apiProps, resourceId, "", "", props.getProperty("SubscriptionID"), "", monitorType);
		    	        errorMsg = FormatUtil.getString("am.webclient.azure.discovery.failed", new String[]{errorMsg});
		    	        AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::CheckAuthentication()::::Error while invoking '/subscription' API. Error="+errorMsg);
		        	}
		    	} else if(!StringUtils.isBlank(apiProps.getProperty("invalidAccessToken"))) {
	    			errorMsg = apiProps.getProperty("invalidAccessToken");
	    		}
		        // Every path through the app-credential branch ends here. authenticated is
		        // "passed" only when the subscription response matched both ids.
		        authresult.setProperty("authentication", authenticated);
		        authresult.setProperty("error", errorMsg);
		        return authresult;
        	} else if (isOAuthMode) {
            	// OAuth mode reads the provider id from OAuthVal. If it is missing or not numeric,
            	// Long.valueOf throws NumberFormatException, and the catch below returns the
            	// generic failure.
            	providerId = Long.valueOf((String) props.get("OAuthVal"));
                return AzureResourcesUtil.performOAuthAuthentication(props);
            } 
        	
        	//No usable credentials for the selected mode
        	AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::CheckAuthentication()::::Authentication failed for SUBSCRIPTIONID::"+subscriptionID+"::Selected mode::"+discoveryMode);
        	// No usable credentials were found for the chosen mode. The message tells org-account
        	// users and manual users apart.
        	if (isPowershellMode) {
        		errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.orgacc.authfailed");
        		authresult.setProperty("authentication", authenticated);
                authresult.setProperty("error", errorMsg);
	            return authresult;
        	} else {
        		errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.manual.authfailed");
        		authresult.setProperty("authentication", authenticated);
                authresult.setProperty("error", errorMsg);
	            return authresult;
        	}            
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::CheckAuthentication()::::Authentication failed for SUBSCRIPTIONID::"+subscriptionID+":: due to an exception::"+e.getMessage());
            authenticated = "failed";
        	errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.authfailed",new String[]{subscriptionID});
        	authresult.setProperty("authentication", authenticated);
            authresult.setProperty("error", errorMsg);
	        return authresult;            
        }
        
    }

    /**
     * Builds the text handed to data collection: the child resource blocks and counts from each
     * discover method, followed by script_availability, script_message and, when present, the
     * custom_dc error lines. If an exception escapes, whatever was appended before it is still
     * returned.
     */
    @Override
    public String callMain(Properties props) {
    	
    	StringBuilder output = new StringBuilder();
    	String availability = "0";
    	String errorMessage = "";
        try {
            // Must run before the discover methods, because it sets isOAuthMode, providerId and
            // accessToken, and they all depend on those values.
            Properties authProperties = CheckAuthentication(props);
            if("passed".equalsIgnoreCase(authProperties.getProperty("authentication"))) {
            	AMLog.info("Azure::"+monitorType+"::ResID::"+resourceId+"::callMain()::::Authentication passed for SUBSCRIPTIONID::"+subscriptionID);
            	// Starts a new error list for this run, so only failures from the steps below are
            	// reported.
            	this.errorMessages = new ArrayList<>();
    			this.resourceId = AzureResourcesUtil.parseResourceID(props);
    			this.subscriptionID = props.getProperty("SubscriptionID");
    			// Refreshes the proxy entry for the management host before the batch of list,
    			// instance-view and deletion-probe calls.
    			this.proxyChecks.put("management.azure.com", ProxyUtil.proxyCheck("management.azure.com"));
    			this.timeout = props.getProperty("Timeout");
    			// Fixed order: VMs, storage, SQL, Service Bus. Each method returns an empty string
    			// when its service name does not appear in AzureServices, and otherwise appends
    			// its own block and counts.
    			output.append(discoverVirtualMachines(props));
	    		output.append(discoverStorageAccounts(props));
	    		output.append(discoverSQLDatabases(props));
	    		output.append(discoverServiceBuses(props));
	    		// Inventory details are updated after discovery. resourceId is narrowed to int for
	    		// this call, and any failure inside is logged only.
	    		updateAzureInventoryData(props, (int)resourceId);
	    		// Authentication passed, but individual steps may still have failed. Availability
	    		// then stays "0" while errorMessage is non-empty, which adds the custom_dc error
	    		// lines below.
	    		errorMessage = String.join("<br>", this.errorMessages);
            } else {
            	// Availability becomes 1 on any failure. A failed result with a blank error uses
            	// the generic authentication failure text.
            	availability = "1";
            	errorMessage = authProperties.getProperty("error");
            	if(StringUtils.isBlank(errorMessage)) {
            		errorMessage = FormatUtil.getString("am.webclient.azure.discovery.errormsg.authfailed",new String[]{props.getProperty("SubscriptionID")});
            	}
            	AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::callMain()::::Authentication failed::Error::"+errorMessage);
            }
        	// "0" after a passed authentication, "1" after a failed one. On "0", script_message
        	// carries the success text rather than any partial error text.
        	output.append("script_availability").append("=").append(availability).append("\n");
        	output.append("script_message").append("=").append(availability.equals("0") ? FormatUtil.getString("am.webclient.azure.discovery.dcsuccess") : errorMessage).append("\n");
        	// For example, if the storage and Service Bus lookups both fail, errorMessage is
        	// "A<br>B" and is emitted with the error code "error". An empty message adds no such
        	// lines.
        	if(!errorMessage.isEmpty()) {
        		output.append("custom_dc_error_message").append("=").append(errorMessage).append("\n");
        		output.append("custom_dc_error_code").append("=").append("error").append("\n");
        	}
        } catch (Exception e) {
        	AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::callMain()::SUBSCRIPTIONID::"+subscriptionID+"::Exception occurred::"+e.getMessage());
			e.printStackTrace();
        }
        return output.toString();
            
    }
    
    /**
	 * This Method discovers Virtual Machines for the given Azure Subscription
	 *
	 * @param props Properties
	 * @return String Virtual Machines
	 */
    private String discoverVirtualMachines(Properties props) {
    	
    	StringBuilder output = new StringBuilder();
    	// A fresh apiProps per service. The same object is then shared by the list call, the
    	// per-VM instance-view calls and the deletion probes for this service, and it carries
    	// their error fields.
    	Properties apiProps = new Properties();
    	apiProps.put("toCheckResponseIfError", true);
    	// In app-credential mode the stored headers are attached. OAuth mode relies on the
    	// isOAuthMode flag and providerId passed to CloudUtility instead.
    	if(!isOAuthMode) {
    		apiProps.put("RequestHeaders", accessToken.get("RequestHeaders"));
    	}
    	
    	try {
	    	// Plain substring test on AzureServices. If the property is absent, getProperty
	    	// returns null, contains throws NullPointerException, and the catch adds the generic
	    	// VM discovery message.
	    	if(props.getProperty("AzureServices").contains("VirtualMachines")) {
				String response = CloudUtility.getResponse("management.azure.com", "G", MessageFormat.format("/subscriptions/{0}/providers/Microsoft.Compute/virtualMachines?api-version=2020-12-01", subscriptionID), isOAuthMode, providerId, proxyChecks, null, false, apiProps);
	    		if (!StringUtils.isBlank(response)) {
	    			output.append(parseDiscoverVirtualMachine(response, apiProps));
	    			if (isInfoLogEnabled) {
	        			AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::discoverVirtualMachines()::::Obtained response for the Azure Virtual Machine.\nResponse::"+response);
	        		}
				} else if(!StringUtils.isBlank(apiProps.getProperty("error")) || !StringUtils.isBlank(apiProps.getProperty("errorResponse"))) {
			   		String errorMsg = AzureResourcesUtil.setAPIErrorMessage(apiProps, resourceId, "", "", subscriptionID, "", monitorType);
			        errorMessages.add(FormatUtil.getString("am.azure.virtual.machine.discovery.failed", new String[]{errorMsg}));
			        AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::discoverVirtualMachines()::::Error occured while getting the Azure Virtual Machine. Error::"+errorMsg);
				}
	    		// Runs even when the list call failed. In that case this call added no ids to
	    		// currentVirtualMachines, so each stored VM child is probed, and only a
	    		// ResourceNotFound answer removes it.
	    		checkAndRemoveDeletedMonitors("AzureVirtualMachine", apiProps, currentVirtualMachines);
	    	}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    		AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::discoverVirtualMachines()::::Azure Virtual Machine Discovery Failed for SUBSCRIPTIONID::"+subscriptionID+"::Exception::"+e.getMessage());
    		errorMessages.add(FormatUtil.getString("am.webclient.azure.discovery.vmdiscovery"));
    	}
    	return output.toString();
    	
	}
    
	/**
	 * This Method discovers Storage Accounts and Premium Storage Accounts for the given Azure Subscription
	 *
	 * @param props Properties
	 * @return String Storage Accounts
	 */
    private String discoverStorageAccounts(Properties props) {
    	
    	StringBuilder output = new StringBuilder();
    	// Same pattern as the VM method: one apiProps for the list call and the storage deletion
    	// probes.
    	Properties apiProps = new Properties();
    	apiProps.put("toCheckResponseIfError", true);
    	if(!isOAuthMode) {
    		apiProps.put("RequestHeaders", accessToken.get("RequestHeaders"));
    	}
    	
    	try {
	    	// Selected only when AzureServices contains "StorageAccounts". A null property leads
	    	// to the catch and the generic storage message.
	    	if(props.getProperty("AzureServices").contains("StorageAccounts")) {
				String response = CloudUtility.getResponse("management.azure.com", "G", MessageFormat.format("/subscriptions/{0}/providers/Microsoft.Storage/storageAccounts?api-version=2021-01-01", subscriptionID), isOAuthMode, providerId, proxyChecks, null, false, apiProps);
	    		if (!StringUtils.isBlank(response)) {
	    			output.append(parseDiscoverStorageAccount(response, apiProps));
	    			if (isInfoLogEnabled) {
	        			AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::discoverStorageAccounts()::::Obtained response for the Azure Storage Account.\nResponse::"+response);
	        		}
				} else if(!StringUtils.isBlank(apiProps.getProperty("error")) || !StringUtils.isBlank(apiProps.getProperty("errorResponse"))) {
			   		String errorMsg = AzureResourcesUtil.setAPIErrorMessage(apiProps, resourceId, "", "", subscriptionID, "", monitorType);
			        errorMessages.add(FormatUtil.getString("am.azure.storage.account.discovery.failed", new String[]{errorMsg}));
			        AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::discoverStorageAccounts()::::Error occured while getting the Azure Storage Account. Error::"+errorMsg);
				}
	    		// Premium accounts are never added to currentStorageAccounts. A stored child
	    		// matching one is probed as well, but an existing account does not answer
	    		// ResourceNotFound.
	    		checkAndRemoveDeletedMonitors("AzureStorageAccount", apiProps, currentStorageAccounts);
	    	}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    		AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::discoverStorageAccounts()::::Azure Storage Accounts Discovery Failed for SUBSCRIPTIONID::"+subscriptionID+"::Exception::"+e.getMessage());
    		errorMessages.add(FormatUtil.getString("am.webclient.azure.discovery.storagediscovery"));
    	}
    	return output.toString();
    	
	}
	
	/**
	 * This Method discovers SQL Database for the given Azure Subscription
	 *
	 * @param props Properties
	 * @return String SQL Databases
	 */
    private String discoverSQLDatabases(Properties props) {
    
    	StringBuilder output = new StringBuilder();
    	Properties apiProps = new Properties();
    	// Used for the server list call, for each per-server database call in getSQLDatabases, and
    	// for the database deletion probes.
    	apiProps.put("toCheckResponseIfError", true);
    	if(!isOAuthMode) {
    		apiProps.put("RequestHeaders", accessToken.get("RequestHeaders"));
    	}
    	
    	try {
    		
	    	if(props.getProperty("AzureServices").contains("SQLDatabases")) {
				// Lists SQL servers rather than databases. Databases are fetched per server later,
				// through parseDiscoverSQLDatabase and getSQLDatabases.
				String response = CloudUtility.getResponse("management.azure.com", "G", MessageFormat.format("/subscriptions/{0}/providers/Microsoft.Sql/servers?api-version=2020-08-01-preview", subscriptionID), isOAuthMode, providerId, proxyChecks, null, false, apiProps);
	    		if (!StringUtils.isBlank(response)) {
	    			output.append(parseDiscoverSQLDatabase(response, apiProps));
	    			if (isInfoLogEnabled) {
	        			AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::discoverSQLDatabases()::::Obtained response for the Azure SQL Server.\nResponse::"+response);
	        		}
				} else if(!StringUtils.isBlank(apiProps.getProperty("error")) || !StringUtils.isBlank(apiProps.getProperty("errorResponse"))) {
			   		String errorMsg = AzureResourcesUtil.setAPIErrorMessage(apiProps, resourceId, "", "", subscriptionID, "", monitorType);
			        errorMessages.add(FormatUtil.getString("am.webclient.azure.sqldatabase.discovery.failed", new String[]{errorMsg}));
			        AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::discoverSQLDatabases()::::Error occured while getting the Azure SQL Server. Error::"+errorMsg);
				}
	    		// Database ids collected across all servers are in currentSQLDatabases by this
	    		// point, because parsing finishes before the pruning step.
	    		checkAndRemoveDeletedMonitors("AzureSQLDatabase", apiProps, currentSQLDatabases);
	    	}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    		errorMessages.add(FormatUtil.getString("am.webclient.azure.discovery.sqldbdiscovery"));
    		AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::discoverSQLDatabases()::::Azure SQL Databases Discovery Failed for SUBSCRIPTIONID::"+subscriptionID+"::Exception::"+e.getMessage());
    	}
		return output.toString();
    	
	}
	
	/**
	 * This Method discovers Service Buses for the given Azure Subscription
	 *
	 * @param props Properties
	 * @return String Service Buses
	 */
    private String discoverServiceBuses(Properties props) {
    
    	StringBuilder output = new StringBuilder();
    	Properties apiProps = new Properties();
    	// Shared by the namespace list call and the Service Bus deletion probes.
    	apiProps.put("toCheckResponseIfError", true);
    	if(!isOAuthMode) {
    		apiProps.put("RequestHeaders", accessToken.get("RequestHeaders"));
    	}
    	
    	try {
    		
	    	// Selected when AzureServices contains "ServiceBus". A missing property ends in the
	    	// catch with the generic Service Bus message.
	    	if(props.getProperty("AzureServices").contains("ServiceBus")) {
				String response = CloudUtility.getResponse("management.azure.com", "G", MessageFormat.format("/subscriptions/{0}/providers/Microsoft.ServiceBus/namespaces?api-version=2017-04-01", subscriptionID), isOAuthMode, providerId, proxyChecks, null, false, apiProps);
	    		if (!StringUtils.isBlank(response)) {
	    			output.append(parseDiscoverServiceBus(response, apiProps));
	    			if (isInfoLogEnabled) {
	        			AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::discoverServiceBuses()::::Obtained response for the Azure ServiceBus Namesapce.\nResponse::"+response);
	        		}
				} else if(!StringUtils.isBlank(apiProps.getProperty("error")) || !StringUtils.isBlank(apiProps.getProperty("errorResponse"))) {
			   		String errorMsg = AzureResourcesUtil.setAPIErrorMessage(apiProps, resourceId, "", "", subscriptionID, "", monitorType);
			        errorMessages.add(FormatUtil.getString("am.webclient.azure.servicebus.discovery.failed", new String[]{errorMsg}));
			        AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::discoverServiceBuses()::::Error occured while getting the Azure ServiceBus Namesapce. Error::"+errorMsg);
				}
	    		// Namespace ids seen in this run are in currentServiceBuses. Stored namespaces
	    		// outside that list are probed individually.
	    		checkAndRemoveDeletedMonitors("AzureARMServiceBus", apiProps, currentServiceBuses);
	    	}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    		errorMessages.add(FormatUtil.getString("am.webclient.azure.discovery.sbdiscovery"));
    		AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::discoverServiceBuses()::Azure Service Bus Discovery Failed for SUBSCRIPTIONID::"+subscriptionID+"::Exception::"+e.getMessage());
    	}
    	return output.toString();
    	
	}
	
	/**
	 * Collects data and updates Azure Inventory data for this monitor
	 */
	private void updateAzureInventoryData(Properties props, int resourceId) {
    	
    	try {
    		AzureInventory azureInventory = new AzureInventory(props, resourceId, subscriptionID);
			azureInventory.updateAzureMETrackDetails();
    	} catch (Exception e) {
			AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::updateAzureInventoryData()::SUBSCRIPTIONID::"+subscriptionID+"::Exception occurred");
			e.printStackTrace();
		}
    	
    }
    
	/**
     * Method to parse the discover Virtual Machine response
     * 
     * @param response
     * @param apiProps
     * @return String
     */
    private String parseDiscoverVirtualMachine(String response, Properties apiProps) {
    	
    	StringBuilder output = new StringBuilder();
    	JSONObject jsonObject = null;
    	// Provisioned counts every VM written as a row. Running counts only those whose power
    	// state is starting or running.
    	int vmsProvisioned = 0, vmsRunning = 0;
    	
    	// Opens the child block and writes the header row with 12 column names. Each data row
    	// below supplies exactly 12 values in the same order.
    	output.append("<--childresource AzureVirtualMachine starts-->\n")
			  .append("Resource Name|Display Name|@Argument-SubscriptionID|@Argument-VMName|@Argument-VMResourceID|@Argument-ResourceGroupName|@Argument-Timeout|@Argument-EnableGuestOS|@Argument-UserName|@Argument-Password|@Argument-allowEdit|@Argument-IsDiagnosticsEnabled\n");
    	
    	try {
			jsonObject = new JSONObject(response);
			if (jsonObject != null) {
				JSONArray vmList = jsonObject.optJSONArray("value");
				if(vmList!=null) {
					// Each element is parsed in its own try, so one malformed entry is skipped and
					// logged while the rest are still listed.
					for (int i = 0; i < vmList.length(); i++) {
						try {
							JSONObject virtualMachine = (JSONObject) vmList.get(i);
							if (virtualMachine != null) {
								String name = virtualMachine.optString("name");
								String id = virtualMachine.optString("id");
								// The resource group is derived from the VM id using the
								// "/resourceGroups/" and "/providers/" markers. A blank result
								// causes the VM to be skipped below.
								String resourceGroupName = AzureResourcesUtil.getResourceName(id, "/resourceGroups/", "/providers/");
								// "-" is the user name when properties or osProfile are absent. If
								// osProfile exists without adminUsername, optString yields an
								// empty string instead.
								String vmUsername = "-", vmStatus = null;
								JSONObject vmProperties = (JSONObject) virtualMachine.opt("properties");
								if(vmProperties!=null) {
									JSONObject osProfile = (JSONObject) vmProperties.opt("osProfile");
									if(osProfile!=null) {
										vmUsername = osProfile.optString("adminUsername");
									}
								}
								// Name, id and resource group must all be non-blank. Only then
								// does the VM cost an extra instance-view call and get counted and
								// listed.
								if(!StringUtils.isBlank(name) && !StringUtils.isBlank(id) && !StringUtils.isBlank(resourceGroupName)) {
									vmStatus = getVMInstanceView(apiProps, resourceGroupName, name, id);
									vmsProvisioned += 1;
									// Example: a status of "PowerState/running" or
									// "PowerState/starting" (any case) counts as running.
									// "PowerState/deallocated", or null from a failed
									// instance-view call, counts only as provisioned.
									if(!StringUtils.isBlank(vmStatus) && ("PowerState/starting".equalsIgnoreCase(vmStatus) || "PowerState/running".equalsIgnoreCase(vmStatus))) {
										vmsRunning += 1;
									}
									// The raw id is recorded so that getDeletedMonitors can
									// compare it with the id it rebuilds from stored arguments.
									currentVirtualMachines.add(id);
									// Row values: name as resource and display name, subscription,
									// VM name, id, resource group, timeout, guest OS "False",
									// admin user, password " - ", allowEdit "true", diagnostics
									// "false". They are joined by tab-pipe separators.
									output.append(name).append("\t|").append(name).append("\t|").append(subscriptionID).append("\t|").append(name).append("\t|")
									.append(id).append("\t|").append(resourceGroupName)
									.append("\t|").append(timeout).append("\t|")
									.append("False").append("\t|").
									append(vmUsername).append("\t|").append(" - ").append("\t|").append("true").append("\t|").append("false").append("\n");
								} else {
									AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::parseDiscoverVirtualMachine()::::Invalid discover arguments::Name::"+name+"::ID::"+id+"::resourceGroupName::"+resourceGroupName);
								}
							}
						}catch (Exception e) {
							e.printStackTrace();
							AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::parseDiscoverVirtualMachine()::::Exception occurred while parsing VM API response. Exception::"+e.getMessage());
						}
					}
				}
			}
		}
    	catch (Exception e) {
    		e.printStackTrace();
    		AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::parseDiscoverVirtualMachine()::::Exception occurred while getting Virtual Machine Details. Exception::"+e.getMessage());
		}
    	// The block is closed and the counts are written even when parsing failed, so the output
    	// always carries both counters, possibly as 0.
    	output.append("<--childresource AzureVirtualMachine ends-->\n").append("\n");
    	output.append("NumOfAzureVMsProvisioned=").append(vmsProvisioned).append("\n");
    	output.append("NumofAzureVMsRunning=").append(vmsRunning).append("\n");
    	
    	return output.toString();
		
	}
   
    /**
     * Method to parse the discover Storage Account response
     * 
     * @param response
     * @param apiProps
     * @return String
     */
    private String parseDiscoverStorageAccount(String response, Properties apiProps) {
    	
    	// Standard accounts go into the child block. Premium accounts are only collected as rows
    	// for a separate table appended at the end.
    	StringBuilder output = new StringBuilder(), premiumStorageDetails = new StringBuilder();		
    	JSONObject storageAccountesponse = null;
    	// premiumstorage and standardstorage together count every account that had a name, an id
    	// and a resource group.
    	int premiumstorage = 0, standardstorage = 0;
    	
    	// Header with 7 columns, matching the seven values in each standard account row below.
    	output.append("<--childresource AzureStorageAccount starts-->\n")
			  .append("Resource Name|Display Name|@Argument-SubscriptionID|@Argument-StorageAccName|@Argument-StorageResourceID|@Argument-StorageResourceGroupName|@Argument-allowEdit\n");
    	
    	try {
    		storageAccountesponse = new JSONObject(response);
			if (storageAccountesponse != null) {
				JSONArray storageAccountList = storageAccountesponse.optJSONArray("value");
				if(storageAccountList!=null) {
					for (int i = 0; i < storageAccountList.length(); i++) {
						try {
							JSONObject storageAccount = (JSONObject) storageAccountList.get(i);
							if (storageAccount != null) {
								String accountName = storageAccount.optString("name");
								String accountId = storageAccount.optString("id");
								String region = storageAccount.optString("location");
								JSONObject sku = (JSONObject) storageAccount.opt("sku");
								JSONObject accountProperty = (JSONObject) storageAccount.opt("properties");
								String accountType = null;
								String provisioningState = null;
								String primaryStatus = null;
								if(sku!=null) {
									accountType = sku.optString("name");
								}
								if(accountProperty!=null) {
									provisioningState = accountProperty.optString("provisioningState");
									primaryStatus = accountProperty.optString("statusOfPrimary");
								}
								String resourceGroupName = null;
								if (!StringUtils.isBlank(accountId) && !StringUtils.isBlank(accountName)) {
									resourceGroupName = AzureResourcesUtil.getResourceName(accountId, "/resourceGroups/", "/providers/");
									if(!StringUtils.isBlank(resourceGroupName)) { 
										// Case-sensitive substring test on the SKU name. For
										// example, "Premium_LRS" goes to the premium table, while
										// "Standard_LRS", or a missing SKU, is treated as
										// standard.
										if (!StringUtils.isBlank(accountType) && accountType.contains("Premium")) {
											premiumstorage += 1;
											// Premium rows use plain "|" separators: name,
											// provisioning state, resource group, location and
											// primary status. Any of these may be null or empty
											// text.
											premiumStorageDetails.append(accountName).append("|").append(provisioningState).append("|").append(resourceGroupName).append("|").append(region).append("|").append(primaryStatus).append("\n");
										} else {
											standardstorage += 1;
											// Only standard accounts become child monitors, so
											// only their ids protect stored children from the
											// deletion probe.
											currentStorageAccounts.add(accountId);
											output.append(accountName).append("\t|").append(accountName).append("\t|")
											.append(subscriptionID).append("\t|").append(accountName)
											.append("\t|").append(accountId)
											.append("\t|").append(resourceGroupName)
											.append("\t|").append("true").append("\n");
										}
									} else {
										AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::parseDiscoverStorageAccount()::::Invalid resource group name::AccountId::"+accountId+"::Name::"+accountName+"::ResourceGroupName::"+resourceGroupName+"::ProvisioningState::"+provisioningState+"::Region::"+region+"::PrimaryStatus::"+primaryStatus);
									}
								} else {
									AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::parseDiscoverStorageAccount()::::Invalid discover arguments::AccountId::"+accountId+"::Name::"+accountName+"::ResourceGroupName::"+resourceGroupName+"::ProvisioningState::"+provisioningState+"::Region::"+region+"::PrimaryStatus::"+primaryStatus);
								}
							}
						}catch (Exception e) {
							e.printStackTrace();
							AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::parseDiscoverStorageAccount()::::Exception occurred while while parsing Storage API response. Exception::"+e.getMessage());
						}
					}
				}
			}
		}
    	catch (Exception e) {
    		e.printStackTrace();
    		AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::parseDiscoverStorageAccount()::::Exception occurred while getting Storage Account Details. Exception::"+e.getMessage());
		}
   	
    	// The counts follow the block closing, as in the other services.
    	output.append("<--childresource AzureStorageAccount ends-->").append("\n");
    	output.append("NumofAzurePremiumStorageAccounts=").append(premiumstorage).append("\n");
    	output.append("NumofAzureStandardStorageAccounts=").append(standardstorage).append("\n");
    	
    	
    	// The premium table, with its header, is emitted only when at least one premium account
    	// was found. Otherwise nothing is written for it.
    	if(premiumstorage > 0) {
	    	output.append("<--table AzurePremiumStorageAccounts starts-->\n")
       		.append("PremiumStorageName\t|ProvisioningState\t|ResourceGroup\t|Location\t|Status\n")
       		.append(premiumStorageDetails).append("<--table AzurePremiumStorageAccounts ends-->\n");
    	}	
    	
    	return output.toString();
		
	}
    
	/**
     * Method to parse the discover SQL Database response
     * 
     * @param response
     * @param apiProps
     * @return String
     */
    private String parseDiscoverSQLDatabase(String response, Properties apiProps) {
    	
    	StringBuilder output = new StringBuilder();
    	JSONObject sqlServerResponse = null;
    	
    	
    	// Header with 11 columns. Each database row from getSQLDatabases provides 11 values in
    	// this order.
    	output.append("<--childresource AzureSQLDatabase starts-->\n")
		  .append("Resource Name|Display Name|@Argument-subscriptionId|@Argument-DBName|@Argument-DBUserName|@Argument-DBPassword|@Argument-DBServer|@Argument-DBServerID|@Argument-ResourceGroupName|@Argument-Timeout|@Argument-allowEdit\n");
		  
		  
		  try {
		  		sqlServerResponse = new JSONObject(response);
				if(sqlServerResponse!=null) {
					JSONArray sqlServerList = sqlServerResponse.optJSONArray("value");
					if(sqlServerList!=null) {
						for (int i = 0; i < sqlServerList.length(); i++) {
							try {
								JSONObject sqlServer = (JSONObject) sqlServerList.get(i);
								if (sqlServer != null) {
									String sqlServerName  = sqlServer.optString("name");
									String sqlServerID = sqlServer.optString("id");
									String resourceGroupName = null;
									// The resource group is derived only from a non-blank server
									// id. Otherwise it stays null, and the server is skipped by
									// the check below.
									if(!StringUtil.isBlank(sqlServerID)) {
										resourceGroupName = AzureResourcesUtil.getResourceName(sqlServerID, "/resourceGroups/", "/providers/");
									}
									if(!StringUtils.isBlank(sqlServerID) && !StringUtils.isBlank(sqlServerName) && !StringUtils.isBlank(resourceGroupName)) {
										// Each server's databases are fetched with a separate
										// call, and their rows are appended inside this single
										// block.
										output.append(getSQLDatabases(sqlServerID, sqlServerName, resourceGroupName, apiProps));
									} else {
										AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::parseDiscoverSQLDatabase()::::Unable to fetch SQL Databases for SQL Server::ID::"+sqlServerID+"::SQLServerName::"+sqlServerName+"::RG::"+resourceGroupName);
									}
								}
							}catch (Exception e) {
								e.printStackTrace();
								AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::parseDiscoverSQLDatabase()::::Exception occurred while iterating SQL servers. Exception::"+e.getMessage());
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::parseDiscoverSQLDatabase()::::Exception occurred while retrieving AzureSQLServer. Exception::"+e.getMessage());
			}
		
	
			output.append("<--childresource AzureSQLDatabase ends-->\n");
			// Prints the instance-wide total kept in sqlDatabases, which already includes every
			// server handled above.
			output.append("NumofAzureSQLDatabases").append("=").append(sqlDatabases).append("\n");
			
		return output.toString();
		
	}
	
	/**
     * Method to parse the Service Bus response
     * 
     * @param response
     * @param apiProps
     * @return String
     */
    private String parseDiscoverServiceBus(String response, Properties apiProps) {
    	
    	StringBuilder output = new StringBuilder();
    	JSONObject jsonObject = null;
    	// Counts only namespaces that were written as rows.
    	int serviceBusesCount = 0;
    	
    	// Header with 4 columns. The namespace name fills the first three and the resource group
    	// the fourth.
    	output.append("<--childresource AzureARMServiceBus starts-->\n")
			  .append("Resource Name|Display Name|@Argument-Namespace|@Argument-ResourceGroupName\n");
    	
    	try {
	    	jsonObject = new JSONObject(response);
	    	if(jsonObject!=null) {
	    		JSONArray serviceBusList = jsonObject.optJSONArray("value");
	    		if(serviceBusList!=null) {
	    			for(int i=0;i<serviceBusList.length();i++) {
	    				try {
	    					JSONObject namespace = (JSONObject)serviceBusList.get(i);
	    					if(namespace!=null) {
	    						String name = namespace.optString("name");
	    						String id = namespace.optString("id");
	    						String resourceGroupName = null;
	    						// An entry with a blank id is skipped without a log line. A blank
	    						// name or resource group is logged below.
	    						if(!StringUtils.isBlank(id)) {
	    							resourceGroupName = AzureResourcesUtil.getResourceName(id, "/resourceGroups/", "/providers/");
	    							if(!StringUtils.isBlank(name) && !StringUtils.isBlank(resourceGroupName)) {
	    								serviceBusesCount++;
	    								// Unlike the other blocks, these rows use "|" without
	    								// tabs.
	    								output.append(name).append("|").append(name).append("|").append(name).append("|").append(resourceGroupName).append("\n");
	    								currentServiceBuses.add(id);
	    							} else {
	    								AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::parseDiscoverServiceBus()::::Invalid discover arguments::Name::"+name+"::ResourceGroupName::"+resourceGroupName);
	    							}
	    						}
	    					}
	    				}
	    				catch (Exception e) {
							e.printStackTrace();
							AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::parseDiscoverServiceBus()::::Exception occurred while parsing Service bus API response. Exception::"+e.getMessage());
						}
	    			}
	    		}
	    	}
    	} 
    	catch (Exception e) {
    		e.printStackTrace();
    		AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::parseDiscoverServiceBus()::::Exception occurred while retrieving AzureServiceBus. Exception::"+e.getMessage());
    	}
    	
    	output.append("<--childresource AzureARMServiceBus ends-->\n");
    	output.append("NumofAzureServiceBuses=").append(serviceBusesCount).append("\n");
    	
    	return output.toString();
    	
	}

	/**
     * Method to get VirtualMachine status
     * 
     * @param apiProps
     * @param resourceGroupName
     * @param vmName
     * @param vmID
     * @return String
     */
    private String getVMInstanceView(Properties apiProps, String resourceGroupName, String vmName, String vmID) {
    	
    	String vmStatus = null;
    	try {
    		// The resource group and VM name are encoded into the path, while the subscription id
    		// is inserted as it is. The instance view holds the list of current statuses.
    		String encodedURI = MessageFormat.format("/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.Compute/virtualMachines/{2}/instanceView?api-version=2020-12-01", subscriptionID, EnterpriseUtil.encodeString(resourceGroupName), EnterpriseUtil.encodeString(vmName));
			String instanceViewResponse = CloudUtility.getResponse("management.azure.com", "G", encodedURI, isOAuthMode, providerId, proxyChecks, null, false, apiProps);
			if(!StringUtils.isBlank(instanceViewResponse)) {
				if (isInfoLogEnabled) {
	    			AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::getVMInstanceView()::::Obtained response for the Azure Virtual Machine Instance View.\nResponse::"+instanceViewResponse);
	    		}
				JSONObject vmDetails = new JSONObject(instanceViewResponse);
 				if(vmDetails!=null) {
 					JSONArray vmDetailsList = vmDetails.optJSONArray("statuses");
 					if(vmDetailsList!=null) {
 						// If several codes start with "PowerState", the last one wins. For
 						// example, ["ProvisioningState/succeeded", "PowerState/running"] gives
 						// "PowerState/running".
 						for(int j=0;j<vmDetailsList.length();j++) {
 							try { 						
	   							JSONObject statuses = (JSONObject)vmDetailsList.get(j);
	   							String status = null;
	   							if(statuses!=null) {
	   								status = statuses.optString("code");
	   							}
	   							if(!StringUtils.isBlank(status) && status.startsWith("PowerState")) {
	   								vmStatus = status;
	   							}
 							}
 							catch(Exception e) {
 								e.printStackTrace();
 							}
 						}
 					}
 				}
 			} else if(!StringUtils.isBlank(apiProps.getProperty("error")) || !StringUtils.isBlank(apiProps.getProperty("errorResponse"))) {
		   		String errorMsg = AzureResourcesUtil.setAPIErrorMessage(apiProps, resourceId, vmName, resourceGroupName, subscriptionID, vmID, monitorType);
		        AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::getVMInstanceView()::::Error occurred while getting response from the Azure Virtual Machine. Error::"+errorMsg);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::getVMInstanceView()::::Exception occurred while getting Instance view of the Virtual Machine Details. Exception::"+e.getMessage());
		}
		// Null when the call failed, the response was blank, or no PowerState code was present.
		return vmStatus;
		
	}
	
    /**
     * Method to get SQL Databases List
     * 
     * @param sqlServerId
     * @param sqlServerName
     * @param resourceGroupName
     * @param apiProps
     * @return String
     */
    private String getSQLDatabases(String sqlServerId, String sqlServerName, String resourceGroupName, Properties apiProps) {
    	
    	StringBuilder output = new StringBuilder();
    	// Lists the databases of one server. The resource group and server name are encoded, and
    	// the subscription id is inserted as it is.
    	String encodedURI = MessageFormat.format("/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.Sql/servers/{2}/databases?api-version=2020-08-01-preview", subscriptionID, EnterpriseUtil.encodeString(resourceGroupName), EnterpriseUtil.encodeString(sqlServerName));
		String response = CloudUtility.getResponse("management.azure.com", "G", encodedURI, isOAuthMode, providerId, proxyChecks, null, false, apiProps);
		if(!StringUtils.isBlank(response)) {
			try {
		    	JSONObject sqlDbResponse = new JSONObject(response);
		    	if(sqlDbResponse!=null) {
		    		JSONArray sqlDbList = sqlDbResponse.optJSONArray("value");
		    		if(sqlDbList!=null) {
		    			for(int j=0;j<sqlDbList.length();j++) {
		    				try{
		    				JSONObject sqlDb = (JSONObject)sqlDbList.get(j);
		    				if(sqlDb!=null) {
		    					String name = sqlDb.optString("name");
		    					String id = sqlDb.optString("id");
		    					// Databases named "master" (any case), or with a blank name or id,
		    					// are not counted or listed. Only the others raise the instance
		    					// total.
		    					if(!StringUtils.isBlank(name) && !StringUtils.isBlank(id) && !"master".equalsIgnoreCase(name)) {
		    						sqlDatabases += 1;
		    						currentSQLDatabases.add(id);
		    						// Row values: database name three times as resource, display
		    						// and DB name, then "-" for user and password, followed by
		    						// server name, server id, resource group, timeout and
		    						// allowEdit "true".
		    						output.append(name).append("\t|").append(name).append("\t|").append(subscriptionID).append("\t|")
		    						.append(name).append("\t|").append("-").append("\t|").append("-").append("\t|")
		    						.append(sqlServerName).append("\t|").append(sqlServerId).append("\t|").append(resourceGroupName)
		    						.append("\t|").append(timeout).append("\t|").append("true").append("\n");
		    					} else {
									AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::getSQLDatabases()::::Invalid discover arguments::DB name::"+name+"::DB_ID::"+id);
								}
		    				}
		    				}
		    				catch (Exception e) {
		    					e.printStackTrace();
		    					AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::getSQLDatabases()::::Exception occurred while getting SQL Databases from Azure SQL Server. Exception::"+e.getMessage());
		    				}
		    			}
		    		}
		    	}
			} catch (Exception e) {
				e.printStackTrace();
				AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::getSQLDatabases()::::Exception occurred while getting SQL Databases from Azure SQL Server. Exception::"+e.getMessage());
			}
		} else if(!StringUtils.isBlank(apiProps.getProperty("error")) || !StringUtils.isBlank(apiProps.getProperty("errorResponse"))) {
	   		String errorMsg = AzureResourcesUtil.setAPIErrorMessage(apiProps, resourceId, "","", subscriptionID, "", monitorType);
	        errorMessages.add(FormatUtil.getString("am.webclient.azure.sqldatabase.discovery.failed", new String[]{errorMsg}));
	        AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::getSQLDatabases()::::Error occurred while getting response from the Azure SQL Server. Error::"+errorMsg);
		}
	    			
		return output.toString();
    		
	}
	
	/**
	 * To Audit the deleted Azure monitors event
	 *
	 * @param monitorType
	 * @param listOfDeletedMonitors
	 */
	private void auditDeletedMonitors(String monitorType, List<String> listOfDeletedMonitors) {
	    
		AuditUtil auditUtil = new AuditUtil();
		auditUtil.addChangestoAudit(265,resourceId, "am.webclient.azureservices.audit.ondeletion", new String[]{monitorType, String.valueOf(resourceId), String.join(", ", listOfDeletedMonitors)}, System.currentTimeMillis());
    	    
	}
	
	/**
	 * Reads the stored child monitors of this parent with the given type and collects those whose
	 * resource the API reports as gone. It then audits the batch and deletes it in a single
	 * DataCollectionDBUtil.deleteMonitor call. The result set and statement are closed in finally,
	 * whatever the outcome.
	 */
	private void checkAndRemoveDeletedMonitors(String serviceType, Properties apiProps, List<String> currentMonitors) {
    	   
    	ResultSet rs = null;
    	PreparedStatement preparedStmt = null;
		try {
    		List<String> listOfDeletedMonitors = new ArrayList<>();
    		String query = getQuery(serviceType);
			preparedStmt = AMConnectionPool.getPreparedStatement(query);
			// Parameter 1 is the parent monitor id and parameter 2 the child type, matching the
			// two placeholders in getQuery.
			preparedStmt.setLong(1, resourceId);
			preparedStmt.setString(2, serviceType);
			rs = preparedStmt.executeQuery();
			while(rs.next()) {
				// Each row is checked on its own. getDeletedMonitors appends to and returns the
				// same list object.
				listOfDeletedMonitors = getDeletedMonitors(rs, serviceType, apiProps, currentMonitors, listOfDeletedMonitors);
			}
			// Nothing is audited or deleted unless at least one probe returned ResourceNotFound.
			if(!listOfDeletedMonitors.isEmpty()) {
				AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::"+"checkAndRemoveDeletedMonitor()::::List of deleted Monitors::"+listOfDeletedMonitors);
				auditDeletedMonitors(serviceType, listOfDeletedMonitors);
				DataCollectionDBUtil.deleteMonitor(listOfDeletedMonitors.toArray(new String[0]), new Properties(), serviceType);
			}
		} catch(Exception e) {
			e.printStackTrace();
			AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::"+"checkAndRemoveDeletedMonitor()::::Exception occurred while deleting the monitors. Exception::"+e.getMessage());
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, preparedStmt);
		}
    	
    }
	
	/**
	 * Builds the SELECT for one service type. It joins the type's argument table with the
	 * parent-child mapping and the managed object table, and filters by parent id and type. The
	 * selected columns are exactly the ones getDeletedMonitors reads for that type. An
	 * unrecognised type yields an empty string.
	 */
	private String getQuery(String serviceType) {
    	
    	StringBuilder query = new StringBuilder();
    	// The argument table name depends on the service type. It is looked up once and used both
    	// in FROM and in the join condition.
    	String argsTableName = NewMonitorUtil.getArgsTableName(serviceType);
    	if("AzureVirtualMachine".equals(serviceType)) {
			query.append("SELECT AM_ManagedObject.RESOURCEID,").append(DBQueryUtil.escapeDBColumn("SubscriptionID")).append(", ")
			.append(DBQueryUtil.escapeDBColumn("ResourceGroupName")).append(", ").append(DBQueryUtil.escapeDBColumn("VMName")).append(" FROM ")
			.append(argsTableName).append(" JOIN AM_PARENTCHILDMAPPER ON ").append(argsTableName)
			.append(".RESOURCEID=AM_PARENTCHILDMAPPER.CHILDID JOIN AM_ManagedObject ON AM_PARENTCHILDMAPPER.CHILDID=AM_ManagedObject.RESOURCEID where AM_PARENTCHILDMAPPER.PARENTID=? and AM_ManagedObject.TYPE=?");
    	} else if("AzureStorageAccount".equals(serviceType)) {
    		query.append("SELECT AM_ManagedObject.RESOURCEID,").append(DBQueryUtil.escapeDBColumn("SubscriptionID")).append(", ").append(DBQueryUtil.escapeDBColumn("StorageResourceGroupName"))
			.append(", ").append(DBQueryUtil.escapeDBColumn("StorageAccName")).append(" FROM ").append(argsTableName).append(" JOIN AM_PARENTCHILDMAPPER ON ")
			.append(argsTableName).append(".RESOURCEID=AM_PARENTCHILDMAPPER.CHILDID JOIN AM_ManagedObject ON AM_PARENTCHILDMAPPER.CHILDID=AM_ManagedObject.RESOURCEID where AM_PARENTCHILDMAPPER.PARENTID=? and AM_ManagedObject.TYPE=?");
    	} else if("AzureSQLDatabase".equals(serviceType)) {
    		query.append("SELECT AM_ManagedObject.RESOURCEID,").append(DBQueryUtil.escapeDBColumn("subscriptionId")).append(", ").append(DBQueryUtil.escapeDBColumn("ResourceGroupName")).append(", ")
            .append(DBQueryUtil.escapeDBColumn("DBServer")).append(", ").append(DBQueryUtil.escapeDBColumn("DBName")).append(" FROM ").append(argsTableName).append(" JOIN AM_PARENTCHILDMAPPER ON ").append(argsTableName).append(".RESOURCEID=").append("AM_PARENTCHILDMAPPER.CHILDID JOIN AM_ManagedObject ON AM_PARENTCHILDMAPPER.CHILDID=AM_ManagedObject.RESOURCEID where AM_PARENTCHILDMAPPER.PARENTID=? and AM_ManagedObject.TYPE=?");
    	} else if("AzureARMServiceBus".equals(serviceType)) {
    		// Service Bus arguments have no subscription column, so getDeletedMonitors uses the
    		// subscription of the current run instead.
    		query.append("SELECT AM_ManagedObject.RESOURCEID,").append(DBQueryUtil.escapeDBColumn("Namespace")).append(", ").append(DBQueryUtil.escapeDBColumn("ResourceGroupName")).append(" FROM ")
            .append(argsTableName).append(" JOIN AM_PARENTCHILDMAPPER ON ").append(argsTableName).append(".RESOURCEID=").append("AM_PARENTCHILDMAPPER.CHILDID JOIN AM_ManagedObject ON AM_PARENTCHILDMAPPER.CHILDID=AM_ManagedObject.RESOURCEID where AM_PARENTCHILDMAPPER.PARENTID=? and AM_ManagedObject.TYPE=?");
    	}

    	return query.toString();
    	
    }
	
	/**
	 * For one stored child row, rebuilds two things: the plain resource id, for comparison with
	 * the ids found in this run, and an encoded GET path to probe the resource. The child's
	 * resource id is added to the list only when it was not seen in this run and the probe reports
	 * it deleted. If reading the row throws, the error is logged and the check still runs with
	 * whatever was built.
	 */
	private List<String> getDeletedMonitors(ResultSet rs, String serviceType, Properties apiProps, List<String> currentMonitors, List<String> listOfDeletedMonitors) {
    	
    	String encodedURI = null, childMonitorresourceID = null, id = null;
    	try {
    		childMonitorresourceID = rs.getString("RESOURCEID"); 
    		if("AzureVirtualMachine".equals(serviceType)) {
    			String subscriptionID = rs.getString("SubscriptionID");
    			String resourceGroupName = rs.getString("ResourceGroupName");
	            String vmName = rs.getString("VMName"); 
	            // Example: subscription "s1", group "rg1" and VM "vm1" give
	            // "/subscriptions/s1/resourceGroups/rg1/providers/Microsoft.Compute/virtualMachines/vm1".
	            // The probe path encodes each part and appends "?api-version=2020-12-01".
	            id = MessageFormat.format("/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.Compute/virtualMachines/{2}", subscriptionID, resourceGroupName, vmName);
	            encodedURI = MessageFormat.format("/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.Compute/virtualMachines/{2}", 
	            		EnterpriseUtil.encodeString(subscriptionID), EnterpriseUtil.encodeString(resourceGroupName), EnterpriseUtil.encodeString(vmName)) + "?api-version=2020-12-01";
	    	} else if("AzureStorageAccount".equals(serviceType)) {
	    		String subscriptionID = rs.getString("SubscriptionID");
	    		String resourceGroupName = rs.getString("StorageResourceGroupName");
	            String storageAccName = rs.getString("StorageAccName"); 
	            id = MessageFormat.format("/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.Storage/storageAccounts/{2}", subscriptionID, resourceGroupName, storageAccName);
	            // After encoding, any "+" in the account name is replaced with "%20" so that it
	            // reads as a space in the path. The same is done for the database name in the SQL
	            // branch.
	            encodedURI = MessageFormat.format("/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.Storage/storageAccounts/{2}", 
	            		subscriptionID, EnterpriseUtil.encodeString(resourceGroupName), EnterpriseUtil.encodeString(storageAccName).replace("+", "%20")) + "?api-version=2021-01-01";
	    	} else if("AzureSQLDatabase".equals(serviceType)) {
	    		String subscriptionID = rs.getString("subscriptionId");
	    		String resourceGroupName = rs.getString("ResourceGroupName");
	            String serverName = rs.getString("DBServer"); 
	            String dbName = rs.getString("DBName"); 
	            id = MessageFormat.format("/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.Sql/servers/{2}/databases/{3}", subscriptionID, resourceGroupName, serverName, dbName);
	            encodedURI = MessageFormat.format("/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.Sql/servers/{2}/databases/{3}", 
	            		subscriptionID, EnterpriseUtil.encodeString(resourceGroupName), EnterpriseUtil.encodeString(serverName), EnterpriseUtil.encodeString(dbName).replace("+", "%20")) + "?api-version=2020-08-01-preview";
	    	} else if("AzureARMServiceBus".equals(serviceType)) {
	    		String namespaceName = rs.getString("Namespace");
	    		String resourceGroupName = rs.getString("ResourceGroupName");
	            // Uses the field this.subscriptionID set in callMain, because the stored row
	            // carries no subscription.
	            id = MessageFormat.format("/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.ServiceBus/namespaces/{2}", this.subscriptionID, resourceGroupName, namespaceName);
	            encodedURI = MessageFormat.format("/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.ServiceBus/namespaces/{2}", 
	            		this.subscriptionID, EnterpriseUtil.encodeString(resourceGroupName), EnterpriseUtil.encodeString(namespaceName)) + "?api-version=2017-04-01";
	    	}
    	} catch (Exception e) {
			e.printStackTrace();
			AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::getURI()::::Exception occurred while framing URI for the API. Exception::"+e.getMessage());
		}
    	// The comparison is an exact string match with the ids taken from the list responses. A
    	// child whose id is in the current list is never probed.
    	if(!currentMonitors.contains(id) && isChildMonitorDeleted(apiProps, encodedURI)) {
    		listOfDeletedMonitors.add(childMonitorresourceID);
		}
    	return listOfDeletedMonitors;
    	
    }
	
	/**
	 * Returns true only when the GET for the child resource records an "error" in apiProps and the
	 * errorResponse JSON has error.code "ResourceNotFound", ignoring case. For example,
	 * {"error":{"code":"ResourceNotFound"}} gives true. Any other outcome keeps the monitor,
	 * including authorisation errors, a blank error response, or an exception.
	 */
	private boolean isChildMonitorDeleted(Properties apiProps, String uri) {
    	
    	boolean isDeleted = false;
    	try {
			String response = CloudUtility.getResponse("management.azure.com", "G", uri, isOAuthMode, providerId, proxyChecks, null, false, apiProps);
	    	if (isInfoLogEnabled) {
    			AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::isChildMonitorDeleted()::::Successfully response obatined from service API::\nResponse::"+response);
    		}
	    	if(!StringUtils.isBlank(apiProps.getProperty("error"))) {
	    		JSONObject jsonObject = null;
	    		String errorResponse = apiProps.getProperty("errorResponse");
	    		if(!StringUtils.isBlank(errorResponse)) {
	    			jsonObject = new JSONObject(errorResponse);
	    			if (jsonObject != null) {
	    				JSONObject error  = jsonObject.optJSONObject("error");
	    				if(error!=null && "ResourceNotFound".equalsIgnoreCase(error.optString("code"))) {
	    					isDeleted = true;
	    				}
	    			}
	    		}
	    	}
		}
    	catch (Exception e) {
			e.printStackTrace();
			AMLog.debug("Azure::"+monitorType+"::ResID::"+resourceId+"::isChildMonitorDeleted()::::Exception occurred which checking of the monitor status. Exception::"+e.getMessage());
		}
    	return isDeleted;
    	
	}
    
    /**
     * Maps known fragments of the PowerShell output to localised hints. The fragments are tested
     * in the order written and the first match wins, so, for example, an output containing both
     * "invalid username or password" and "RoleAssigned = False" gives the invalid-credentials
     * message. Output matching none of them gives the generic org-account failure.
     */
    private String getOrgModeErrorMessage(String psOutput) {
    	
    	String errorMsg = "";
    	if (psOutput.contains("The term 'Connect-AzAccount' is not recognized")) {
        	errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.orgacc.doprereq1");
        }  else if (psOutput.contains("invalid username or password")) {
        	errorMsg = FormatUtil.getString("am.webclient.azure.discovery.orgacc.invalidcred");
        } else if (psOutput.contains("AzureDiscoveryError : Getting Azure AD Application Failed")) {
        	errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.orgacc.doprereq2");
        } else if (psOutput.contains("AzureDiscoveryError : Creating Azure AD Application Failed")) {
        	errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.orgacc.doprereq3");
        } else if (psOutput.contains("AzureDiscoveryError : Getting Azure AD Service Principal Failed")) {
        	errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.orgacc.doprereq4");
        } else if (psOutput.contains("AzureDiscoveryError : Creating Azure AD Service Principal Failed")) {
        	errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.orgacc.doprereq5");
        } else if (psOutput.contains("RoleAssigned = False")) {
        	errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.orgacc.doprereq6");
        } else if (psOutput.contains("The password is expired")) {
        	errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.orgacc.doprereq7");
        } else {
    		errorMsg = FormatUtil.getString("am.webclient.azure.discovery.errormsg.orgacc.authfailed");
    	}
    	return errorMsg;
    	
    }
	
}
