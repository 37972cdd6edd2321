/*
 * Polls one Azure Service Bus namespace and returns its data as newline-separated key=value lines
 * plus pipe-delimited tables for topics and queues. callMain checks authentication, gets either a
 * bearer token or an OAuth provider id, and reads the namespace description from the Azure
 * management API. It writes Namespace-* lines from that description and, when the namespace is
 * active, adds namespace metrics, then topic rows and queue rows with per-entity metrics. Instance
 * fields carry state between these steps: the namespace parser sets the resource id, tier and
 * status that later steps read, and every request shares one Properties object and one proxy map.
 */
package com.me.apm.microsoftazure.servicebus.datacollection;

import com.adventnet.appmanager.cloud.utils.CloudConstants;
import com.adventnet.appmanager.cloud.utils.CloudUtility;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.CustomDCInf;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.ProxyUtil;
import com.google.gson.Gson;
import com.me.apm.microsoftazure.discovery.AzureResourcesDataCollector;
import com.me.apm.microsoftazure.resources.constants.AzureResourcesConstants;
import com.me.apm.microsoftazure.resources.util.AzureFrameworkUtil;
import com.me.apm.microsoftazure.resources.util.AzureResourcesUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the custom data-collection contract: CheckAuthentication validates credentials and
 * callMain returns the poll output. Instance fields hold per-poll state shared between private
 * methods, so the methods depend on callMain setting them in order.
 */
public class AzureARMServiceBusDataCollector implements CustomDCInf {
    /**
     * Proxy settings keyed by host, passed to every CloudUtility.getResponse call so the
     * namespace, topic, queue and metric requests all use the same proxy lookup.
     */
    HashMap<String, Properties> proxyChecks = new HashMap<String, Properties>();
    /**
     * Non-fatal failures from the namespace-metric, topic and queue steps are added here; callMain
     * only prints them in its debug log and never adds them to the returned text.
     */
    List<String> errorMessages = new ArrayList<>();

    /**
     * Request inputs and namespace details shared across methods; callMain sets resourceId,
     * subscriptionId, namespace and resourceGrpName, while setServiceBusDetailsInCONFFormat sets
     * namespaceResId, tier and namespaceStatus.
     */
    String resourceId = null;//NO I18N
    String resourceGrpName = null;//NO I18N
    String namespace = null;//NO I18N
    String subscriptionId = null;//NO I18N
    String namespaceResId = null;//NO I18N
    String tier = null;//NO I18N
    String namespaceStatus = null;//NO I18N

    /**
     * Poll interval in minutes, overwritten on each callMain; it sets the metric time window and
     * granularity and is the divisor for the derived rate metrics.
     */
    long pollInterval = 10;  //In minutes. Default value

    private String monitorType =null;

    /**
     * This method will validate the authentication to use the specified API and also validate the resource.
     * @param properties
     * @return
     */
    @Override
    public Properties CheckAuthentication(Properties properties) {
        // Delegates to the shared Azure discovery collector; callMain treats the result as valid
        // only when its "authentication" property equals "passed", ignoring case, and otherwise
        // reports that result's "error" property.
        return AzureResourcesDataCollector.getInstance().CheckAuthentication(properties);
    }

