/*
 * Collects data for an Azure storage account monitor and writes it as newline-separated key=value
 * text. CheckAuthentication checks the entered names against the ARM id, authenticates, and
 * fetches the account once. callMain authenticates again, reloads the identifiers, fetches the
 * account, then appends configuration lines followed by per-service metric lines. The methods
 * share instance fields: OAuth mode, provider id and headers from authentication; the encoded
 * account path stored by getStorageAccount and reused as the metric resource id; the poll interval
 * that sizes the metric window; and an errorMessages list that each step appends to.
 * getStorageAccount must run before getPerformanceData, because the metric requests are keyed on
 * the path it stores.
 */
package com.me.apm.microsoftazure.storageaccounts.datacollection;

import com.adventnet.appmanager.cloud.utils.CloudConstants;
import com.adventnet.appmanager.cloud.utils.CloudUtility;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.confmonitor.ConfMonitorUtil;
import com.adventnet.appmanager.server.framework.CustomDCInf;
import com.adventnet.appmanager.server.framework.NewMonitorUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.ProxyUtil;
import com.me.apm.microsoftazure.resources.constants.AzureResourcesConstants;
import com.me.apm.microsoftazure.resources.util.AzureFrameworkUtil;
import com.me.apm.microsoftazure.resources.util.AzureResourcesUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Custom data collector for Azure Storage Account monitors.
 */

public class AzureStorageDataCollector implements CustomDCInf {

    /**
     * Messages from every stage collect here and are later joined with <br>. Only
     * CheckAuthentication clears it, and only to replace the contents with one wrapped discovery
     * message.
     */
    private List<String> errorMessages = new ArrayList<>();
    private long resourceID = -1;
    private long providerID = -1;
    /**
     * Poll interval in minutes. It sets the length of the metric timespan and is the divisor in
     * formatMetricValues. getPerformanceMetrics raises or replaces it in place before the metric
     * calls.
     */
    private long pollInterval = -1;
    private boolean isOAuthMode = false;
    private String subscriptionID = null;
    private String storageID = null;
    private String encodedStorageID = null;
    private String storageStatus = null;
    private String resourceGroupName = null;
    private String storageAccName = null;
    /**
     * Availability reported as script_availability. callMain sets "1" on an authentication failure
     * or an exception, and getStorageAccount copies whatever value the API error path left in
     * apiProps.
     */
    private String availability = "0";
    private String monitorType = "AzureStorageAccount";
    /**
     * Holds RequestHeaders from authentication, filled only when not in OAuth mode, and copied
     * into each API call's properties.
     */
    private Properties accessToken = new Properties();

