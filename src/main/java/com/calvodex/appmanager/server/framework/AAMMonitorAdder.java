/*
 * Adds a monitor by choosing a managed server and forwarding the monitor's settings to that
 * server's AddMonitor endpoint over HTTPS, then recording the outcome locally. addMonitor works
 * out the server-selection mode and rejects duplicates. It gathers candidate managed servers,
 * sorts them by load factor and takes a target host, port and API key from them. For URL monitors
 * it may first upload a client certificate. It then renames form keys through appendParameter,
 * posts them with sendRequestAndGetResponse, parses the XML reply, increments the shared
 * per-server monitor count and links the new resource to the requested groups and thresholds.
 */
package com.calvodex.appmanager.server.framework;

import com.adventnet.appmanager.fault.ThresholdAssociationUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.AMPredefinedThresholdConfiguration;
import com.adventnet.appmanager.server.framework.NewMonitorUtil;
import com.adventnet.appmanager.server.framework.comm.CommDBUtil;
import com.adventnet.appmanager.server.framework.comm.Constants;
import com.adventnet.appmanager.server.framework.confparser.PreConfMonitorXMLParser;
import com.adventnet.appmanager.server.wsm.util.FileUtil;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.calvodex.appmanager.comm.HTTPResponse;
import com.calvodex.eum.url.datacollection.URLDataCollector;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.htmlparser.util.Translate;

/**
 * Stateless apart from the static parameter map; every member is static and every addMonitor
 * outcome is reported in a returned string map rather than by throwing.
 */
public class AAMMonitorAdder {

    /**
     * Used only when monitorType is QueryMonitor, to rename its form labels to remote parameter
     * names. A key missing from this map falls through to the generic branch and is forwarded
     * under its own name.
     */
    private static HashMap<String, String> queryMonitorTypeRestAPIParams = new HashMap<String, String>();
    