    /**
     * This method will do the actual data collection and calculations for the Azure ARM ServiceBus.
     * @param args
     * @return
     */
    @Override
    public String callMain(Properties args) {
        // Output starts as "1" (script_availability) and changes to "0" only when the namespace
        // reports status "active". errorMessage stays null unless a step fails with a message,
        // which decides whether the error lines are appended at the end.
        StringBuffer toReturn = new StringBuffer();
        String availability = "1";//NO I18N
        resourceId = args.getProperty("resourceid");//NO I18N
        subscriptionId = args.getProperty("SubscriptionID");//NO I18N
        // This parse runs before the try block, so a missing or non-numeric "pollintervalinmin"
        // throws out of callMain instead of producing error lines.
        pollInterval = Long.parseLong(args.getProperty("pollintervalinmin"));//NO I18N
        monitorType = args.getProperty("RESOURCETYPE");//NO I18N
        String errorMessage = null;
        try {
            Properties authProperties = CheckAuthentication(args);
            boolean isAuthValid = "passed".equalsIgnoreCase(authProperties.getProperty("authentication"));//NO I18N
            if (isAuthValid) {
                namespace = args.getProperty("Namespace");//NO I18N
                resourceGrpName = args.getProperty("ResourceGroupName");//NO I18N
                // This line is written before the blank checks, so it is present even when the
                // group name is null or blank.
                toReturn.append("Namespace-ResourceGroup").append("=").append(resourceGrpName).append("\n");//NO I18N
                // When the namespace or resource group is blank, nothing else is fetched and
                // errorMessage stays null, so the output holds only the resource-group line and
                // script_availability=1.
                if(!StringUtils.isBlank(namespace) && !StringUtils.isBlank(resourceGrpName)) {

                    String discoveryMode = args.getProperty("DiscoveryMode");//NO I18N
                    boolean isOAuthMode = false;
                    // OAuth mode sends the provider id to getResponse and no bearer token; any
                    // other mode fetches an access token and adds it as an Authorization header.
                    if (discoveryMode != null && "AzureOAuth".equalsIgnoreCase(discoveryMode)) {//NO I18N
                        isOAuthMode = true;
                    }
                    long providerId = -1;
                    String accessToken = null;
                    String invalidAccessToken=null;
                    // In OAuth mode "OAuthVal" must hold a numeric string; a missing or
                    // non-numeric value throws, which is caught below and only logged.
                    if (isOAuthMode) {
                        providerId = Long.valueOf((String) args.get("OAuthVal"));//NO I18N
                    } else {
                        // A blank token marks the poll as failed. The "error" property from args
                        // is preferred as the message, falling back to the localized generic
                        // access-token failure text.
                        accessToken = AzureResourcesUtil.getAccessToken(args, String.valueOf(resourceId));
                        if (StringUtils.isBlank(accessToken)) {
                            invalidAccessToken = args.getProperty("error");
                            if(StringUtils.isBlank(invalidAccessToken)){
                                invalidAccessToken = FormatUtil.getString("am.webclient.azure.failed.accesstoken");
                            }
                        }
                    }

                    // invalidAccessToken is only set in token mode, so OAuth mode always takes
                    // this branch.
                    if(StringUtils.isBlank(invalidAccessToken)) {
                        Properties serviceBusProps = new Properties();
                        // The Authorization header is added only when a token was obtained; in
                        // OAuth mode serviceBusProps carries no request headers.
                        if (!StringUtils.isBlank(accessToken)) {
                            HashMap<String, String> headers = new HashMap<>();
                            headers.put("Authorization", "Bearer " + accessToken);//NO I18N
                            serviceBusProps.put("RequestHeaders", headers);//NO I18N
                        }
                        // This flag is passed with every request through serviceBusProps. After a
                        // call, this code reads "error" and "errorResponse" from the same object
                        // to build messages.
                        serviceBusProps.put("toCheckResponseIfError", true);//NO I18N
                        // The field map is refilled on each poll. The namespace, topic, queue and
                        // metric requests all receive it.
                        proxyChecks = new HashMap<String, Properties>();
                        // Proxy settings are looked up once for the management host, and every
                        // later request in this poll reuses them.
                        proxyChecks.put("management.azure.com", ProxyUtil.proxyCheck("management.azure.com"));//NO I18N
                        // Reads the namespace description from the management API for the given
                        // subscription, resource group and namespace, using api-version
                        // 2017-04-01.
                        String namespaceResponse = CloudUtility.getResponse("management.azure.com", "G", //NO I18N
                                MessageFormat.format("/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.ServiceBus/namespaces/{2}", subscriptionId, resourceGrpName, namespace) + "?api-version=2017-04-01", isOAuthMode, providerId, proxyChecks, null, false, serviceBusProps);//NO I18N
                        // A blank response with an "error" entry in serviceBusProps becomes the
                        // poll's error message; a blank response with no error entry leaves
                        // errorMessage null and availability "1".
                        if (!StringUtils.isBlank(namespaceResponse)) {
                            // This call has to run first because it sets namespaceStatus,
                            // namespaceResId and tier, which the status check and
                            // getPerformanceData read next.
                            toReturn.append(setServiceBusDetailsInCONFFormat(namespaceResponse));
                            // Only status "active" (any case) counts as available; any other
                            // value, including "-" for a null status, produces the inactive-state
                            // message with the namespace name and status.
                            if (!StringUtils.isBlank(namespaceStatus) && "active".equalsIgnoreCase(namespaceStatus)) {//NO I18N
                                // Availability is set to "0" before metrics are fetched, so later
                                // metric, topic or queue failures do not change it.
                                availability = "0";
                                // Namespace metrics, topics and queues are all skipped when the
                                // namespace id is blank, because every metric request is built
                                // from that id.
                                if (!StringUtils.isBlank(namespaceResId)) {
                                    toReturn.append(getPerformanceData(providerId, serviceBusProps, isOAuthMode));
                                } else {
                                    AMLog.debug("Azure::"+ monitorType +"::ResID::"+resourceId+"::callMain()::::Unable to fetch namespaceResId from ServiceBus service API::" + //NO I18N
                                            "serviceBusData::" + toReturn.toString());//NO I18N
                                }
                            } else {
                                // This message is written out as custom_dc_error_message and,
                                // because availability stays "1", also as script_message.
                                errorMessage = FormatUtil.getString("am.azure.arm.namespace.inactive.state", new String[]{namespace, namespaceStatus});
                            }
                            // The debug log lists the messages gathered in errorMessages, or "-"
                            // when there are none; this is the only place they are used.
                            AMLog.debug("Azure::"+ monitorType +"::ResID::"+resourceId+"::callMain()::::Data collection successfull::NamespaceName::" + namespace + "::SUBSCRIPTIONID::" + subscriptionId +//NO I18N
                                    "\nErrors::"+(errorMessages.isEmpty()? "-": String.join("\n",errorMessages)));//NO I18N
                        } else if (!StringUtils.isBlank(serviceBusProps.getProperty("error"))) {
                            // Turns the raw error into a resource-not-found message when the error
                            // body allows it; otherwise the generic "error" text is used.
                            errorMessage = setAPIErrorMessage(serviceBusProps);
                        }
                    } else {
                        // Access-token failure from token mode; no request was sent.
                        errorMessage = invalidAccessToken;
                    }
                }

            } else {
                // Authentication failed, so no request is made and the auth check's own error text
                // is reported.
                errorMessage = authProperties.getProperty("error");//NO I18N
            }
        } catch (Exception e){
            // Any exception in the collection steps lands here and is only logged; errorMessage
            // keeps whatever value it had, so the output may have no error lines.
            AMLog.debug("Azure::"+ monitorType +"::ResID::"+resourceId+"::callMain()::::Error while performing data collection::NamespaceName::" + namespace +//NO I18N
                    "::SUBSCRIPTIONID:::" + subscriptionId + "\nException::" + e.getMessage());//NO I18N
            e.printStackTrace();
        }
        // Error lines are written only when a message was set; script_message is added only while
        // availability is still "1", so an active namespace never gets one.
        if(errorMessage != null){
            toReturn.append("custom_dc_error_code").append("=").append("error").append("\n");//NO I18N
            toReturn.append("custom_dc_error_message").append("=").append(errorMessage).append("\n");//NO I18N
            if("1".equals(availability)){
                toReturn.append("script_message").append("=").append(errorMessage).append("\n");//NO I18N
            }
        }
        // Written last on every path that reaches this point, after any error lines.
        toReturn.append("script_availability").append("=").append(availability).append("\n");//NO I18N
        return toReturn.toString();
    }