    /**
     * Returns properties with authentication set to passed or failed and, when any message was
     * collected, error holding them joined by <br>. Each failure branch appends its own message.
     * An exception only sets failed and logs, so it adds no error text.
     */
    @Override
    public Properties CheckAuthentication(Properties props) {

        Properties authresult = new Properties();
        String authenticated = "passed";
        try {
            resourceID = AzureResourcesUtil.parseResourceID(props);
            subscriptionID = props.getProperty("SubscriptionID");
            resourceGroupName = props.getProperty("StorageResourceGroupName");
            storageAccName = props.getProperty("StorageAccName");
            storageID = props.getProperty("StorageResourceID");
            // Resource group and account name are parsed out of the ARM id with these markers so
            // they can be compared with the separately entered values. A mismatch ends in the
            // edit-monitor resources error.
            String tempResourceGroupName = AzureResourcesUtil.getResourceName(storageID, "/resourceGroups/", "/providers/");
            String tempStorageAccName = AzureResourcesUtil.getResourceName(storageID, "/storageAccounts/", "");

            if (resourceGroupName.equals(tempResourceGroupName) && storageAccName.equals(tempStorageAccName)) { // resource group and account name must match the given ARM id
                // Loads the stored discovery arguments for this resource. Without them no
                // authentication is attempted and an arguments error is reported.
                Properties connectionProps = NewMonitorUtil.getArgsasProps(monitorType, String.valueOf(resourceID));
                if (connectionProps != null) {
                    AMLog.info("Azure" + "::" + monitorType + "::ResID::" + resourceID + "::" + "CheckAuthentication()::::" + "Successfully obtained discover arguments");
                    Properties checkAuthProps = AzureResourcesUtil.DcCheckAuthentication(connectionProps, monitorType);
                    if ("passed".equalsIgnoreCase(checkAuthProps.getProperty("authentication"))) {
                        // These casts expect a Boolean and a Long under these keys once the helper
                        // reports passed. Any other type throws and lands in the catch, which
                        // marks the check failed.
                        isOAuthMode = (boolean) checkAuthProps.get("isOAuthMode");
                        providerID = (long) checkAuthProps.get("providerId");
                        if (!isOAuthMode) {
                            accessToken.put("RequestHeaders", checkAuthProps.get("RequestHeaders"));
                        }
                        // A real GET of the account confirms the credentials can reach this
                        // specific account, not only that they authenticate.
                        JSONObject storageAcc = getStorageAccount();
                        if (storageAcc == null) {
                            authenticated = "failed";
                            // The collected messages are folded into one discovery-failed message,
                            // so the list is cleared and refilled with just that wrapper and the
                            // details are not repeated.
                            String discoveryFailedMsg = FormatUtil.getString("am.webclient.azure.discovery.failed", new String[]{String.join("<br>", errorMessages)});
                            errorMessages.clear();
                            errorMessages.add(discoveryFailedMsg);
                            AMLog.debug("Azure" + "::" + monitorType + "::ResID::" + resourceID + "::" + "CheckAuthentication()::::" + "Null value returned for the storage account, So unable to retrieve with given credentials.");
                        }
                    } else {
                        authenticated = "failed";
                        errorMessages.add(checkAuthProps.getProperty("error"));
                        AMLog.debug("Azure" + "::" + monitorType + "::ResID::" + resourceID + "::" + "CheckAuthentication()::::" + "Authentication failed for the given client credentails.");
                    }
                } else {
                    authenticated = "failed";
                    errorMessages.add(FormatUtil.getString("am.webclient.ddb.customdc.args"));
                }
            } else {
                authenticated = "failed";
                errorMessages.add(FormatUtil.getString("am.azure.storage.account.edit.monitor.resources.errormsg"));
            }
            if (errorMessages != null && !errorMessages.isEmpty()) {
                authresult.setProperty("error", String.join("<br>", errorMessages));
            }
        } catch (Exception e) {
            e.printStackTrace();
            authenticated = "failed";
            AMLog.debug("Azure" + "::" + monitorType + "::ResID::" + resourceID + "::" + "CheckAuthentication()::::" + "Exception occurred.::Exception::" + e.getMessage());
        }
        authresult.setProperty("authentication", authenticated);

        return authresult;
    }