    static{
        queryMonitorTypeRestAPIParams.put("HostName", "host");
        queryMonitorTypeRestAPIParams.put("Port", "port");
        queryMonitorTypeRestAPIParams.put("Username", "username");
        queryMonitorTypeRestAPIParams.put("Password", "password");
        queryMonitorTypeRestAPIParams.put("Database", "databasetype");
        queryMonitorTypeRestAPIParams.put("Database Name", "databasename");
        queryMonitorTypeRestAPIParams.put("Show Query Output", "showqueryoutput");
        queryMonitorTypeRestAPIParams.put("Queries", "queries");
    }
    /**
     * Returns a map that always has addStatus and message. Early rejections, the duplicate case
     * and a completed request also carry response-code. Connection errors and any failure before
     * the request carry only status and message.
     */
    public static HashMap<String,String> addMonitor(Properties monitorInfo) throws Exception
    {
        HashMap<String, String> toRet = new HashMap<String, String>();
        try{
        java.util.List listOfMas = null;
        String managedServerHost = null;
        String managedServerPort = null;
        String managedServerAPIKey = null;
        String managedServerDispName = null;
        // The value read here is recomputed just below: "1" when a group name is given, "2" when a
        // server id is given, otherwise "0". A group name takes precedence over a server id.
        String masSelectType = monitorInfo.getProperty("masSelectType");
        String masGroupName = monitorInfo.getProperty("masGroupName");
        String managedServerID = monitorInfo.getProperty("selectedServer");
        if(masGroupName != null && !masGroupName.equals("-") && !masGroupName.trim().equals("")){
            masSelectType = "1";
        }else if(managedServerID != null && !managedServerID.equals("-") && !managedServerID.trim().equals("")){
            masSelectType = "2";
        }else {
            masSelectType = "0";
        }
        String monitorType = monitorInfo.getProperty("monitorType");
        String fileUploadStatus = null;
        HashMap<String, String> additionProps = new HashMap<String, String>();
        // Only the exact string "true" skips the duplicate check; any other value, or none, runs
        // it.
        boolean duplicateChkDone = monitorInfo.getProperty("DuplicationCheckDone") != null && monitorInfo.getProperty("DuplicationCheckDone").equals("true") ? true : false;
        // Boolean.valueOf yields true only for "true" in any letter case, so REST callers must
        // pass exactly that.
        boolean fromRESTAPI =  (monitorInfo.getProperty("fromRESTAPI")!= null ? Boolean.valueOf(monitorInfo.getProperty("fromRESTAPI")): false); //By default it should be false.
        // When a duplicate is found, the existing resource id is expected under EXISTING-RESID,
        // which is read in the branch below.
        boolean monitorAlreadyExists = duplicateChkDone ? false : NewMonitorUtil.checkIfMonitorAlreadyExists(monitorInfo,monitorType,fromRESTAPI);
        if(monitorAlreadyExists){
           String existingResid = monitorInfo.getProperty("EXISTING-RESID");
           String mServerName = EnterpriseUtil.getManagedServerNameWithPort(existingResid);
           toRet.put("addStatus", "false");
           // An empty managed server name gives the generic "monitor exists" text; otherwise the
           // message names the server holding the existing monitor.
           String message = mServerName.trim().equals("") ? FormatUtil.getString("am.webclient.script.monitorexists") :  FormatUtil.getString("am.webclient.script.monitorexists.in.MAS", new String[]{String.valueOf(mServerName)});
           toRet.put("message", message);
           toRet.put("managedServerDispName", mServerName);
           toRet.put("existingResid",existingResid);
           // The duplicate result also returns existingResid so the caller can point at the
           // monitor that already exists.
           toRet.put("response-code","4497");
           return toRet;   
        }
        // Modes "0" and "1" choose among several servers: "0" uses every distributed server, "1"
        // only the servers of the named group.
        if(masSelectType.equals("0") || masSelectType.equals("1")){
            boolean usingLoadFactorAcrossAllMas = false;
            if(masSelectType.equals("0")) {
               usingLoadFactorAcrossAllMas = true;
            }
            if (usingLoadFactorAcrossAllMas) {
                listOfMas = com.adventnet.appmanager.server.framework.comm.CommDBUtil.getDistributedServers(-1);
            } else{
                if(masGroupName == null || masGroupName.equals("-")){
                    toRet.put("addStatus", "false");
                    toRet.put("message", FormatUtil.getString("am.webclient.admin.add.monitor.invalid.masgroup.text"));
                    toRet.put("response-code","4498");
                    return toRet;
                }else if(fromRESTAPI && !EnterpriseUtil.checkMASGroupExists(masGroupName)){
                    toRet.put("addStatus", "false");
                    toRet.put("message", FormatUtil.getString("am.webclient.admin.add.monitor.invalid.masgroup.text"));
                    toRet.put("response-code","4498");
                    return toRet;
                }else {
                    listOfMas = EnterpriseUtil.getManagedServersDetailsByGroup(masGroupName);
                }
            }
            // Type, os, host and port are passed to the database lookup. Any result other than -1
            // pins the target through ManagedServerID; a -1 leaves ManagedServerID unset.
            HashMap<String,String> map = new HashMap<String, String>();
            map.put("type", monitorType);
            map.put("os", monitorInfo.getProperty("os"));
            map.put("host", monitorInfo.getProperty("host"));
            map.put("port", monitorInfo.getProperty("port"));
            AMLog.debug("AAMMonitorAdder::addMonitor():map::::"+map);
            int masId = DBUtil.getMASIdtoAddServiceMonitor(map);
            if(masId != -1){
                additionProps.put("ManagedServerID",String.valueOf(masId));                
            }
        }
        else{
            // The selected id is scaled by Constants.RANGE before the lookup. A non-numeric
            // selectedServer throws NumberFormatException, which the outer catch turns into
            // "Failed Adding Monitor".
            listOfMas = CommDBUtil.getDistributedServers(Integer.parseInt(managedServerID) * Constants.RANGE, true);
            additionProps.put("ManagedServerID", managedServerID);
        }
        
        // Covers both a failed lookup (null) and a mode whose candidates are empty; both are
        // reported with response-code 4499.
        if(listOfMas == null || listOfMas.isEmpty()) {
           toRet.put("addStatus", "false");
           toRet.put("message", FormatUtil.getString("am.webclient.admin.add.monitor.no.mas.available.text"));
           toRet.put("response-code","4499");
           return toRet;
        }
        // The list is sorted and the monitor-count cache is initialised from it before
        // getManagedServerProperties receives the same list, so the order of these three calls
        // matters.
        Collections.sort(listOfMas, new LoadFactorComparator());
        EnterpriseUtil.initializeMonitorCountCache(listOfMas);
        Properties targetMASDetails = EnterpriseUtil.getManagedServerProperties(additionProps, listOfMas);
        managedServerHost = targetMASDetails.getProperty("MAS_HOST");
        managedServerPort = targetMASDetails.getProperty("MAS_SSLPORT");
        managedServerAPIKey = targetMASDetails.getProperty("MAS_APIKEY");
        managedServerDispName = targetMASDetails.getProperty("MAS_DISPLAYNAME");
        // A missing host or SSL port means no target was produced, reported with response-code
        // 4500. The API key and display name are not checked here.
        if(managedServerHost == null || managedServerPort == null) {
           toRet.put("addStatus", "false");
           toRet.put("message", FormatUtil.getString("am.webclient.admin.add.monitor.all.mas.loaded.text"));
           toRet.put("response-code","4500");
           return toRet;
        }
        
        // Certificate upload happens before the add request so its status text can be appended to
        // the final message.
        if ("UrlMonitor".equals(monitorType)) {

            String clientCertEnabled = monitorInfo.getProperty("clientCertEnabled");
            try {
                boolean isClientCertEnabled = false;

                // A null or empty flag means disabled; parseBoolean treats anything but "true" in
                // any letter case as false.
                if (clientCertEnabled != null && !"".equals(clientCertEnabled)) {
                    isClientCertEnabled = Boolean.parseBoolean(clientCertEnabled);
                }

                if (isClientCertEnabled) {
                    String formFileName = monitorInfo.getProperty("formFileName");
                    if (formFileName != null && !"".equals(formFileName)) {

                        // The uploaded name is resolved against the certificate directory, and the
                        // file is sent only if its canonical path stays inside that directory. For
                        // example, "../other.pfx" resolves outside the directory, is only logged
                        // and is not uploaded.
                        File certBaseDir = new File(URLDataCollector.clientCertificateDirectory + File.separator);
                        File certFile = new File(URLDataCollector.clientCertificateDirectory + File.separator + formFileName);
                        if (isInsideDirectory(certBaseDir, certFile)) {
                            // The returned status text is kept in fileUploadStatus and appended to
                            // the reply message later, whatever the add outcome.
                            fileUploadStatus = FileUtil.uploadFile(managedServerHost, managedServerPort,
                                    managedServerAPIKey, certFile);
                        } else {
                            AMLog.debug("AAMMonitorAdder : addMonitor() | Client certificate file is not inside the certificate directory | formFileName=" + formFileName);
                        }
                    }

                }

            } catch (Exception e) {
                // An upload failure does not stop the add; the monitor request below is still
                // sent.
                AMLog.debug("AAMMonitorAdder : addMonitor() | Exception inside fileupload part | Managed server host=" + managedServerHost
                        + " | clientCertEnabled=" + clientCertEnabled + " | Exception=" + e.getMessage());
                e.printStackTrace();
            }
        }
        
        // Targets the chosen server's SSL port. The trailing "?" matters:
        // sendRequestAndGetResponse appends its query parameters without "&" when the URL ends
        // with "?".
        String addMonitorUrl = String.format("https://%s:%s/AppManager/xml/AddMonitor?", com.calvodex.eum.util.Util.getLiteralAddress(managedServerHost),managedServerPort);
        Properties paramsProbs = new Properties();
        // UI callers have keys renamed per monitor type; REST callers' properties are forwarded
        // unchanged.
        if(!fromRESTAPI) {
            Enumeration keyEnum = monitorInfo.keys();
            while(keyEnum.hasMoreElements()){
                // Properties enumerates in hash order, and appendParameter keeps the first value
                // for a name. If two form keys map to the same remote name (for example vcHost and
                // host), which one is sent depends on that order.
                String key = (String)keyEnum.nextElement();
                String value = monitorInfo.getProperty(key);
                // For SAP the port value is sent as systemnumber, and no port parameter comes from
                // this key.
                if(monitorType.equals("SAP:00") && key.equals("port")){
                    appendParameter(paramsProbs, "systemnumber", value);
                }else if(monitorType.equals("ORACLEAS:7200") && key.equals("version")){
                    // Only the codes "3" and "2" are translated; any other value sends no version
                    // parameter at all.
                    if(value.equals("3")){
                        appendParameter(paramsProbs, "version", "10.1.3");
                    }else if(value.equals("2")){
                        appendParameter(paramsProbs, "version", "10.1.2");
                    }
                }else if(monitorType.equals("WLI:7001") &  key.equals("version")){
                    if(value.equals("WLS_8_1")){
                        appendParameter(paramsProbs, "version","8.1");
                    }else{
                        appendParameter(paramsProbs, "version",value);
                    }
                }else if(monitorType.equals("UrlMonitor")) {
                    if(key.equalsIgnoreCase("httpcondition")){
                       appendParameter(paramsProbs,"httpCondition", value);
                    }else if(key.equalsIgnoreCase("httpvalue")){
                        appendParameter(paramsProbs,"httpValue", value);                
                    }else if(key.equalsIgnoreCase("method")){
                       appendParameter(paramsProbs,"urlMethod", value);
                    }else if(key.equalsIgnoreCase("requestparams")){
                       appendParameter(paramsProbs,"requestParams", value);
                    }else if(key.equalsIgnoreCase("caseSensitive")){
                       appendParameter(paramsProbs,"casesensitive", value);
                    }else if(key.equalsIgnoreCase("regEx")){
                       appendParameter(paramsProbs,"regex", value);
                    }else {
                       appendParameter(paramsProbs, key, value);                
                    }
                    
                }else if(monitorType.equals("QueryMonitor") && queryMonitorTypeRestAPIParams.get(key) != null){
                      appendParameter(paramsProbs, queryMonitorTypeRestAPIParams.get(key), value);
                }else if(monitorType.equals("SAP-CCMS") && key.equals("systemNumber")){
                     appendParameter(paramsProbs, "systemnumber", value);
                }else if(monitorType.equals("vCenter")){
                    if(key.equalsIgnoreCase("vcHost")){
                        appendParameter(paramsProbs, "host", value);
                    }else if(key.equalsIgnoreCase("vcPort") ){
                        appendParameter(paramsProbs, "port", value);
                    } else if(key.equalsIgnoreCase("isHostDCViaVC") && "on".equalsIgnoreCase(value) ){
                        appendParameter(paramsProbs, "isHostDCViaVC", "true");
                    }else {
                        appendParameter(paramsProbs, key, value);
                    }
                }else if("RHEV".equals(monitorType)){
                    if("rhevHost".equalsIgnoreCase(key)){
                        appendParameter(paramsProbs, "host", value);
                    }else if("rhevPort".equalsIgnoreCase(key)){
                        appendParameter(paramsProbs, "port", value);
                    }else {
                        appendParameter(paramsProbs, key, value);
                    }
                }else if("OVM".equals(monitorType)){
                    if("ovmHost".equalsIgnoreCase(key)){
                        appendParameter(paramsProbs, "host", value);
                    }else if("ovmPort".equalsIgnoreCase(key)){
                        appendParameter(paramsProbs, "port", value);
                    }else {
                        appendParameter(paramsProbs, key, value);
                    }
                }else if(monitorType.equals("VMwareView")){
                    if(key.equalsIgnoreCase("vcHost")){
                        appendParameter(paramsProbs, "host", value);
                    }else {
                        appendParameter(paramsProbs, key, value);
                    }   
                }else if("OpenShift".equals(monitorType) || "Kubernetes".equals(monitorType)){
                    if("Cluster Host Name/IP Address".equalsIgnoreCase(key)){
                        appendParameter(paramsProbs, "host", value);
                        appendParameter(paramsProbs, "mode", "SSH");
                    }else if("OpenShift User Name".equalsIgnoreCase(key)){
                        appendParameter(paramsProbs, "OSUsername", value);
                    }else if("OpenShift Password".equalsIgnoreCase(key)){
                        appendParameter(paramsProbs, "OSPassword", value);
                    }else {
                        appendParameter(paramsProbs, key, value);
                    }
                }else {
                    // "type" is held back here because the REST type name is appended after the
                    // loop.
                    if(!key.equals("type")) {
                        appendParameter(paramsProbs, key, value);
                    }
                }
                // This check sits outside the chain, so for SNMP the snmpPort value is also sent
                // as port, in addition to snmpPort itself from the generic branch.
                if(monitorType.equals("SNMP:161") && key.equals("snmpPort")){
                    appendParameter(paramsProbs,"port",value);
                }
            }
            // The UI type name is converted to the remote API's type name. Because appendParameter
            // keeps existing entries, this value is added only if no "type" was stored during the
            // loop.
            String monType = com.adventnet.appmanager.util.Constants.getRESTAPITypeFromMonTypeInUI(monitorType);
            appendParameter(paramsProbs, "type", monType);
        } else {
            paramsProbs.putAll(monitorInfo);
        }
        // put rather than appendParameter, so the target server's API key always replaces any
        // apikey sent by the caller.
        paramsProbs.put("apikey",managedServerAPIKey);
        // A group selection under haid is re-sent as addToGroup and groupID. The value may list
        // several ids separated by commas, which are split after the add succeeds.
        String multiVal = (String)paramsProbs.get("haid");
        if(multiVal != null && multiVal.length() > 0) {	
           paramsProbs.remove("haid");
           paramsProbs.put("addToGroup","true");
           paramsProbs.put("groupID",multiVal);
        }
        try{
                // A 200 reply that is not XML comes back as a String, and the cast then fails into
                // the generic catch. A non-200 reply comes back as null, leaving addStatus false
                // and response-code empty.
                Document doc = (Document)sendRequestAndGetResponse(addMonitorUrl, paramsProbs);
                int resId = -1;
                boolean isMonitorAdded = false;
                StringBuilder message = new StringBuilder();
                String responseCode = "";
                if(doc != null){
                    Element rootNode = doc.getRootElement();
                    // Expects the reply shape root/result/response with a message child. A missing
                    // element throws NullPointerException, which is reported as an unknown error.
                    Element responseNode = rootNode.element("result").element("response");
                    responseCode	 = responseNode.attributeValue("response-code");
                    String resourceId = responseNode.attributeValue("resourceid");
                    Element messageNode = responseNode.element("message");
                    message.append(messageNode.getText());
                    AMLog.debug("AAMMonitorAdder::addMonitor() responseCode:"+responseCode+"\tresourceId:"+resourceId);
                    // Both 4000 and 4509 with a resource id get group and threshold handling, but
                    // only 4000 marks the monitor as added and counts it.
                    if((responseCode != null) && (responseCode.equals("4000")  || responseCode.equals("4509"))&& (resourceId != null)){
                    resId = Integer.parseInt(resourceId);
                    if (responseCode.equals("4000")) {
                        // The count map is shared static state, so the increment holds the map's
                        // own lock. A server index absent from the map starts at 1; later adds go
                        // 1, 2, 3 and so on.
                        int masIndex = EnterpriseUtil.getManagedServerIndex(Integer.parseInt(resourceId));
                        HashMap<Integer, Integer> masMonitorCountMap = EnterpriseUtil.getMasMonitorCountMap();
                        synchronized (masMonitorCountMap) {
                        if (masMonitorCountMap.get(masIndex) == null) {
                            masMonitorCountMap.put(masIndex, 1);
                        } else {
                            int count = masMonitorCountMap.get(masIndex);
                            count++;
                            masMonitorCountMap.put(masIndex, count);
                        }
                        }
                        isMonitorAdded = true;
                    }

                        // groupID comes either from the haid conversion above or directly from a
                        // REST caller's properties.
                        String groupsId = paramsProbs.getProperty("groupID");
                        if ((groupsId != null) && (groupsId.length() > 0) && !groupsId.equals("-")) {
                            // For Windows monitors the os value is used as the resource type,
                            // since it carries the specific Windows variant.
                            String resourceType = paramsProbs.getProperty("monitorType");
                            if(resourceType != null && resourceType.equalsIgnoreCase("windows")) {
                                resourceType = paramsProbs.getProperty("os");
                            }
                            ThresholdAssociationUtil.auditForNewMonitorTemplateAssociation(resId);
                            // Each comma-separated id is handled on its own. A non-numeric token
                            // is logged and skipped while the rest continue, and ids at or above
                            // Constants.RANGE are skipped without a log.
                            StringTokenizer strTokens = new StringTokenizer(groupsId, ",");
                            while (strTokens.hasMoreTokens()) {
                                String strId = strTokens.nextToken();
                                try {
                                    int haid = Integer.parseInt(strId);
                                    if(haid < Constants.RANGE){
                                        EnterpriseUtil.associateToMonitorGroup(haid, resourceType, resId);
                                        // Non-Windows types that appear in the preconfigured list
                                        // are replaced by their mapped type before thresholds are
                                        // applied. The replaced value is kept for later group ids
                                        // in the same loop.
                                        PreConfMonitorXMLParser preConfParser = new PreConfMonitorXMLParser();
                                        HashMap preConfMap = preConfParser.getPreConfMonitorListSupported();
                                        if(!resourceType.toLowerCase().startsWith("windows") && preConfMap.containsKey(resourceType)){
                                            resourceType = (String) preConfMap.get(resourceType);
                                        }
                                        AMPredefinedThresholdConfiguration.updateThreshold(resId, haid, resourceType);
                                    }
                                } catch (Exception ex) {
                                    AMLog.debug("AAMMonitorAdded.addMonitor(): Invalid monitor group id " + strId);
                                }
                            }
                    }
                    }
                }
                // Upload status text is appended whether or not the add succeeded.
                if(fileUploadStatus != null){
                    message.append(fileUploadStatus);
                }
                // resourceId and existingResid hold the same value, which is -1 when the reply
                // carried no usable resource id.
                toRet.put("response-code", responseCode);
                toRet.put("addStatus", isMonitorAdded + "");
                toRet.put("message", message.toString());
                toRet.put("resourceId",String.valueOf(resId));
                toRet.put("existingResid",String.valueOf(resId));
                toRet.put("managedServerHost",managedServerHost);
                toRet.put("managedServerPort",managedServerPort);
                toRet.put("managedServerDispName",managedServerDispName);
            }catch(ConnectException ce){
                toRet.put("addStatus", "false");
                toRet.put("message",FormatUtil.getString("1002", new String[]{managedServerDispName}) + ".Please check whether server " + managedServerHost + ":" + managedServerPort + " is running or not.");
            }catch(NoRouteToHostException ne){
                toRet.put("addStatus", "false");
                toRet.put("message",FormatUtil.getString("1003", new String[]{managedServerDispName}) + ".Please check whether server " + managedServerHost + ":" + managedServerPort +" is Reachable.");
            }catch(UnknownHostException ue){
                toRet.put("addStatus", "false");
                toRet.put("message", FormatUtil.getString("1004", new String[]{managedServerDispName}) + ".Please check whether Host Name " + managedServerHost + " is correct or not.");
            }catch(Exception e){
                e.printStackTrace();
                toRet.put("addStatus", "false");
                toRet.put("message",FormatUtil.getString("am.webclient.admin.add.monitor.unknown.error.text"));
            }
    } catch (Exception e) {
        // Any earlier failure is logged and reported without a response-code.
        AMLog.debug("AAMMonitorAdder.addMonitor(): Exception occured while adding the monitor", e);
        // Returns directly, so the final debug log of the result map is skipped on this path.
        toRet.put("addStatus", "false");
        toRet.put("message", "Failed Adding Monitor");
        return toRet;   
     }
        AMLog.debug("AAMMonitorAdder.addMonitor(): toRet:"+toRet);
        return toRet;
    }
    /**
     * Both paths are canonicalised so ".." segments and links are resolved before comparing. The
     * trailing separator stops a sibling such as /certs2/a from matching the base /certs.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }
    /**
     * Keys and values containing a space are passed through the htmlparser Translate.encode call
     * first. An existing entry is never overwritten, so the first value stored under a name wins.
     */
    private static void appendParameter(Properties paramsProbs, String key, String value) {
        if(key.indexOf(" ") != -1){
            key = Translate.encode(key);
        }
        if(value.indexOf(" ") != -1){
            value = Translate.encode(value);
        }
        if (!paramsProbs.containsKey(key)) {
            paramsProbs.put(key, value);
        }
    }
    /**
     * Posts the parameters and returns a dom4j Document for a 200 XML reply, a String for any
     * other 200 reply, and null for any other status. Exceptions are logged and rethrown, and the
     * stream and connection are released in every case.
     */
    public static Object sendRequestAndGetResponse(String urlString, Properties queryString) throws Exception {
        InputStream inpStream = null;
        Object toRet = null;
        HTTPResponse responseFromMAS = null;
        try{
            urlString = urlString + ('?' == urlString.charAt(urlString.length()-1) ? "" : "&") +"type="+ queryString.get("type")+"&"+"host="+queryString.get("host");
            responseFromMAS = EnterpriseUtil.sendAsynchRequestToProbe(urlString, "Post", queryString, null, 0);
            int responseCode = responseFromMAS.getStatusCode();
            String contentType = responseFromMAS.getResponseHeaderValue("Content-Type");
            AMLog.debug("AAMMonitorAdder::sendRequestAndGetResponse() Response code for the request is :" + responseCode+"\tcontent type:"+contentType);
            if (responseCode == 200) {
                // Only a Content-Type containing "xml" is parsed as a document; everything else is
                // read as text.
                if (contentType.indexOf("xml") != -1) {
                    SAXReader reader = new SAXReader();
                    reader.setXMLReaderClassName("com.sun.org.apache.xerces.internal.parsers.SAXParser");
                    // do not resolve external entities in the managed server's response
                    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    // Only this branch stores the stream in inpStream for closing in the finally
                    // block; both branches still reach releaseConnection.
                    inpStream = responseFromMAS.getInputStream();
                    toRet = reader.read(inpStream);
                } else {
                    StringBuilder responseStrBuilder = new StringBuilder();
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(responseFromMAS.getInputStream(), "UTF-8"));
                    String urlResponse;
                    // readLine drops line breaks, so a multi-line reply is joined into one line.
                    while ((urlResponse = streamReader.readLine()) != null) {
                        responseStrBuilder.append(urlResponse);
                    }
                    toRet = responseStrBuilder.toString();
                }
            }
        }catch(Exception e){
            AMLog.debug("AAMMonitorAdder::sendRequestAndGetResponse() Exception occured for the url:"+urlString,e);
            // The original exception is rethrown so addMonitor can tell connection, routing and
            // unknown-host failures apart.
            throw e;
        }finally{
            if(inpStream != null) {
                try{
                    inpStream.close();
                }catch(Exception ex){
                    AMLog.debug("AAMMonitorAdder::sendRequestAndGetResponse() Exception occured in closing the stream",ex);
                }
            }

            // The connection is released even when reading or parsing failed, and a failure while
            // releasing is only logged.
            if (responseFromMAS != null) {
                try{
                    responseFromMAS.releaseConnection();
                }catch(Exception ex){
                    AMLog.debug("AAMMonitorAdder::sendRequestAndGetResponse() Exception occured in closing the connection",ex);
                }
            }
        }
        return toRet;
    }    
}