    /**
     * This method will parse the error response got from the service api and set the appropriate error code and message
     * @param serviceBusProps
     * @return
     */
    private String setAPIErrorMessage(Properties serviceBusProps){
        // Starts from the generic "error" property and replaces it only when the JSON body has
        // error.code equal to "ResourceNotFound" (any case) and an error.message.
        String errorMessage = serviceBusProps.getProperty("error");//NO I18N
        String errorResponse = serviceBusProps.getProperty("errorResponse");
        JSONObject jsonObject = null;
        // A missing, blank or unparseable body leaves the generic message unchanged; parse
        // exceptions are printed and swallowed.
        if (!StringUtils.isBlank(errorResponse)) {
            try {
                jsonObject = new JSONObject(errorResponse);
                if(jsonObject != null && jsonObject.has("error")){
                    JSONObject error = jsonObject.getJSONObject("error");
                    if(error != null && error.has("code") && error.get("code") != null){
                        String errorCode = error.getString("code");
                        // The localized message is filled with the namespace name, the resource
                        // group and the service's own message text, in that order.
                        if("ResourceNotFound".equalsIgnoreCase(errorCode) && error.has("message")&& error.get("message") != null){//NO I18N
                            errorMessage = FormatUtil.getString("am.azure.arm.sb.notfound.dcmsg", new String[]{namespace,resourceGrpName, error.getString("message")});
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        // May be null when serviceBusProps has no "error" entry and no resource-not-found body was
        // found.
        return errorMessage;
    }

    /**
     * This method will gather the metrics data from Azure Monitor REST API and then calculate the derived metrics
     * @param providerId
     * @param serviceBusProps
     * @param isOAuthMode
     * @return
     */
        private String getPerformanceData(long providerId, Properties serviceBusProps, boolean isOAuthMode) {
        // Builds the namespace metric block through the framework helper, adds derived rates, then
        // appends topic and queue output using the same interval and timespan. Topics are fetched
        // before queues, so the topic table comes first in the output.
        StringBuffer toReturn =new StringBuffer();
            String interval = null;
            HashMap<String, String> replaceTagValues = null;
            try {
                replaceTagValues = new HashMap<String, String>();
                replaceTagValues.put("##AzureResourceID##", namespaceResId);//NO I18N
                Date now = new Date();
                // The window always covers at least 10 minutes: with pollInterval 5 it starts 10
                // minutes before now; with pollInterval 60 it starts 60 minutes before now.
                String start = CloudConstants.SDFWITHOUTMILLISEONDS.format(new Date(now.getTime() - TimeUnit.MINUTES.toMillis(pollInterval <= 10? 10: pollInterval)));
                String until = CloudConstants.SDFWITHOUTMILLISEONDS.format(now);
                // Granularity grows with the poll interval: 10 or less gives PT1M, 11 to 30 gives
                // PT5M, and anything larger gives PT15M. For example, 20 selects PT5M over a
                // 20-minute window.
                if(pollInterval <= 10){
                    interval = "PT1M";//NO I18N
                } else if(pollInterval <= 30){
                    interval = "PT5M";//NO I18N
                } else{
                    interval = "PT15M";//NO I18N
                }
                // Timespan is "start/until" in the shared second-precision date format and is
                // reused for the topic and queue metric requests.
                String timespan = start +"/"+ until;//NO I18N
                replaceTagValues.put("##interval##", interval);//NO I18N
                replaceTagValues.put("##timespan##", timespan);//NO I18N
                // Keys for the framework helper: provider id (-1 in token mode), the Service Bus
                // framework XML path, the monitor type and a RUNNING status.
                HashMap<String, String> keys = new HashMap<String, String>();
                keys.put("providerId", String.valueOf(providerId));//NO I18N
                keys.put("filePath", AzureResourcesConstants.FRAMEWORK_XML_AZUREARMSERVICEBUS);//NO I18N
                keys.put("MonitorType", "AzureARMServiceBus");//NO I18N
                keys.put("status", "RUNNING");//NO I18N
                // For basic or standard tier, the NamespaceResourceMetrics group is marked
                // unsupported for this poll. The entry stays in serviceBusProps, so the topic and
                // queue requests that follow also carry it.
                if(tier != null && ("basic".equalsIgnoreCase(tier) || "standard".equalsIgnoreCase(tier))){
                    serviceBusProps.put("NotSupportedGroupIDsInCurrentPoll", "NamespaceResourceMetrics");
                }
                // The framework output is passed through the derived-metric parser, so every
                // metric line is kept and certain lines gain a rate line after them.
                toReturn.append(parseToCalculateDerivedMetrics(AzureFrameworkUtil.getInstance().getData(serviceBusProps, resourceId, replaceTagValues, keys)));
                // An "error" left in serviceBusProps after the framework call is recorded as a
                // non-fatal message; the metric output is still kept.
                if(!StringUtils.isBlank(serviceBusProps.getProperty("error"))){
                    errorMessages.add(FormatUtil.getString("am.webclient.oraclecloud.perf.dataCollection.failed", new String[]{serviceBusProps.getProperty("error")}));
                }
                // Topic and queue requests reuse serviceBusProps, so an "error" entry from an
                // earlier call may still be present when those methods read it.
                toReturn.append(getTopics(isOAuthMode, providerId, serviceBusProps, interval, timespan));
                toReturn.append(getQueues(isOAuthMode, providerId, serviceBusProps, interval, timespan));
            } catch (Exception e){
                e.printStackTrace();
            }
        return toReturn.toString();
    }

    /**
     * This method will set the servicebus data in application specific format.
     * @param serviceBusResponse
     * @return
     */
    private String setServiceBusDetailsInCONFFormat(String serviceBusResponse){
        // Parses the namespace JSON with Gson and writes seven Namespace-* lines. Parse failures
        // are logged and the lines are still written, using whatever values the variables and
        // fields hold.
        StringBuilder serviceBusData = new StringBuilder();
        String region = null;
        String serviceEndpoint = null;
        String creationTime = null;
        String updatedTime = null;
        try {
            // The bean exposes location, id, sku and properties as maps; only the keys read below
            // are used.
            AzureARMServiceBusNamespaceBean busNamespace = new Gson().fromJson(serviceBusResponse, AzureARMServiceBusNamespaceBean.class);
            if(busNamespace != null) {
                region = busNamespace.getLocation() != null?busNamespace.getLocation(): "-";
                // Stored in a field because getPerformanceData, getTopics and getQueues build
                // their metric requests from this id.
                namespaceResId = busNamespace.getId();
                // Tier comes from sku.tier, or "-" when the sku is missing, empty or has no tier;
                // getPerformanceData compares it to basic and standard.
                tier = busNamespace.getSku() != null && !busNamespace.getSku().isEmpty() && busNamespace.getSku().get("tier") != null? (String) busNamespace.getSku().get("tier"): "-";//NO I18N
                if(busNamespace.getProperties() != null && !busNamespace.getProperties().isEmpty()){
                    if(busNamespace.getProperties().containsKey("status")){//NO I18N
                        // namespaceStatus is assigned only when "status" is present; otherwise the
                        // field keeps the value it already held.
                        namespaceStatus = busNamespace.getProperties().get("status") != null? (String) busNamespace.getProperties().get("status"): "-";//NO I18N
                    }
                    if(busNamespace.getProperties().containsKey("serviceBusEndpoint")){//NO I18N
                        serviceEndpoint = busNamespace.getProperties().get("serviceBusEndpoint") != null? (String) busNamespace.getProperties().get("serviceBusEndpoint"): "-";//NO I18N
                    }
                    if(busNamespace.getProperties().containsKey("createdAt")){//NO I18N
                        // createdAt and updatedAt are converted from Zulu time to local dates;
                        // when either key is missing its line prints "null".
                        creationTime = getDateInReadableFormat((String) busNamespace.getProperties().get("createdAt"));//NO I18N
                    }
                    if(busNamespace.getProperties().containsKey("updatedAt")){//NO I18N
                        updatedTime = getDateInReadableFormat((String) busNamespace.getProperties().get("updatedAt"));//NO I18N
                    }
                }
            }
        } catch (Exception e){
            AMLog.debug("Azure::"+ monitorType +"::ResID::"+resourceId+"::setServiceBusDetailsInCONFFormat()::::Error while parsing the service bus response::NamespaceName::" + namespace +//NO I18N
                    "::Response::"+ serviceBusResponse +"\nException::" + e.getMessage());//NO I18N
            e.printStackTrace();
        }
        // Region prints "-" when location is null, but "null" when parsing failed before region
        // was set.
        serviceBusData.append("Namespace-Region").append("=").append(region).append("\n");//NO I18N
        serviceBusData.append("Namespace-ResourceId").append("=").append(namespaceResId).append("\n");//NO I18N
        serviceBusData.append("Namespace-Tier").append("=").append(tier).append("\n");//NO I18N
        serviceBusData.append("Namespace-Status").append("=").append(namespaceStatus).append("\n");//NO I18N
        serviceBusData.append("Namespace-ServiceBusEndpoint").append("=").append(serviceEndpoint).append("\n");//NO I18N
        serviceBusData.append("Namespace-CreatedTime").append("=").append(creationTime).append("\n");//NO I18N
        serviceBusData.append("Namespace-UpdatedTime").append("=").append(updatedTime).append("\n");//NO I18N
        return serviceBusData.toString();
    }

    /**
     * This method will calculate the derived metrics values from the available metrics.
     * IncomingMessagesRate = IncomingMessages/pollinterval
     * OutgoingMessagesRate = OutgoingMessages/pollinterval
     * IncomingRequestsRate = IncomingRequests/pollinterval
     * @param output
     * @return
     */
    private String parseToCalculateDerivedMetrics(String output) {
        // Copies each non-empty line of the metric output and, right after a line whose text
        // contains IncomingMessages, OutgoingMessages or IncomingRequests, adds the matching
        // per-minute rate line.
        StringBuilder toReturn = new StringBuilder();
        StringTokenizer newLiner = new StringTokenizer(output, "\n");
        while (newLiner.hasMoreTokens()) {
            String line = newLiner.nextToken();
            // StringTokenizer already skips empty tokens, so blank lines never reach this check.
            if (StringUtils.isEmpty(line)) {
                continue;
            }
            toReturn.append(line).append("\n");
            // Matching uses contains and is checked in this order, so a line holding both
            // IncomingMessages and another name only produces IncomingMessagesRate.
            if(line.contains("IncomingMessages")){//NO I18N
                toReturn.append("IncomingMessagesRate").append("=").append(getDerivedValue(line)).append("\n");//NO I18N
            } else if(line.contains("OutgoingMessages")){//NO I18N
                toReturn.append("OutgoingMessagesRate").append("=").append(getDerivedValue(line)).append("\n");//NO I18N
            } else if(line.contains("IncomingRequests")){//NO I18N
                toReturn.append("IncomingRequestsRate").append("=").append(getDerivedValue(line)).append("\n");//NO I18N
            }
        }
        return toReturn.toString();
    }

    /**
     * Returns the time unchanged when it is blank or cannot be converted; otherwise returns
     * Date.toString, which uses the JVM default time zone.
     */
    private String getDateInReadableFormat(String time){
        if(!StringUtils.isBlank(time)){
            Date date = CloudUtility.getInstance().convertZuluToLocalDate(time);
            if(date != null){
                time = date.toString();
            }
        }
        return time;
    }

    /**
     * Divides the value after the last "=" by pollInterval to get a per-minute rate. For example,
     * "IncomingMessages=120" with pollInterval 10 gives 12.0.
     */
    private double getDerivedValue(String outputLine) {
        double value = -1;
        try {
            // Taking the text after the last "=" lets keys that contain "=" still resolve to the
            // final value; a line without "=" yields an empty value.
            String rawAttValue = outputLine.contains("=") ? outputLine.substring(outputLine.lastIndexOf("=") + 1) : "";//NO I18N
            if (!StringUtils.isEmpty(rawAttValue) && !"-".equals(rawAttValue)) {
                // An empty value or "-" stays -1. A non-numeric value throws, is printed, and also
                // returns -1; with pollInterval 0 the division gives infinity or NaN.
                value = Double.parseDouble(rawAttValue) / pollInterval /*In Minutes*/;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return value;
    }

    /**
     * Lists the namespace's queues, writes one table row per queue with size, count and metric
     * columns, and appends QueueCount. A blank list response returns an empty string and records
     * no error.
     */
    private String getQueues(boolean isOAuthMode, long providerId, Properties serviceBusProps, String interval, String timespan){
        StringBuffer queueDetails =new StringBuffer();
        try {
            // Set to the number of entries in the response array, including entries skipped for
            // missing name or properties.
            int queueCount = 0;
            String queueResponse = CloudUtility.getResponse("management.azure.com", "G", //NO I18N
                    MessageFormat.format("/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.ServiceBus/namespaces/{2}/queues?api-version=2017-04-01", subscriptionId, resourceGrpName, namespace), isOAuthMode, providerId, proxyChecks, null, false, serviceBusProps);//NO I18N
            // The table header is written only for a non-blank response; its column order must
            // match the row order appended below.
            if(!StringUtils.isBlank(queueResponse)) {
                JSONObject jsonObject = null;
                queueDetails.append("<--table Queue Metrics starts-->\n")//NO I18N
                        .append("Queue-Name").append("|").append("Queue-Status").append("|").append("Queue-maxSizeMB").append("|").append("Queue-usedSizeMB").//NO I18N
                        append("|").append("Queue-freeSizeMB").append("|").append("Queue-MessageCount").append("|").append("Queue-ActiveMessageCount").//NO I18N
                        append("|").append("Queue-DeadLetterMessageCount").append("|").append("Queue-TransferMessageCount").//NO I18N
                        append("|").append("Queue-TransferDeadLetterMessageCount").append("|").//NO I18N
                        append("Queue-IncomingRequests").append("|").append("Queue-SuccessfulRequests").append("|").append("Queue-ThrottledRequests").//NO I18N
                        append("|").append("Queue-IncomingMessages").append("|").append("Queue-OutgoingMessages").append("|").append("Queue-ScheduledMessages").//NO I18N
                        append("|").append("Queue-UserErrors").append("|").append("Queue-ServerErrors").append("\n");//NO I18N
                try {
                    jsonObject = new JSONObject(queueResponse);
                    // An empty or missing "value" array still yields the header, the end marker
                    // and QueueCount=0.
                    if (jsonObject != null && jsonObject.has("value") && jsonObject.getJSONArray("value").length() > 0) {
                        JSONArray value = jsonObject.getJSONArray("value");
                        queueCount = value.length();
                        for (int i = 0; i < value.length(); i++) {
                            JSONObject queueObject = value.getJSONObject(i);
                            if(queueObject != null) {
                                String name = queueObject.has("name") ? queueObject.getString("name"): null;
                                // Entries without a name or properties object get no row but are
                                // still counted.
                                if (name != null && queueObject.has("properties") && queueObject.getJSONObject("properties") != null) {//NO I18N
                                    JSONObject queueProps = queueObject.getJSONObject("properties");//NO I18N
                                    double maxSizeMB = queueProps.has("maxSizeInMegabytes") ? queueProps.getDouble("maxSizeInMegabytes"): 0;//NO I18N
                                    // sizeInBytes is divided by 1,048,576 (1024×1024) to give
                                    // megabytes; for example, 52,428,800 bytes gives 50.0 and,
                                    // with maxSizeInMegabytes 1024, freeSizeMB 974.0.
                                    double usedSizeMB = queueProps.has("sizeInBytes") ? queueProps.getDouble("sizeInBytes") / 1.048576E06: 0;//NO I18N
                                    double freeSizeMB = maxSizeMB - usedSizeMB;
                                    String messageCount = queueProps.has("messageCount") ? queueProps.get("messageCount").toString():"-";//NO I18N
                                    String status = queueProps.has("status")?queueProps.getString("status"):null;//NO I18N
                                    int activeMessageCount = 0, deadLetterMessageCount = 0, transferMessageCount = 0, transferDeadLetterMessageCount = 0;
                                    // countDetails fields are read with getInt, so a missing field
                                    // throws and ends the loop for all later queues; the outer
                                    // handler records a message and the table is still closed.
                                    if(queueProps.has("countDetails") && queueProps.getJSONObject("countDetails") != null){//NO I18N
                                        JSONObject countDetails = queueProps.getJSONObject("countDetails");//NO I18N
                                        activeMessageCount = countDetails.getInt("activeMessageCount");//NO I18N
                                        deadLetterMessageCount = countDetails.getInt("deadLetterMessageCount");//NO I18N
                                        transferMessageCount = countDetails.getInt("transferMessageCount");//NO I18N
                                        transferDeadLetterMessageCount = countDetails.getInt("transferDeadLetterMessageCount");//NO I18N
                                    }
                                    // Arguments to the Azure Monitor URL template: namespace
                                    // resource id, interval, namespace type, the eight metric
                                    // names, timespan and the queue name, with every argument
                                    // except the resource id URL-encoded.
                                    String urlPath = MessageFormat.format(AzureResourcesConstants.URL_AZUREMONITOR, namespaceResId, EnterpriseUtil.encodeString(interval),
                                            EnterpriseUtil.encodeString("Microsoft.ServiceBus/namespaces"), EnterpriseUtil.encodeString("IncomingMessages,IncomingRequests,OutgoingMessages,ScheduledMessages,ServerErrors,SuccessfulRequests,ThrottledRequests,UserErrors"), EnterpriseUtil.encodeString(timespan), EnterpriseUtil.encodeString(name));//NO I18N
                                    // One metric request is sent per queue, so the number of calls
                                    // grows with the number of queues.
                                    Map<String, Double> queueMetricsMap = getEntityMetrics(name, isOAuthMode, providerId, urlPath, serviceBusProps);
                                    // A metric missing from the map prints "-", while a metric
                                    // that was returned without enough data points prints -1.0.
                                    queueDetails.append(name).append("|").append(status).append("|").append(maxSizeMB).//NO I18N
                                            append("|").append(usedSizeMB).append("|").append(freeSizeMB).//NO I18N
                                            append("|").append(messageCount).append("|").append(activeMessageCount).append("|").append(deadLetterMessageCount).//NO I18N
                                            append("|").append(transferMessageCount).append("|").append(transferDeadLetterMessageCount).//NO I18N
                                            append("|").append(queueMetricsMap.containsKey("IncomingRequests") ? queueMetricsMap.get("IncomingRequests"):"-").//NO I18N
                                            append("|").append(queueMetricsMap.containsKey("SuccessfulRequests") ? queueMetricsMap.get("SuccessfulRequests"):"-").//NO I18N
                                            append("|").append(queueMetricsMap.containsKey("ThrottledRequests") ? queueMetricsMap.get("ThrottledRequests"):"-").//NO I18N
                                            append("|").append(queueMetricsMap.containsKey("IncomingMessages") ? queueMetricsMap.get("IncomingMessages"):"-").//NO I18N
                                            append("|").append(queueMetricsMap.containsKey("OutgoingMessages") ? queueMetricsMap.get("OutgoingMessages"):"-").//NO I18N
                                            append("|").append(queueMetricsMap.containsKey("ScheduledMessages") ? queueMetricsMap.get("ScheduledMessages"):"-").//NO I18N
                                            append("|").append(queueMetricsMap.containsKey("UserErrors") ? queueMetricsMap.get("UserErrors"):"-").//NO I18N
                                            append("|").append(queueMetricsMap.containsKey("ServerErrors") ? queueMetricsMap.get("ServerErrors"):"-").//NO I18N
                                            append("\n");//NO I18N
                                }
                            }
                        }
                    }
                } catch (Exception e){
                    // The message uses the "error" entry from serviceBusProps, which may be null
                    // or left over from an earlier call.
                    errorMessages.add(FormatUtil.getString("am.webclient.azure.servicebus.topics.discovery.failed", new String[]{serviceBusProps.getProperty("error")}));//NO I18N
                    e.printStackTrace();
                }
                // The end marker and QueueCount are written even after a parsing failure, so the
                // table is always closed once the header was written.
                queueDetails.append("<--table Queue Metrics ends-->\n");//NO I18N
                queueDetails.append("QueueCount=").append(queueCount).append("\n");//NO I18N
            }
        } catch (Exception e) {
            // Reached when an exception is thrown outside the inner parsing block, such as from
            // the list request; in that case no partial table is returned.
            AMLog.debug("Azure::"+ monitorType +"::ResID::"+resourceId+"::getQueues()::::Error while fetching the queue details::NamespaceName::" + namespace + "\nException::" + e.getMessage());//NO I18N
            e.printStackTrace();
            errorMessages.add(FormatUtil.getString("am.webclient.azure.servicebus.topics.discovery.failed", new String[]{e.getMessage()}));//NO I18N
        }
        return queueDetails.toString();
    }

    /**
     * Same flow as getQueues, but for topics: it reports subscriptionCount where queues report
     * messageCount, and it also records an error when the list response is blank.
     */
    private String getTopics(boolean isOAuthMode, long providerId, Properties serviceBusProps, String interval, String timespan){
        StringBuffer topicDetails =new StringBuffer();
        try {
            int topicCount = 0;
            // Topic list request for the namespace, using api-version 2017-04-01 and the shared
            // proxy and request properties.
            String topicsResponse = CloudUtility.getResponse("management.azure.com", "G", //NO I18N
                    MessageFormat.format("/subscriptions/{0}/resourceGroups/{1}/providers/Microsoft.ServiceBus/namespaces/{2}/topics?api-version=2017-04-01", subscriptionId, resourceGrpName, namespace), isOAuthMode, providerId, proxyChecks, null, false, serviceBusProps);//NO I18N
            if(!StringUtils.isBlank(topicsResponse)){
                JSONObject jsonObject = null;
                // Header column order must match the row appended below; the sixth column is the
                // subscription count.
                topicDetails.append("<--table Topic Metrics starts-->\n")//NO I18N
                        .append("Topic-Name").append("|").append("Topic-Status").append("|").append("Topic-maxSizeMB").append("|").append("Topic-usedSizeMB").//NO I18N
                        append("|").append("Topic-freeSizeMB").append("|").append("Topic-SubscriptionCount").//NO I18N
                        append("|").append("Topic-ActiveMessageCount").append("|").append("Topic-DeadLetterMessageCount").//NO I18N
                        append("|").append("Topic-TransferMessageCount").append("|").append("Topic-TransferDeadLetterMessageCount").//NO I18N
                        append("|").append("Topic-IncomingRequests").append("|").append("Topic-SuccessfulRequests").append("|").append("Topic-ThrottledRequests").//NO I18N
                        append("|").append("Topic-IncomingMessages").append("|").append("Topic-OutgoingMessages").append("|").append("Topic-ScheduledMessages").//NO I18N
                        append("|").append("Topic-UserErrors").append("|").append("Topic-ServerErrors").append("\n");//NO I18N
                try {
                    jsonObject = new JSONObject(topicsResponse);
                    if (jsonObject != null && jsonObject.has("value") && jsonObject.getJSONArray("value").length() > 0) {
                        JSONArray value = jsonObject.getJSONArray("value");
                        topicCount = value.length();
                        for (int i = 0; i < value.length(); i++) {
                            JSONObject topicObject = value.getJSONObject(i);
                            if(topicObject != null) {
                                String name = topicObject.has("name") ? topicObject.getString("name"): null;
                                if (name != null && topicObject.has("properties") && topicObject.getJSONObject("properties") != null) {//NO I18N
                                    JSONObject topicProps = topicObject.getJSONObject("properties");//NO I18N
                                    // subscriptionCount is printed as the raw JSON value, or "-"
                                    // when it is missing.
                                    String subscriptionCount = topicProps.has("subscriptionCount") ? topicProps.get("subscriptionCount").toString():"-";//NO I18N
                                    double maxSizeMB = topicProps.has("maxSizeInMegabytes") ? topicProps.getDouble("maxSizeInMegabytes"): 0;//NO I18N
                                    double usedSizeMB = topicProps.has("sizeInBytes") ? topicProps.getDouble("sizeInBytes") / 1.048576E06:0;//NO I18N
                                    double freeSizeMB = maxSizeMB - usedSizeMB;
                                    String status = topicProps.has("status")?topicProps.getString("status"):null;//NO I18N

                                    //get count details
                                    int activeMessageCount = 0, deadLetterMessageCount = 0, transferMessageCount = 0, transferDeadLetterMessageCount = 0;
                                    if (topicProps.has("countDetails") && topicProps.getJSONObject("countDetails") != null) {//NO I18N
                                        JSONObject countDetails = topicProps.getJSONObject("countDetails");//NO I18N
                                        activeMessageCount = countDetails.getInt("activeMessageCount");//NO I18N
                                        deadLetterMessageCount = countDetails.getInt("deadLetterMessageCount");//NO I18N
                                        transferMessageCount = countDetails.getInt("transferMessageCount");//NO I18N
                                        transferDeadLetterMessageCount = countDetails.getInt("transferDeadLetterMessageCount");//NO I18N
                                    }

                                    //get performance details
                                    String urlPath = MessageFormat.format(AzureResourcesConstants.URL_AZUREMONITOR, namespaceResId, EnterpriseUtil.encodeString(interval),
                                            EnterpriseUtil.encodeString("Microsoft.ServiceBus/namespaces"), EnterpriseUtil.encodeString("IncomingMessages,IncomingRequests,OutgoingMessages,ScheduledMessages,ServerErrors,SuccessfulRequests,ThrottledRequests,UserErrors"), EnterpriseUtil.encodeString(timespan), EnterpriseUtil.encodeString(name));//NO I18N
                                    // Same metric request as for queues, with the topic name as
                                    // the last URL argument.
                                    Map<String, Double> topicMetricsMap = getEntityMetrics(name, isOAuthMode, providerId, urlPath, serviceBusProps);
                                    topicDetails.append(name).append("|").append(status).append("|").append(maxSizeMB).//NO I18N
                                            append("|").append(usedSizeMB).append("|").append(freeSizeMB).//NO I18N
                                            append("|").append(subscriptionCount).append("|").append(activeMessageCount).append("|").append(deadLetterMessageCount).//NO I18N
                                            append("|").append(transferMessageCount).append("|").append(transferDeadLetterMessageCount).//NO I18N
                                            append("|").append(topicMetricsMap.containsKey("IncomingRequests") ? topicMetricsMap.get("IncomingRequests"):"-").//NO I18N
                                            append("|").append(topicMetricsMap.containsKey("SuccessfulRequests") ? topicMetricsMap.get("SuccessfulRequests"):"-").//NO I18N
                                            append("|").append(topicMetricsMap.containsKey("ThrottledRequests") ? topicMetricsMap.get("ThrottledRequests"):"-").//NO I18N
                                            append("|").append(topicMetricsMap.containsKey("IncomingMessages") ? topicMetricsMap.get("IncomingMessages"):"-").//NO I18N
                                            append("|").append(topicMetricsMap.containsKey("OutgoingMessages") ? topicMetricsMap.get("OutgoingMessages"):"-").//NO I18N
                                            append("|").append(topicMetricsMap.containsKey("ScheduledMessages") ? topicMetricsMap.get("ScheduledMessages"):"-").//NO I18N
                                            append("|").append(topicMetricsMap.containsKey("UserErrors") ? topicMetricsMap.get("UserErrors"):"-").//NO I18N
                                            append("|").append(topicMetricsMap.containsKey("ServerErrors") ? topicMetricsMap.get("ServerErrors"):"-").//NO I18N
                                            append("\n");//NO I18N
                                }
                            }
                        }
                    }
                } catch (Exception e){
                    // Records the failure and stops adding topic rows; rows already written stay
                    // in the output.
                    errorMessages.add(FormatUtil.getString("am.webclient.azure.servicebus.topics.discovery.failed", new String[]{serviceBusProps.getProperty("error")}));//NO I18N
                    e.printStackTrace();
                }
                // The end marker and TopicCount follow every non-blank response, even after a
                // parsing failure.
                topicDetails.append("<--table Topic Metrics ends-->\n");//NO I18N
                topicDetails.append("TopicCount=").append(topicCount).append("\n");//NO I18N
            } else {
                // A blank topic list is recorded as a non-fatal error and produces no topic table
                // or TopicCount line.
                errorMessages.add(FormatUtil.getString("am.webclient.azure.servicebus.topics.discovery.failed", new String[]{serviceBusProps.getProperty("error")}));//NO I18N
            }
        } catch (Exception e) {
            AMLog.debug("Azure::"+ monitorType +"::ResID::"+resourceId+"::getTopics()::::Error while fetching the topic details::NamespaceName::" + namespace + "\nException::" + e.getMessage());//NO I18N
            e.printStackTrace();
            errorMessages.add(FormatUtil.getString("am.webclient.azure.servicebus.topics.discovery.failed", new String[]{e.getMessage()}));//NO I18N
        }
        return topicDetails.toString();
    }

    /**
     * This method will fetch the metrics based on the url provided
     * @param entityName
     * @param isOAuth
     * @param providerId
     * @param urlPath
     * @param props
     * @return
     */
    public Map<String, Double> getEntityMetrics(String entityName, boolean isOAuth, long providerId, String urlPath, Properties props){
        // Returns one value per metric name in the response; an empty map when the request or
        // parsing fails, so callers print "-" for every column.
        Map<String, Double> metricValues = new HashMap<>();
        try{
            //fetch response from API
            String response = CloudUtility.getResponse("management.azure.com", "G", urlPath, isOAuth, providerId, proxyChecks, null, false, props);//NO I18N
            if (!StringUtils.isBlank(response)) {
                JSONObject metricsJsonObject = new JSONObject(response);
                //check if metricslist is available
                if (metricsJsonObject != null && metricsJsonObject.has("value") && metricsJsonObject.getJSONArray("value") != null && metricsJsonObject.getJSONArray("value").length() > 0) {//NO I18N
                    JSONArray metricList = metricsJsonObject.getJSONArray("value");//NO I18N
                    for(int i = 0; i < metricList.length(); i++) {
                        try {
                            JSONObject metric = metricList.getJSONObject(i);
                            // Entries without name.value, or with a blank name, are skipped; a
                            // failure in one entry only skips that metric.
                            if (metric.has("name") && metric.getJSONObject("name") != null && metric.getJSONObject("name").has("value")) {//NO I18N
                                String metricName = metric.getJSONObject("name").getString("value");//NO I18N
                                if (!StringUtils.isBlank(metricName)) {
                                    double value = -1;
                                    // Metrics listed in ENTITYMETRICS_WITHAVERAGESTATISTICS use
                                    // the average statistic and all others use total.
                                    String statistic = "total";//NO I18N
                                    if(Arrays.asList(AzureResourcesConstants.ENTITYMETRICS_WITHAVERAGESTATISTICS).contains(metricName)){
                                        statistic = "average";//NO I18N
                                    }
                                    if (metric.has("timeseries") && metric.getJSONArray("timeseries") != null && metric.getJSONArray("timeseries").length() > 0) {//NO I18N
                                        JSONObject dataObject = metric.getJSONArray("timeseries").getJSONObject(0);//NO I18N
                                        // Only the first timeseries is read, and it needs at least
                                        // two data points; otherwise the metric is stored as -1.
                                        if (dataObject != null && dataObject.has("data") && !dataObject.isNull("data") && dataObject.getJSONArray("data").length() > 1) {//NO I18N
                                            JSONArray data = dataObject.getJSONArray("data");//NO I18N
                                            // The computed value is rounded to the nearest whole
                                            // number before it is stored, so 12.6 becomes 13.0.
                                            value = Math.round(AzureFrameworkUtil.getActualValueFromDataPoints(statistic, data, false));
                                        }
                                    }
                                    // Each found metric is stored even when no value was computed,
                                    // which separates -1 ("returned without data") from a missing
                                    // key ("not returned").
                                    metricValues.put(metricName, value);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return metricValues;
    }
}