    /**
     * Runs one poll: authenticate from the monitor props, validate the identifiers, fetch the
     * account, then append configuration lines and then performance lines. Any error becomes
     * custom_dc_error_message and custom_dc_error_code lines, and script_availability is always
     * the last line. For example, a failed authentication yields the error lines, script_message,
     * and script_availability=1.
     */
    @Override
    public String callMain(Properties monitorProps) {

        StringBuilder output = new StringBuilder();
        String errorMessage = "";
        // Parsed before the try so that the log lines in the catch carry the resource id.
        resourceID = AzureResourcesUtil.parseResourceID(monitorProps);
        try {
            // Authenticates with the monitor props passed in, not with the stored discovery
            // arguments that CheckAuthentication loads.
            Properties checkAuthProps = AzureResourcesUtil.DcCheckAuthentication(monitorProps, monitorType);

            if ("passed".equalsIgnoreCase(checkAuthProps.getProperty("authentication"))) {
                AMLog.info("Azure" + "::" + monitorType + "::ResID::" + resourceID + "::" + "callMain()::::" + "Authentication Passed for the given client credentials.");
                // Validation refills the shared identifier fields from the monitor props, and
                // getStorageAccount needs those fields to build its request path.
                if (validateStorageAccountProperties(monitorProps, checkAuthProps)) {
                    JSONObject storageAcc = getStorageAccount();
                    if (storageAcc != null) {
                        output.append(getConfigurationMetrics(storageAcc));
                        output.append(getPerformanceMetrics(monitorProps));
                    } else {
                        errorMessage = FormatUtil.getString("am.webclient.azure.datacollection.failed", new String[]{String.join("<br>", errorMessages)});
                    }
                } else {
                    errorMessage = FormatUtil.getString("am.webclient.amazon.main.customdc.invalidargs");
                }
                // Messages from partial failures, such as one service returning no metrics, still
                // reach the output when the main flow set no error of its own.
                if (StringUtils.isBlank(errorMessage) && errorMessages != null && !errorMessages.isEmpty()) {
                    errorMessage = String.join("<br>", errorMessages);
                }
            } else {
                availability = "1";
                errorMessage = checkAuthProps.getProperty("error");
                AMLog.debug("Azure" + "::" + monitorType + "::ResID::" + resourceID + "::" + "callMain()::::" + "Authentication failed for the given client credentails.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            availability = "1";
            // String.valueOf turns a null exception message into printable text instead of failing
            // the format call.
            errorMessage = FormatUtil.getString("am.webclient.azure.datacollection.failed", new String[]{String.valueOf(e.getMessage())});
            AMLog.debug("Azure" + "::" + monitorType + "::ResID::" + resourceID + "::" + "callMain()::::" + "Authentication Failure or Network Issue for SUBSCRIPTIONID::" + subscriptionID + "::Exception::" + e.getMessage());
        }
        if (!StringUtils.isBlank(errorMessage)) {
            output.append("custom_dc_error_message").append("=").append(errorMessage).append("\n");
            output.append("custom_dc_error_code").append("=").append("error").append("\n");
        }
        // script_message is written only when the monitor is marked unavailable, so partial data
        // errors leave availability and the metrics as they are.
        if ("1".equalsIgnoreCase(availability)) {
            output.append("script_message").append("=").append(errorMessage).append("\n");
        }
        output.append("script_availability").append("=").append(availability).append("\n");
        return output.toString();
    }

    /**
     * Returns false when any identifier is blank or when a cast of the auth result throws. It also
     * refreshes OAuth mode, provider id and headers for the API calls that follow.
     */
    private boolean validateStorageAccountProperties(Properties monitorProps, Properties checkAuthProps) {
        try {
            subscriptionID = monitorProps.getProperty("SubscriptionID");
            resourceGroupName = monitorProps.getProperty("StorageResourceGroupName");
            storageAccName = monitorProps.getProperty("StorageAccName");
            storageID = monitorProps.getProperty("StorageResourceID");
            // A missing or non-digit pollintervalinmin falls back to 60. For example, null or
            // "abc" gives 60 and "15" gives 15.
            pollInterval = StringUtils.isNumeric(monitorProps.getProperty("pollintervalinmin")) ? Integer.parseInt(monitorProps.getProperty("pollintervalinmin")) : 60L;
            isOAuthMode = (boolean) checkAuthProps.get("isOAuthMode");
            providerID = (long) checkAuthProps.get("providerId");
            if (!isOAuthMode) {
                accessToken.put("RequestHeaders", checkAuthProps.get("RequestHeaders"));
            }

            if (StringUtils.isBlank(subscriptionID) || StringUtils.isBlank(resourceGroupName) || StringUtils.isBlank(storageAccName) || StringUtils.isBlank(storageID) || pollInterval == -1) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure" + "::" + monitorType + "::ResID::" + resourceID + "::" + "validateStorageAccountProperties()::::" + "Authentication failed for the provided inputs.");
            return false;
        }
        return true;

    }

    /**
     * GETs the account from the management endpoint and returns its JSON, or null when the
     * response is blank or the call throws. Errors are read from the error and errorResponse keys
     * of apiProps after the call, which is made with toCheckResponseIfError set.
     */
    private JSONObject getStorageAccount() {
        JSONObject storageAcc = null;
        Properties apiProps = new Properties();
        apiProps.put("toCheckResponseIfError", true);
        if (!isOAuthMode) {
            apiProps.put("RequestHeaders", accessToken.get("RequestHeaders"));
        }
        try {
            HashMap<String, Properties> proxyChecks = new HashMap<>();
            // Proxy settings are looked up for the management host and passed to the request
            // helper keyed by that host name.
            proxyChecks.put("management.azure.com", ProxyUtil.proxyCheck("management.azure.com"));
            // Resource group and account name are encoded before they go into the path, but the
            // subscription id goes in as is. The path is kept in a field because the metric calls
            // reuse it as ##AzureResourceID##.
            encodedStorageID = MessageFormat.format("/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.Storage/storageAccounts/{2}", subscriptionID, EnterpriseUtil.encodeString(resourceGroupName), EnterpriseUtil.encodeString(storageAccName));
            String response = CloudUtility.getResponse("management.azure.com", "G", encodedStorageID + "?api-version=2021-01-01", isOAuthMode, providerID, proxyChecks, null, false, apiProps);
            if (!StringUtils.isBlank(response)) {
                storageAcc = new JSONObject(response);
                // The full response is logged only when the log level equals 4.
                if (AMLog.getLogLevel() == 4) {
                    AMLog.debug("Azure" + "::" + monitorType + "::ResID::" + resourceID + "::" + "getStorageAccount()::::" + "Obtained response from the azure::Response::" + response);
                }
            }
            // With no API error, a null result means a blank response and gets a generic storage
            // message. With an API error, the helper builds a message from the identifiers, and
            // availability is taken from apiProps.
            if (StringUtils.isBlank(apiProps.getProperty("error")) && StringUtils.isBlank(apiProps.getProperty("errorResponse"))) {
                if (storageAcc == null) {
                    errorMessages.add(FormatUtil.getString("am.webclient.azure.storage.account.errormessage"));
                    AMLog.debug("Azure" + "::" + monitorType + "::ResID::" + resourceID + "::" + "getStorageAccount()::::" + "Null value obtained for the storage account for the given credentials");
                }
            } else {
                String errorMsg = AzureResourcesUtil.setAPIErrorMessage(apiProps, resourceID, storageAccName, resourceGroupName, subscriptionID, storageID, monitorType);
                errorMessages.add(errorMsg);
                availability = apiProps.getProperty("availability");
                AMLog.debug("Azure" + "::" + monitorType + "::ResID::" + resourceID + "::" + "getStorageAccount()::::" + "Error while invoking Storage Account API::Error::" + errorMsg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMessages.add(FormatUtil.getString("am.webclient.azure.storage.account.errormessage"));
            AMLog.debug("Azure" + "::" + monitorType + "::ResID::" + resourceID + "::" + "getStorageAccount()::::" + "Exception while invoking Storage Account API::n" + "Exception::" + e.getMessage());
        }
        return storageAcc;
    }

    /**
     * Builds the configuration lines, writing - for any blank value so that all seven keys always
     * appear, even when the JSON lacks a field or parsing failed. It also overwrites
     * storageAccName and resourceGroupName with the name from the response and the group from the
     * ARM id.
     */
    private String getConfigurationMetrics(JSONObject storageAcc) {
        StringBuilder output = new StringBuilder();
        String secondaryStatus = null;
        String location = null;
        String provStatus = null;
        String standard = null;
        if (storageID != null && storageAcc != null) {
            try {
                storageAccName = storageAcc.optString("name");
                resourceGroupName = AzureResourcesUtil.getResourceName(storageID, "/resourceGroups/", "/providers/");
                location = storageAcc.optString("location");
                JSONObject sku = storageAcc.optJSONObject("sku");
                JSONObject properties = storageAcc.optJSONObject("properties");

                if (sku != null) {
                    // The SKU name is reported as StorageReplicationType and decides below whether
                    // a secondary status is read.
                    standard = sku.optString("name");
                }
                if (properties != null) {
                    provStatus = properties.optString("provisioningState");
                    storageStatus = properties.optString("statusOfPrimary");
                }
                // A secondary status is read only for Standard_RAGRS and Standard_GRS; every other
                // SKU reports - for StorageAccStatusSecondary.
                if ("Standard_RAGRS".equalsIgnoreCase(standard) || "Standard_GRS".equalsIgnoreCase(standard)) {
                    secondaryStatus = properties.optString("statusOfSecondary");
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMessages.add(FormatUtil.getString("am.webclient.azure.storage.custom.dcerrormessagefailure.conftabmetrics"));
                AMLog.debug("Azure" + "::" + monitorType + "::ResID::" + resourceID + "::" + "getConfigurationMetrics()::::" + "Exception occured while accessing the storage account::Exception::" + e.getMessage());
            }
        }

        //Storage Account configuration data
        output.append("StorageAccStatus").append("=").append(!StringUtils.isBlank(storageStatus) ? storageStatus : "-").append("\n");
        output.append("AzureStorageAccName").append("=").append(!StringUtils.isBlank(storageAccName) ? storageAccName : "-").append("\n");
        output.append("StorageAccResourceGroupName").append("=").append(!StringUtils.isBlank(resourceGroupName) ? resourceGroupName : "-").append("\n");
        output.append("StorageAccLocation").append("=").append(!StringUtils.isBlank(location) ? location : "-").append("\n");
        output.append("StorageProvisioningState").append("=").append(!StringUtils.isBlank(provStatus) ? provStatus : "-").append("\n");
        output.append("StorageAccStatusSecondary").append("=").append(!StringUtils.isBlank(secondaryStatus) ? secondaryStatus : "-").append("\n");
        output.append("StorageReplicationType").append("=").append(!StringUtils.isBlank(standard) ? standard : "-").append("\n");

        return output.toString();
    }

    /**
     * Collects blob, table, file and queue metrics in that order, each passed through
     * formatMetricValues, then capacity metrics when that component is enabled. The order matters
     * because pollInterval changes in place: the service calls use the floored value and capacity
     * uses its own frequency.
     */
    private String getPerformanceMetrics(Properties monitorProps) {
        StringBuilder output = new StringBuilder();
        try {
            // Floors the window at five minutes. For example, 1 becomes 5 and 15 stays 15.
            pollInterval = pollInterval <= 5 ? 5 : pollInterval;
            //Blob service
            output.append(formatMetricValues(getPerformanceData(AzureResourcesConstants.FRAMEWORK_XML_AZURESTORAGEBLOBSERVICE, "Blob")));
            //Table service
            output.append(formatMetricValues(getPerformanceData(AzureResourcesConstants.FRAMEWORK_XML_AZURESTORAGETABLESERVICE, "Table")));
            //File service
            output.append(formatMetricValues(getPerformanceData(AzureResourcesConstants.FRAMEWORK_XML_AZURESTORAGEFILESERVICE, "File")));
            //Queue service
            output.append(formatMetricValues(getPerformanceData(AzureResourcesConstants.FRAMEWORK_XML_AZURESTORAGEQUEUESERVICE, "Queue")));

            if (CloudUtility.isDcComponentEnabled(monitorProps, "CapacityMetrics", (int) resourceID, monitorType)) {
                // Capacity metrics use their own collection frequency, which replaces the shared
                // interval for the rest of this poll.
                pollInterval = ConfMonitorUtil.getInstance().getDCCPollFrequency("CapacityMetrics", resourceID);

                // A frequency under 60 minutes is refused with a message, and -1 skips capacity
                // without a message. Otherwise the window is at least 120 minutes: 60 becomes 120
                // and 180 stays 180, and getReplaceTagValues maps both to PT1H.
                if (pollInterval != -1 && pollInterval < 60L) {
                    errorMessages.add(FormatUtil.getString("am.webclient.azure.storage.capacitymetrics.pollinterval"));
                } else if (pollInterval > -1) {
                    pollInterval = pollInterval <= 120L ? 120L : pollInterval;
                    // Capacity output is appended as returned, without the ingress and egress
                    // conversion.
                    output.append(getPerformanceData(AzureResourcesConstants.FRAMEWORK_XML_AZURESTORAGECAPACITYMETRICS, monitorType));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure" + "::" + monitorType + "::ResID::" + resourceID + "::" + "getPerformanceMetrics()::::" + "Exception occurred during performance data collection::Exception::" + e.getMessage());
        }
        return output.toString();
    }

    /**
     * Fetches one service's metrics through the framework helper, using the XML at filePath, and
     * returns the text. An empty result with no API error adds a no-data message naming the
     * service. An API error adds a message with the service and the helper's error text. An
     * exception is only logged, so that service adds nothing.
     */
    private String getPerformanceData(String filePath, String serviceType) {
        StringBuilder output = new StringBuilder();
        Properties apiProps = new Properties();
        apiProps.put("toCheckResponseIfError", true);
        if (!isOAuthMode) {
            apiProps.put("RequestHeaders", accessToken.get("RequestHeaders"));
        }
        try {
            HashMap<String, String> replaceTagValues = getReplaceTagValues();
            HashMap<String, String> keys = getFrameworkKeys(filePath, serviceType);

            //Storage account Data
            output.append(AzureFrameworkUtil.getInstance().getData(apiProps, String.valueOf(resourceID), replaceTagValues, keys));

            if (StringUtils.isBlank(apiProps.getProperty("error")) && StringUtils.isBlank(apiProps.getProperty("errorResponse"))) {
                if (StringUtils.isBlank(output)) {
                    errorMessages.add(FormatUtil.getString("am.webclient.azure.storage.custom.dcerrormessagefailure.perfmetrics", new String[]{serviceType}));
                    AMLog.debug("Azure" + "::" + monitorType + "::ResID::" + resourceID + "::" + "getPerformanceData()::::" + "No performance data collected for the SERVICE::" + serviceType);
                }
            } else {
                String errorMsg = AzureResourcesUtil.setAPIErrorMessage(apiProps, resourceID, storageAccName, resourceGroupName, subscriptionID, storageID, monitorType);
                errorMessages.add(FormatUtil.getString("am.webclient.azure.storage.performance.errormessage", new String[]{serviceType, errorMsg}));
                AMLog.debug("Azure" + "::" + monitorType + "::ResID::" + resourceID + "::" + "getPerformanceData()::::" + "Error while invoking Storage Account Metric List API::Error::" + errorMsg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure" + "::" + monitorType + "::ResID::" + resourceID + "::" + "getPerformanceData()::::" + "Exception Exception while invoking Storage Account Metric List API::Exception::" + e.getMessage());
        }
        return output.toString();
    }

    /**
     * Builds the placeholder values for the framework XML: the account path, an ISO 8601 timespan
     * that ends now and starts pollInterval minutes earlier, and a time grain. For example, 5
     * gives PT1M, 20 gives PT5M, 45 gives PT15M, and 120 gives PT1H over the last 120 minutes.
     * After an exception the map may come back only partly filled.
     */
    private HashMap<String, String> getReplaceTagValues() {
        String interval = null;
        HashMap<String, String> replaceTagValues = null;
        try {
            replaceTagValues = new HashMap<>();

            // Relies on getStorageAccount having set encodedStorageID earlier in the same poll.
            replaceTagValues.put("##AzureResourceID##", encodedStorageID);

            Date now = new Date();

            String start = CloudConstants.SDFWITHOUTMILLISEONDS.format(new Date(now.getTime() - TimeUnit.MINUTES.toMillis(pollInterval)));
            String until = CloudConstants.SDFWITHOUTMILLISEONDS.format(now);

            // Bands: up to 10 minutes gives PT1M, up to 30 gives PT5M, below 60 gives PT15M, and
            // 60 or more gives PT1H. The last test covers every remaining value, so interval is
            // never left null.
            if (pollInterval <= 10) {
                interval = "PT1M";
            } else if (pollInterval <= 30) {
                interval = "PT5M";
            } else if (pollInterval < 60) {
                interval = "PT15M";
            } else if (pollInterval >= 60) {
                interval = "PT1H";
            }
            String timespan = start + "/" + until; // ISO 8601 time interval format


            replaceTagValues.put("##interval##", interval);
            replaceTagValues.put("##timespan##", timespan);
            AMLog.info("Azure" + "::" + monitorType + "::ResID::" + resourceID + "::" + "getReplaceTagValues()::::" + "time grain=" + interval + "::timespan=" + timespan);
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure" + "::" + monitorType + "::ResID::" + resourceID + "::" + "getReplaceTagValues()::::" + "Exception while framing replace tag values for the framework xml::Exception::" + e.getMessage());
        }
        return replaceTagValues;
    }

    /**
     * Keys for the framework helper: the provider id from authentication, the XML path, the
     * service type passed as MonitorType, and a fixed RUNNING status.
     */
    private HashMap<String, String> getFrameworkKeys(String filePath, String sevriceType) {
        HashMap<String, String> keys = new HashMap<>();
        try {
            keys.put("providerId", String.valueOf(providerID));
            keys.put("filePath", filePath);
            keys.put("MonitorType", sevriceType);
            keys.put("status", "RUNNING");
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure" + "::" + monitorType + "::ResID::" + resourceID + "::" + "getFrameworkKeys()::::" + "Exception while framing key values for the framework xml::Exception::" + e.getMessage());
        }
        return keys;
    }

    /**
     * Converts the first TotalIngress and TotalEgress values from totals over the poll window to
     * per-hour figures, value / pollInterval * 60. With pollInterval 15 and TotalIngress=3000, the
     * line becomes TotalIngress=12000.0. A value of -, zero or below is left as it is. A parse
     * failure returns the text as modified so far.
     */
    private String formatMetricValues(String inputString) {
        try {
            if (!StringUtils.isBlank(inputString)) {
                String[] splitString = inputString.split("\n");

                double currentIngressValue = -1;
                double currentEgressValue = -1;
                boolean isIngress = false;
                boolean isEgress = false;
                for (String metric : splitString) {
                    // Stops scanning once both metrics have been handled; later duplicates of
                    // either key are not converted.
                    if (isIngress && isEgress) {
                        return inputString;
                    }
                    if (!isIngress && metric.contains("TotalIngress=")) {
                        isIngress = true;
                        String current = AzureResourcesUtil.getResourceName(metric, "TotalIngress=", "");
                        if (!"-".equals(current)) {
                            currentIngressValue = Double.parseDouble(current);
                            if (currentIngressValue > 0) {
                                double newIngressValue = ((currentIngressValue / pollInterval) * 60);
                                // The replace matches the exact key=value text, so every line in
                                // the input with that same pair is rewritten.
                                inputString = inputString.replace("TotalIngress=" + current, "TotalIngress=" + String.valueOf(newIngressValue));
                            }
                        }

                    } else if (!isEgress && metric.contains("TotalEgress=")) {
                        isEgress = true;
                        String current = AzureResourcesUtil.getResourceName(metric, "TotalEgress=", "");
                        if (!"-".equals(current)) {
                            currentEgressValue = Double.parseDouble(current);
                            if (currentEgressValue > 0) {
                                double newEgressValue = ((currentEgressValue / pollInterval) * 60);
                                inputString = inputString.replace("TotalEgress=" + current, "TotalEgress=" + String.valueOf(newEgressValue));
                            }
                        }
                    }
                }
                return inputString;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return inputString;
    }

}
