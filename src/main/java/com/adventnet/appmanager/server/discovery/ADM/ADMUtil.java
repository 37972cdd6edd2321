/*
 * Discovers application dependencies on monitored hosts and turns them into a JSON dependency tree
 * and monitor-group changes. Netstat and process-list text gathered by the protocol listeners is
 * parsed with regular expressions into listening ports, process ids and process types; the types
 * come from the ADDM_RULES rule set loaded at class load. Ports are matched to monitored resources
 * through InetService rows and the per-type AM_ARGS tables, and connections recorded in
 * ADMDISCOVERYINFO are walked depth-first into nested group and monitor nodes. During that walk
 * uniqueResourceForADDM, serverIdForApp and groupNodeDetailsForLevel carry state between the
 * recursive calls of one instance. On rediscovery, new and removed connections drive
 * associateMonitors and removeMonitors on auto-mapped groups, and the collected changes are
 * rendered to a PDF and mailed.
 */
package com.adventnet.appmanager.server.discovery.ADM;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.dbcache.AMCacheHandler;
import com.adventnet.appmanager.dbcache.ConfMonitorConfiguration;
import com.adventnet.appmanager.fault.AMAttributesDependencyAdder;
import com.adventnet.appmanager.fault.AMRCAnalyser;
import com.adventnet.appmanager.fault.SmtpMailer;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.dao.AMManagedObject;
import com.adventnet.appmanager.server.discovery.AddToSynchronizedTable;
import com.adventnet.appmanager.server.framework.AMAutomaticPortChanger;
import com.adventnet.appmanager.server.framework.credentialManager.CredentialManagerUtil;
import com.adventnet.appmanager.server.framework.datacollection.DataCollectionControllerUtil;
import com.adventnet.appmanager.server.reporting.GeneratePDF;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.DowntimeScheduleUtil;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.MGActionNotifier;
import com.adventnet.appmanager.util.MGUtil;
import com.adventnet.appmanager.util.OEMUtil;
import com.adventnet.appmanager.util.ParentChildRelationalUtil;
import com.adventnet.appmanager.util.RestrictedUsersViewUtil;
import com.adventnet.appmanager.util.WMIUtil;
import com.adventnet.management.scheduler.Scheduler;
import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.me.apm.eventlog.util.EventLogUtil;
import com.me.apm.server.audit.AuditUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance fields hold mutable state that builds up across calls: the ID cache, the placed
 * resources, the host mapping and the current group level. The results of the tree-building
 * methods therefore depend on what the same instance has already processed. The static members are
 * fixed at class load, apart from the public condition strings.
 */
public class ADMUtil {

    /**
     * These pattern numbers select the regexes in getPScmdAsJsonObject and getListeningPorts: 1
     * for CLI output and 2 for WMI output. A third value, 3, has no constant here; it selects the
     * SNMP process rows and the bracketed process form in getProcessIDPattern and
     * getPatternForProcessId.
     */
    public static final int WMI_PATTERN = 2;
    public static final int CLI_PATTERN = 1;
    
    /**
     * getPatternNoForProtocol falls back to this value for any protocol other than WMI or CLI.
     */
    public static final int DEFAULT_PATTERN = CLI_PATTERN;
    /**
     * This field is only read in this class and never reassigned. getProcessDetails and
     * getpatternForApplnProcessId therefore always take the "pid/name" branch of the process-id
     * patterns, not the bracketed pattern-3 form.
     */
    private int patternNo = DEFAULT_PATTERN;
    /**
     * Holds the last ID handed out for each table name. Only the first getNextID call for a table
     * reads the database. Later calls increment this value in memory, so rows that other code
     * inserts after that first read are not seen.
     */
    private ConcurrentHashMap<String, Long> tableVsCurrentID = new ConcurrentHashMap<String, Long>();
    /**
     * Group display names in nesting order. arrangeGroupNodesAccToRules makes the first name
     * present the top group and nests each following present name under the previous one. The
     * names must equal what Constants.resGrpMap yields, because frameChildGraph keys
     * groupNodeDetailsForLevel by those values.
     */
    public static final String[] GROUP_SEQUENCIAL_RULE = new String[3];

    /**
     * Resource-group codes in the same rank order as GROUP_SEQUENCIAL_RULE.
     * associateMonitorToRelatedGroup ranks with indexOf on this list, so a code not listed here
     * ranks as -1.
     */
    public static final ArrayList GROUP_SEQUENCIAL_RULE_ACC_TO_TYPE = new ArrayList();
    /**
     * Prefix for every node id in the tree JSON; node number 12 becomes "node_12", and
     * $parentNodeID values use the same form.
     */
    public static final String NODE_IDENTIFIER = "node_";
    /**
     * Resource ids already placed as nodes while the dependency tree is built. They are checked
     * before every placement and every recursive step, so each resource appears once and cycles in
     * the connection graph end the recursion.
     */
    private ArrayList<String> uniqueResourceForADDM = new ArrayList<String>();
    /**
     * Maps an application resource id to its host resource id. It is read only when the global
     * flag showServerInApplicationDependencyMapping is on, to add a host node beside the
     * application node. Connection rows add entries only when the id is absent, while
     * setServerIdsForAppIdsCache overwrites existing entries.
     */
    private Map<String, String> serverIdForApp =  new HashMap<String, String>();
    /**
     * Groups created for the current level, keyed by group name. Each holds resourceIdList,
     * nodeId, groupIndex and a children array that starts with the group node.
     * getChildrenForResources replaces this object after each top-level resource, so groups are
     * never shared between resources.
     */
    JSONObject groupNodeDetailsForLevel = new JSONObject();

    static {
        GROUP_SEQUENCIAL_RULE[0] = FormatUtil.getString("Web Server/Services");         //No I18N
        GROUP_SEQUENCIAL_RULE[1] = FormatUtil.getString("Application Servers");         //No I18N
        GROUP_SEQUENCIAL_RULE[2] = FormatUtil.getString("Database Servers");            //No I18N
        
        // Codes are added in the same order as the names above, so index 0, 1 and 2 line up in
        // both lists.
        GROUP_SEQUENCIAL_RULE_ACC_TO_TYPE.add("URL");
        GROUP_SEQUENCIAL_RULE_ACC_TO_TYPE.add("APP");
        GROUP_SEQUENCIAL_RULE_ACC_TO_TYPE.add("DBS");
    }
    
    /**
     * Regex for pattern-1 process lines. getPScmdAsJsonObject reads group 1 as PPID, group 2 as
     * PID, group 3 as the command name and group 4, the rest of the line, as the command path.
     * Example: "1 42 app /opt/app/bin/app -d" gives PPID 1, PID 42, name app and path
     * "/opt/app/bin/app -d".
     */
    public static final String PROCESS_CLI_PATTERN = "(\\d+)\\s+(\\d+)\\s+(\\S+)\\s+(.+)"; //PID,PPID and its corresponding command path
    /**
     * Pattern 2 reads name, path, PID and PPID. The greedy path group gives back characters until
     * only the last two number tokens remain, so a path containing spaces stays whole. Example:
     * "app.exe C:\app\app.exe 420 4" gives name app.exe, path C:\app\app.exe, PID 420 and PPID 4.
     */
    public static final String PROCESS_WMI_PATTERN = "(\\S+)\\s(.+)\\s(\\d+)\\s(\\d+)"; //name, path, pid and ppid
    /**
     * Pattern-3 rows are comma separated with optional spaces. Example: "12 , app , /opt/app"
     * gives PID 12, name app and path /opt/app. These rows carry no PPID, so processes found
     * through them get no parent link.
     */
    public static final String PROCESS_SNMP_PATTERN = "(\\d+)\\s*[,]\\s*(\\S+)\\s*[,]\\s*(.+)"; //pid , cmd name and cmd path to display name
    
    AddToSynchronizedTable synctable = AddToSynchronizedTable.getInstance();
    MGActionNotifier mgNotifier = MGActionNotifier.getInstance();

    /**
     * Condition names that a rule's CONDITION is compared against, ignoring case. In
     * checkConditionInRules, a CONDITION that matches none of them yields false.
     */
    public static String containsCondition = "contains";
    public static String equalsCondition = "equals";
    public static String notContainsCondition = "notcontains";
    public static String patternMatchCondition = "PATTERNMATCH";
    
    /**
     * Rule set read once at class load. findAllProcessTypes expects RULESET.RESOURCE_TYPE to be an
     * array whose entries have NAME and RULEGROUP. checkRuleGroup writes typeName and ExtraRules
     * into these rule objects, so this shared static object is modified while processes are
     * classified.
     */
    public static final JSONObject ADDM_RULES = Constants.getRulesFromXmlAsJSONObject();
    
    
    
    public void ADMUtil() {
    }
    
    /**
     * Issues the next id for colName of tableName. The first call for a table reads max(colName)
     * among values above the range and adds one; when no such value exists, the range plus one is
     * used. Example: a start id of 100 gives a range of 500 for ADMDISCOVERYINFO, so an empty
     * table yields 501, then 502 and 503 from the cache. A failed query returns -1 and caches
     * nothing.
     */
    public long getNextID(String tableName, String colName) {
        long id = -1;
        // The start id from EnterpriseUtil must be numeric, because Long.parseLong runs before the
        // try and throws for anything else.
        long range = Long.parseLong(EnterpriseUtil.getDistributedStartResourceId());
        // This table is counted from 0, so its next id is taken over the whole column instead of
        // above the start id.
        if("AM_MONITORGROUP_FLASHVIEWCONFIG".equals(tableName)){
            range = 0;
        }
        // ADMDISCOVERYINFO ids start above five times the start id.
        if (tableName.equals("ADMDISCOVERYINFO")) {
            range = range * 5;
        }
        ResultSet rs = null;
        // Cached path: the value is pre-incremented and stored back, so the id returned is one
        // above the last id issued.
        if(tableVsCurrentID.containsKey(tableName)) {
            id = tableVsCurrentID.get(tableName);
            tableVsCurrentID.put(tableName, ++id);
            return id;
        }
        try {
            // Only values above range are considered, so ids below it do not affect the result.
            String query = "select max(" + colName + ") from " + tableName + " where "+colName+" > "+range;
            rs = AMConnectionPool.executeQueryStmt(query);
            while (rs.next()) {
                id = rs.getLong(1);
                // max over no qualifying rows gives SQL NULL, which getLong reports as 0. wasNull
                // catches that case, so counting starts from the range instead of from 0.
                if (rs.wasNull()) {
                    id = range;
                }
                id++;
                tableVsCurrentID.put(tableName, id);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return id;
        } 
        finally {
            AMConnectionPool.closeResultSet(rs);
        }
        return id;
    }
    
    /**
     * Chooses a DeviceProtocolListener class from typeForListeners (WMI, CLI or SNMP) through
     * getClassNameForProtocol, creates it by reflection and lets it store the foreign-host
     * details. Any other type yields the name "NoClass", whose lookup fails and is caught, so an
     * empty Properties is returned. The same happens when the listener throws.
     */
    public Properties addToADMDiscoveryInfo(Properties credProps) {
        Properties resultProps = new Properties();
        try {
            String type = credProps.getProperty("typeForListeners");
            String className = getClassNameForProtocol(type);
            AMLog.logDiscoveryInfo("##ADMUtil className:: " + className); //No I18N
            DeviceProtocolListener deviceProtocolListener = (DeviceProtocolListener) Class.forName(className).newInstance();
            resultProps = deviceProtocolListener.addForeignHostDetailsToDB(credProps);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultProps;
    }
    
    /**
     * Maps each port to the process that has a connection on it in the netstat text. For every
     * port, a regex is built from the local-host connection pattern plus the process-id pattern,
     * with the port value inserted as regex text. Returns {port: {processId, processName}}. A
     * later match for the same port replaces the earlier one.
     */
    JSONObject getProcessDetails(String outputString, ArrayList ports, String localIp) {
        JSONObject process = new JSONObject();
        String port = "";
        AMLog.logDiscoveryInfo("Listening ports"+ports); //No I18N
        for (int i = 0; i < ports.size(); i++) {
            port = ports.get(i) + "";
            String pattern = getNetstatLocalHostPattern(localIp, "(" + port + ")") + getProcessIDPattern(patternNo);
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(outputString);
            while (m.find()) {
                AMLog.logDiscoveryInfo("The pattern" + m.toString()); //No I18N
                String source;
                // A null group 2 means the second alternative matched, so the local address is
                // read from group 10 instead of group 3.
                if (m.group(2) == null) {
                    source = m.group(10);
                    AMLog.logDiscoveryInfo("The pattern is ====================>>>>>>>>>>>>>>1111222" + " Source Ip" + m.group(9) + " Source Port" + m.group(12) + " Destination Ip " + m.group(13) + "Destination port" + m.group(16)); //No I18N
                }
                else {
                    source = m.group(3);
                    AMLog.logDiscoveryInfo("The pattern is ====================>>>>>>>>>>>>>>1111" + " Source Ip" + m.group(3) + " Source Port" + m.group(5) + " Destination Ip " + m.group(6) + "Destination port" + m.group(8)); //No I18N
                }
                AMLog.logDiscoveryInfo("Source" + source); //No I18N
                if (source != null) {
                    String processDetail = m.group(18);
                    String processId = "-1";
                    String processName = "";
                    // A "-" process column is skipped, so that port gets no entry rather than one
                    // with the -1 default.
                    if (!"-".equals(processDetail)) {      //No i18N
                        processId = m.group(20);
                        processName = m.group(21);
                        try {
                            process.put(port, new JSONObject().put("processId", processId).put("processName", processName)); //No I18N
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return process;
    }

    /**
     * Finds the application id recorded for ipAddress:port on either side of a connection,
     * ignoring sides whose app id is -1. Only the first row is used. If its source is the given ip
     * and port, SOURCEAPPID is returned; otherwise DESTINATIONAPPID is returned. Returns "-1" when
     * nothing matches, when port is not numeric, or on any error.
     */
    private String getHostApplnFromADMDiscoveryInfo(String ipAddress, String port) {
        String query = "select SOURCEAPPID,DESTINATIONAPPID,SOURCEIP,SOURCEPORT,DESTINATIONIP,DESTINATIONPORT from ADMDISCOVERYINFO where (SOURCEIP=? and SOURCEPORT=? and SOURCEAPPID != '-1') or (DESTINATIONIP=? and DESTINATIONPORT=? and DESTINATIONAPPID != '-1')"; //No I18N
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            ps = AMConnectionPool.getPreparedStatement(query);
            ps.setString(1,ipAddress);
            ps.setInt(2,Integer.parseInt(port));
            ps.setString(3,ipAddress);
            ps.setInt(4,Integer.parseInt(port));
            rs = AMConnectionPool.executeQuery(ps);
            while (rs.next()) {
                String sourceAppId = rs.getString("SOURCEAPPID");
                String destinationAppId = rs.getString("DESTINATIONAPPID");
                String sourceIp = rs.getString("SOURCEIP");
                String destinationIp = rs.getString("DESTINATIONIP");
                String sourceport = rs.getString("SOURCEPORT");
                String destinationPort = rs.getString("DESTINATIONPORT");
                if(ipAddress.equals(sourceIp) && port.equals(sourceport)){
                    return sourceAppId;
                }
                else{
                    return destinationAppId;
                }
            }
            return "-1"; 
        } catch (SQLException e) {
            e.printStackTrace();
            return "-1";
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        }
        finally{
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }

    public JSONObject getApplicationProcessResourceID(JSONObject applnProcessDetails, Properties applnLocalPortDetails, String localIp) {
        Iterator<?> keys = applnProcessDetails.keys();
        String port = "";
        String id = "";

        String processId = "-1";
        try {
            while (keys.hasNext()) {
                port = (String) keys.next();
                id = applnLocalPortDetails.getProperty(localIp+"_"+port);
                if (id != null) {
                    applnProcessDetails.getJSONObject(port).put("resourceId", id); //No I18N
                } else {
                    applnProcessDetails.getJSONObject(port).put("resourceId", "-1"); //No I18N
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return applnProcessDetails;
    }
    
    /**
     * Collects the ports of LISTEN rows whose foreign address consists only of ':' and '*'
     * characters, such as "*:*" or ":::*". Example: ":::80 :::* LISTEN" gives "80". Ports are kept
     * as strings, and duplicates are kept.
     */
    public ArrayList getListeningPorts(String outputString){
        String listeningPattern = "[:]+(\\d+)\\s+[:*]+\\s+(LISTEN)";
        Pattern p = Pattern.compile(listeningPattern);
        Matcher m = p.matcher(outputString);
        ArrayList ports = new ArrayList();
        while (m.find()) {
            AMLog.logDiscoveryInfo("Inisde getListeningPorts" + m.toString());//No I18N
            String port = m.group(1);
            AMLog.logDiscoveryInfo("Inisde getListeningPorts port" + port);//No I18N
            ports.add(port);
        }
        return ports;
    }
    
    /**
     * Parses netstat listening rows and sorts their processes into typed and untyped. The process
     * list is first parsed with getPScmdAsJsonObject and typed with findAllProcessTypes; each
     * listening row then gives port, PID and name. Returns knownPorts keyed by PID ({port array,
     * processName, type, optional ExtraProcessDetails}), unknownPorts for rows whose PID has no
     * type entry or whose name is missing, and the parent-child PID map.
     */
    public JSONObject getListeningPorts(String outputString,int patternNumber,Vector pscommand){
        String processIDWithNamePat1 = "(LISTEN)\\s+((\\d+)[\\/]((\\w+))|[-])";   //for linux
        String processIDWithNamePat2 = "(LISTENING)(\\s+)(\\d+)()()";  //for windows //No i18N
        // Matches "<addr>:<port> <foreign> ", so group 1 is the local port. The protocol-specific
        // tail is appended below.
        String listeningPattern = "\\S+:(\\d+)\\s+\\S+\\s+";
        JSONArray unknownPorts = new JSONArray();
        JSONObject knownPorts = new JSONObject();
        JSONObject toReturn = new JSONObject();
        
        try {
            // getting the type of process with processTypes (such as process actual name,type and Extra details like version)
            JSONObject processOutputAsJSON = getPScmdAsJsonObject(pscommand, patternNumber); 
            JSONObject processTypesOutput = findAllProcessTypes(processOutputAsJSON);
            JSONObject processTypes = processTypesOutput.getJSONObject("ProcessTypes");
            JSONObject parentChildProcessesMap = processTypesOutput.getJSONObject("ParentChildProcessesMap");
            AMLog.logDiscoveryInfo("processTypes-->>>" + processTypes);
            AMLog.logDiscoveryInfo("parentChildProcessesMap-->>>" + parentChildProcessesMap);

            if (patternNumber == 1) {
                listeningPattern = listeningPattern + processIDWithNamePat1;
            } else {
                listeningPattern = listeningPattern + processIDWithNamePat2;
            }

            Pattern p = Pattern.compile(listeningPattern);
            Matcher m = p.matcher(outputString);
            String processId = "";
            String processName = "";
            String type = "";
            while (m.find()) {
                AMLog.logDiscoveryInfo("Inisde getListeningPorts" + m.toString());//No I18N
                String port = m.group(1);
                processId = m.group(4);
                processName = m.group(6);
                AMLog.logDiscoveryInfo("Inisde getListeningPorts port" + port);//No I18N
                try {
                    // A PID that has a type entry but an empty type string is placed in neither
                    // list.
                    if(processTypes.has(processId) && processName != null){
                            JSONObject processForPid = processTypes.getJSONObject(processId);
                            type = processForPid.getString("type");
                            if(!type.isEmpty()){
                                if (knownPorts.has(processId)) {
                                    JSONArray portArray = knownPorts.getJSONObject(processId).getJSONArray("port");
                                    // Duplicate check on the JSON text: the port is added only if
                                    // its quoted form, such as "8080", is not already in the
                                    // array. A port listed on several rows for one PID therefore
                                    // appears once.
                                    if (portArray.toString().indexOf("\""+port+"\"") == -1) {
                                        knownPorts.getJSONObject(processId).getJSONArray("port").put(port);
                                    }
                                } else {
                                    // The first port seen for this PID creates its entry. Any
                                    // ExtraProcessDetails found by the extra rules are copied
                                    // along.
                                    knownPorts.put(processId, new JSONObject().put("port", new JSONArray().put(port)).put("processName", processName).put("type", type));
                                    
                                    if(processForPid.has("ExtraProcessDetails")){
                                        knownPorts.getJSONObject(processId).put("ExtraProcessDetails",processForPid.getJSONObject("ExtraProcessDetails"));
                                    }
                                }
                            }
                    }
                    else {
                        unknownPorts.put(port);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                toReturn.put("knownPorts", knownPorts);
                toReturn.put("unknownPorts", unknownPorts);
                toReturn.put("parentChildProcessesMap", parentChildProcessesMap);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        AMLog.logDiscoveryInfo("Return from getListeningPOrts " + toReturn);
        return toReturn;
    }
    
    public String getpatternForApplnProcessId(String localIp,String processId){
        String pattern = getNetStatPattern(patternNo) +getPatternForProcessId(processId);
        return pattern;
    }
    
    /**
     * Pattern 3 expects "state pid [name]", and every other number expects "state pid/name". In
     * both forms the groups are state, pid and name, in that order.
     */
    public String getPatternForProcessId(String pid){
        if(patternNo== 3){
            return "\\s+(\\w+)\\s+("+pid+")\\s+\\[(\\S+)\\]";
        }
        return "\\s+(\\w+)\\s+("+pid+")[\\/](\\w+)";
    }
    
    /**
     * Two alternatives: the port on a local address followed by any remote IPv4 address and port,
     * or any local port followed by the port on a local address. The port argument must bring its
     * own capturing group, as getProcessDetails does with "(port)", because that caller reads
     * fixed group numbers.
     */
    public String getNetstatLocalHostPattern(String localIp, String port) {
        String localHostPattern = getLocalHostPattern(patternNo, localIp);
        return "(("+localHostPattern + "[:]" + port + "\\s+((\\d+\\.){3}\\d+)[:](\\d+))|(" +localHostPattern+ "[:](\\d+)\\s+(" +localHostPattern+ "[:]"+ port+")))" + "";            //No i18N
    }

    /**
     * Matches two "IPv4:port" addresses separated by whitespace, capturing each address and port.
     */
    public String getNetStatPattern(int patternNo) {
        String ip = getIpPattern(patternNo);

        return "("+ip + "[:](\\d+)\\s+" + ip + "[:](\\d+))";            //No i18N
    }

    public String getIpPattern(int patternNo) {
        return "((\\d+\\.){3}\\d+)";        //No I18N
    }

    /**
     * The default tail accepts "pid/name" or "-", so rows without a visible process still match.
     * Its relative groups are state, the pid-or-dash alternative, "pid/name", pid and name.
     * Pattern 3 reads "state pid [name]" instead.
     */
    public String getProcessIDPattern(int patternNo) {
        if (patternNo == 3) {
            AMLog.logDiscoveryInfo("Returning getProcessIDPattern for WMI");
            return "\\s+(\\w+)\\s+(\\d+)\\s+\\[(\\S+)\\]";
        }
        return "\\s+(\\w+)\\s+(((\\d+)[\\/](\\w+))|[-])";           //No I18N
    }

    /**
     * Local-host alternatives: 127 followed by one to three ".digits" parts, forms such as ::1 or
     * 0::1, "localhost", or localIp as given.
     */
    public String getLocalHostPattern(int patternNo, String localIp) {
        return "(127(\\.\\d+){1,3}|[0:]:+1|localhost|"+localIp+")"; //No I18N
    }

    /**
     * Same alternatives as the two-argument form.
     */
    public String getLocalHostPattern(String localIp) {
        return "(127(\\.\\d+){1,3}|[0:]:+1|localhost|"+localIp+")"; //No I18N
    }
    
    /**
     * Returns STARTTIME from DISCOVERYSCANDETAILS for the discovery. If several rows exist, the
     * last one read wins. Returns 1 when no row exists or the query fails.
     */
    public Long getDiscoveryStartTime(long discoveryID) {
        long startTime = 1;
        String query = "select STARTTIME from DISCOVERYSCANDETAILS where DISCOVERYID=" + discoveryID;//No I18N
        ResultSet rs = null;
        try {
            rs = AMConnectionPool.executeQueryStmt(query);
            while (rs.next()) {
                startTime = rs.getLong("STARTTIME");
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        finally {
            AMConnectionPool.closeResultSet(rs);
        }
        return startTime;
    }

    /**
     * Merges both port maps, each from port number to monitor resource id. For a port present in
     * both, the id from getAllConfMonitorPortsForHost replaces the pre-configured one.
     */
    public Properties getAllPorts(String hostID) {
        Properties ports = new Properties();//already added monitors port and conf monitor port with resourceId
        ports = getAllPreConfPortsForHost(hostID);
        ports.putAll(getAllConfMonitorPortsForHost(hostID));
        return ports;
    }

    /**
     * Finds service monitors whose InetService target address is the IP of the host with this
     * resource id, and maps each PORTNO to the monitor's resource id. hostId goes through
     * AMSecurityUtil.parseLong before entering the SQL text. Ports that are null or the text
     * "null" are skipped.
     */
    public Properties getAllPreConfPortsForHost(String hostId) {
        Properties ports = new Properties();
        String query = "select distinct PORTNO,AM_ManagedObject.RESOURCEID as id from InetService left join TopoObject on InetService.INTERFACENAME=TopoObject.NAME left join AM_ManagedObject on InetService.NAME=AM_ManagedObject.RESOURCENAME " + //No I18N
        "where TARGETADDRESS=(select IPADDRESS from TopoObject left join AM_ManagedObject on TopoObject.NAME=AM_ManagedObject.RESOURCENAME where RESOURCEID='" + AMSecurityUtil.parseLong(hostId) + "')"; //No I18N
        ResultSet rs = null;
        try {
            rs = AMConnectionPool.executeQueryStmt(query);
            while (rs.next()) {
                String port = rs.getString("PORTNO");
                String applnId = rs.getString("id");
                if (port != null && !"null".equals(port)) {
                    ports.setProperty(port, applnId);
                }
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        finally {
            AMConnectionPool.closeStatement(rs);
        }
        AMLog.logDiscoveryInfo("All The preConf ports for the monitor is " + ports); //No I18N
        return ports;
    }

    /**
     * Finds configured monitors on this host and maps their port argument to their resource id.
     * The host's resource name is expanded into short name, canonical name and IP, and every
     * variant is bound into the IN lists. Each monitor type whose arguments include a port is then
     * queried in its AM_ARGS_<typeid> table. When two monitors share a port, the one read last
     * wins.
     */
    public Properties getAllConfMonitorPortsForHost(String resourceID) {
        Properties ports = new Properties();
        CredentialManagerUtil credUtil = new CredentialManagerUtil();
        WMIUtil util = new WMIUtil();
        String hostResourceName = credUtil.getResourceNameFromResourceID(resourceID);
        String possibleHostNames = getAllPossibilitiesForHostName(hostResourceName);
        // a local host may also be monitored under the name localhost
        if(util.isResourceLocalHost(hostResourceName)){
            possibleHostNames = possibleHostNames+",localhost";
        }
        String[] hostnames = possibleHostNames.split(","); //No I18N
        String query1 = "select RESOURCETYPE,RESOURCETYPEID from AM_ManagedResourceType " + //No I18N
                        "left join AM_ManagedObject on AM_ManagedObject.TYPE=AM_ManagedResourceType.RESOURCETYPE where RESOURCENAME "+DBQueryUtil.getInPreparedStmt(hostnames.length); //No I18N
        String applicationPort = ""; //No I18N
        int applicationID = -1;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = AMConnectionPool.getPreparedStatement(query1);
            for(int i=0 ; i<hostnames.length; i++){
                ps.setString(i+1, hostnames[i]);
            }
            rs = AMConnectionPool.executeQuery(ps);
            while (rs.next()) {
                String type = rs.getString("RESOURCETYPE"); //No I18N
                String typeid = String.valueOf(rs.getLong("RESOURCETYPEID")); //No I18N
                if (type != null && typeid != null) {
                    // Types whose configured arguments have no port entry are skipped, since there
                    // is no column to read.
                    String portName = getPortColumnPropsForConfType(type);
                    if (portName != null) {
                        // The column name comes escaped from getPortColumnPropsForConfType and the
                        // table name from the numeric type id, so both are built into the SQL
                        // text. The host names stay bound parameters.
                        String query2 = "select AM_ManagedObject.RESOURCEID as id, " +portName+" as port, AM_ManagedObject.DISPLAYNAME as DISPLAYNAME,IMAGEPATH,RESOURCEGROUP from AM_ARGS_" + typeid + //No I18N
                                " left join AM_ManagedObject on AM_ARGS_" + typeid + ".RESOURCEID=AM_ManagedObject.RESOURCEID " + //No I18N
                                "left join AM_ManagedResourceType on AM_ManagedResourceType.RESOURCETYPE=AM_ManagedObject.TYPE where RESOURCENAME "+ DBQueryUtil.getInPreparedStmt(hostnames.length);
                        AMLog.logDiscoveryInfo("Query2" + query2);
                        PreparedStatement ps2 = null;
                        ResultSet rs1 = null;
                        try {
                            ps2 = AMConnectionPool.getPreparedStatement(query2);
                            for (int i = 0; i < hostnames.length; i++) {
                                ps2.setString(i + 1, hostnames[i]);
                            }
                            rs1 = ps2.executeQuery();
                            while (rs1.next()) {
                                String tempPort = rs1.getString("port"); //No I18N
                                String resId = rs1.getString("id"); //No I18N
                                AMLog.logDiscoveryInfo("The port numbers :" + tempPort); //No I18N
                                ports.setProperty(tempPort, resId); //No I18N
                            }
                        }
                        catch (SQLException ex) {
                            ex.printStackTrace();
                        } finally{
                                AMConnectionPool.closeResultSetandPrepStmt(rs1, ps2);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return ports;
        }
        finally{
                AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return ports;
    }

    /**
     * Returns the first configured argument of the type whose Name is "port" in any case, escaped
     * for use as a column name. Returns null when the type has no arguments or no such entry.
     */
    public String getPortColumnPropsForConfType(String resourceType) {
        ArrayList<Properties> resourceTypeProps = ConfMonitorConfiguration.getInstance().getNewMonitorArguments(resourceType);
        if (resourceTypeProps != null) {
            for (Properties props : resourceTypeProps) {
                String name = props.getProperty("Name");
                if ("port".equals(name.toLowerCase())) {
                    return DBQueryUtil.escapeDBColumn(name);
                }
            }
        }
        return null;
    }

    
    /**
     * Reverse-resolves a host name or address to its canonical host name. When the reverse lookup
     * fails, InetAddress returns the address text. An input that cannot be resolved at all is
     * returned unchanged.
     */
    private String getResourceNameFromIPAddress(String ipAddress){
        try {
            if (InetAddress.getByName(ipAddress.trim()).equals(ipAddress.trim())) {
                return ipAddress;
            }
            String hostName = InetAddress.getByName(ipAddress.trim()).getCanonicalHostName();
            return hostName;
        }
        catch (UnknownHostException e) {
            e.printStackTrace();
            return ipAddress;
        }
    }
    
    /**
     * Forward-resolves a name to the text of its IP address. The name itself is returned when it
     * cannot be resolved.
     */
    private String getIPAddressFromResourceName(String resourceName){
        try {
            String hostName = InetAddress.getByName(resourceName).getHostAddress();
            return hostName;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return resourceName;
        }
       
    }
    
    
    /**
     * Returns the shortest leading part of a dotted name that resolves. For "srv.local.lan" it
     * tries "srv", then "srv.local", then the full name, and each attempt is a name-service
     * lookup. Returns "" when none of them resolves.
     */
    private String getHostNameFromCanonicalName(String canonicalName){
           String[] hostName=canonicalName.split("\\.");
           boolean isReachable=false;
           String host="";
           for (int i=0;i<hostName.length;i++){
               try {
                  host=host+hostName[i];
                  InetAddress inet = InetAddress.getByName(host);
                  if (inet.getAddress() != null) {
                      return host;
                  }
                  host=host+".";
               }
               catch (UnknownHostException e) {
                   isReachable=false;
                   host=host+".";
                   e.printStackTrace();
               }
           }

       return "";
    }
    
    /**
     * Lists the names a host may be recorded under, as "short,canonical,ip". An IPv4-like name
     * keeps that address and takes its short name from the canonical name. A name equal to its
     * lower-cased canonical form gets its IP looked up and its short name derived. Any other name
     * is kept as it is and its IP is looked up. Example: "srv" with canonical name "srv.local"
     * gives "srv,srv.local,<ip of srv>".
     */
    public String getAllPossibilitiesForHostName(String hostResourceName)
    {
        String canonicalName = getResourceNameFromIPAddress(hostResourceName).toLowerCase();
        String possiblities = new String();
        
        //checking whether the resource name is already an ip address
        Matcher matcher = Pattern.compile("((\\d+)\\p{Punct}(\\d+)\\p{Punct}(\\d+)\\p{Punct}(\\d+))").matcher(hostResourceName); //No I18N
        String ipAddress = "";      //No I18N
        if (matcher.find()) {
            ipAddress = matcher.group(1);
            hostResourceName = getHostNameFromCanonicalName(canonicalName);
        }
        else if (hostResourceName.equals(canonicalName)) {
            ipAddress = getIPAddressFromResourceName(canonicalName);
            hostResourceName = getHostNameFromCanonicalName(canonicalName);
        }
        else{
            ipAddress = getIPAddressFromResourceName(hostResourceName);
        }
        possiblities = hostResourceName + "," + canonicalName + "," + ipAddress;
        AMLog.logDiscoveryInfo("Inside getAllConfMonitorPortsForHost" + possiblities); //No I18N
        return possiblities;
    }
    
    /**
     * Finds the configured monitor on host systemID whose port argument equals port. Host name
     * variants are built as in getAllPossibilitiesForHostName, except that the canonical name is
     * not lower-cased, and "localhost" is always bound as the fourth value. On a match, the
     * details go into the returned Properties and a node with id "<systemID>_<port>" at 300,300 is
     * appended to node. Without a match, both stay unchanged.
     */
    public Properties getConfApplicationResourceID(int systemID, String port, JSONArray node) {
        CredentialManagerUtil credUtil = new CredentialManagerUtil();
        String hostResourceName = credUtil.getResourceNameFromResourceID(systemID + "");    //get the assigned resource name for host id
        Properties confPropsToBeReturned = new Properties();        
        String canonicalName = getResourceNameFromIPAddress(hostResourceName);
        String ipAddress ;
        Matcher matcher = Pattern.compile("((\\d+)\\p{Punct}(\\d+)\\p{Punct}(\\d+)\\p{Punct}(\\d+))").matcher(hostResourceName); //No I18N
        if (matcher.find()) {
            ipAddress = matcher.group(1);
            hostResourceName = getHostNameFromCanonicalName(canonicalName);
        }
        else if (hostResourceName.equals(canonicalName)) {
            ipAddress = getIPAddressFromResourceName(canonicalName);
            hostResourceName = getHostNameFromCanonicalName(canonicalName);
        }
        else {
            ipAddress = getIPAddressFromResourceName(hostResourceName);
        }
        int resourceIDTobeReturned = -1;
        String query1 = "select RESOURCETYPE,RESOURCETYPEID from AM_ManagedResourceType " + //No I18N
                        "left join AM_ManagedObject on AM_ManagedObject.TYPE=AM_ManagedResourceType.RESOURCETYPE where RESOURCENAME in (?,?,?,?)"; //No I18N
        String applicationPort = ""; //No I18N
        PreparedStatement ps=null;
        int applicationID = -1;
        ResultSet rs = null;
        try {
            ps = AMConnectionPool.getPreparedStatement(query1);
            ps.setString(1, hostResourceName);
            ps.setString(2, ipAddress);
            ps.setString(3, canonicalName);
            ps.setString(4, "localhost");
            rs = AMConnectionPool.executeQuery(ps);
            while (rs.next()) {
                String type = rs.getString("resourcetype"); //No I18N
                Long typeid = rs.getLong("resourcetypeid"); //No I18N
                if (type != null && typeid != null) {
                    String portName = getPortColumnPropsForConfType(type);
                    if (portName != null) {
                        String query2 = "select AM_ManagedObject.RESOURCEID as id, " +portName+" as port, AM_ManagedObject.DISPLAYNAME as DISPLAYNAME,IMAGEPATH,RESOURCEGROUP from AM_ARGS_" + typeid + //No I18N
                                " left join AM_ManagedObject on AM_ARGS_" + typeid + ".resourceid=AM_ManagedObject.resourceid " + //No I18N
                                "left join AM_ManagedResourceType on AM_ManagedResourceType.resourcetype=AM_ManagedObject.type where RESOURCENAME in (?,?,?,?)"; //No I18N
                        ResultSet rs1 = null;
                        PreparedStatement ps2 = null;
                        try {
                            AMConnectionPool.getInstance();
                            ps2 = DBUtil.getPreparedStatement(query2, hostResourceName, ipAddress, canonicalName, "localhost");//No I18N
                            rs1 = AMConnectionPool.executeQuery(ps2);
                            while (rs1.next()) {
                                applicationPort = rs1.getString("port"); //No I18N
                                applicationID = rs1.getInt("id"); //No I18N
                                // The port column is compared as text with the requested port, so
                                // the argument must be written exactly as it is stored.
                                if (applicationPort != null && applicationPort.equals(port)) {
                                    JSONObject tempNode = new JSONObject();
                                    String displayname = rs1.getString("DISPLAYNAME"); //No I18N
                                    String imagePath = rs1.getString("IMAGEPATH"); //No I18N
                                    String group = rs1.getString("RESOURCEGROUP"); //No I18N
                                    resourceIDTobeReturned = applicationID;
                                    confPropsToBeReturned.setProperty("resourceName",hostResourceName);
                                    confPropsToBeReturned.setProperty("ipaddress",ipAddress);
                                    confPropsToBeReturned.setProperty("resourceid",rs1.getString("id"));
                                    confPropsToBeReturned.setProperty("type",type);
                                    confPropsToBeReturned.setProperty("displayname",displayname);
                                    confPropsToBeReturned.setProperty("imagepath",imagePath);
                                    confPropsToBeReturned.setProperty("resourcegroup",group);
                                    
                                    tempNode.put("id", systemID+"_"+port); //unique ID for the monitor: hostId_port
                                    tempNode.put("name", displayname); //No I18N
                                    tempNode.put("image", ".." + imagePath); //No I18N
                                    tempNode.put("groupname", group); //No I18N
                                    tempNode.put("currentX", 300); //No I18N
                                    tempNode.put("currentY", 300); //No I18N
                                    node.put(tempNode);
                                    // break leaves only the loop over this type's monitors; the
                                    // loop over resource types continues. A matching monitor of a
                                    // later type therefore overwrites the properties and appends
                                    // another node.
                                    break;
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        finally{
                            AMConnectionPool.closeResultSetandPrepStmt(rs1, ps2);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return confPropsToBeReturned;
        }
        finally{
                AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return confPropsToBeReturned;
    }
    
    /**
     * Same lookup for a host given by address. hostResourceName is taken as the IP, its canonical
     * name comes from reverse lookup and its short name from getHostNameFromCanonicalName. The
     * returned Properties hold only resourceid, displayname, imagepath and resourcegroup, and the
     * appended node has no id.
     */
    public Properties getConfApplicationResourceID(String hostResourceName,String port,JSONArray node){
        CredentialManagerUtil credUtil = new CredentialManagerUtil();
        Properties confPropsToBeReturned = new Properties();        
        String canonicalName = getResourceNameFromIPAddress(hostResourceName);
        String ipAddress = hostResourceName ;
        hostResourceName = getHostNameFromCanonicalName(canonicalName);
        int resourceIDTobeReturned = -1;
        String query1 = "select RESOURCETYPE,RESOURCETYPEID from AM_ManagedResourceType " + //No I18N
                        "left join AM_ManagedObject on AM_ManagedObject.TYPE=AM_ManagedResourceType.RESOURCETYPE where RESOURCENAME in (?,?,?,?)"; //No I18N
        PreparedStatement ps=null;
        AMLog.logDiscoveryInfo("Inside For conf monitors ====>>>query1:"+query1);
        String applicationPort = ""; //No I18N
        long applicationID = -1;
        ResultSet rs = null;
        try {
            ps = AMConnectionPool.getPreparedStatement(query1);
            ps.setString(1, hostResourceName);
            ps.setString(2, ipAddress);
            ps.setString(3, canonicalName);
            ps.setString(4, "localhost");
            rs = AMConnectionPool.executeQuery(ps);
            while (rs.next()) {
                String type = rs.getString("resourcetype"); //No I18N
                String typeid = String.valueOf(rs.getLong("resourcetypeid")); //No I18N
                if (type != null && typeid != null) {
                    String portName = getPortColumnPropsForConfType(type);
                    if (portName != null) {
                        String query2 = "select AM_ManagedObject.RESOURCEID as resourceId, " +portName+" as port, AM_ManagedObject.DISPLAYNAME as DISPLAYNAME,IMAGEPATH,RESOURCEGROUP from AM_ARGS_" + typeid + //No I18N
                                " left join AM_ManagedObject on AM_ARGS_" + typeid + ".resourceid=AM_ManagedObject.resourceid " + //No I18N
                                "left join AM_ManagedResourceType on AM_ManagedResourceType.resourcetype=AM_ManagedObject.type where RESOURCENAME in (?,?,?,?)"; //No I18N
                        AMLog.logDiscoveryInfo("Inside For conf monitors ====>>>query2:"+query2);
                        ResultSet rs1 = null;
                        PreparedStatement ps2 = null;
                        try {
                            AMConnectionPool.getInstance();
                            ps2 = DBUtil.getPreparedStatement(query2, hostResourceName, ipAddress, canonicalName, "localhost");//No I18N
                            rs1 = AMConnectionPool.executeQuery(ps2);
                            while (rs1.next()) {
                                applicationPort = rs1.getString("port"); //No I18N
                                applicationID = rs1.getLong("resourceId"); //No I18N
                                if (applicationPort != null && applicationPort.equals(port)) {
                                    JSONObject tempNode = new JSONObject();

                                    String displayname = rs1.getString("DISPLAYNAME"); //No I18N
                                    String imagePath = rs1.getString("IMAGEPATH"); //No I18N
                                    String group = rs1.getString("RESOURCEGROUP"); //No I18N
                                    confPropsToBeReturned.setProperty("resourceid", applicationID + "");
                                    confPropsToBeReturned.setProperty("displayname", displayname);
                                    confPropsToBeReturned.setProperty("imagepath", imagePath);
                                    confPropsToBeReturned.setProperty("resourcegroup", group);
                                    tempNode.put("name", displayname); //No I18N
                                    tempNode.put("image", ".." + imagePath); //No I18N
                                    tempNode.put("groupname", group); //No I18N
                                    tempNode.put("currentX", 300); //No I18N
                                    tempNode.put("currentY", 300); //No I18N
                                    node.put(tempNode);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            AMConnectionPool.getInstance();
                            AMConnectionPool.closeResultSetandPrepStmt(rs1, ps2);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return confPropsToBeReturned;
        } finally{
                AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return confPropsToBeReturned;
    }
    
    /**
     * Builds tree children for each resource in resourceList that is not yet placed. For each
     * resource, getConnectionsAsLinksForTypes fills groupNodeDetailsForLevel recursively,
     * arrangeGroupNodesAccToRules nests those groups under parentId, the result is appended, and
     * the level map is reset. Returns {childrenToBeReturned, nextId}, where nextId is the next
     * free node number. An exception during the loop leaves the returned object without these
     * keys.
     */
    public JSONObject getChildrenForResources(JSONArray resourceList,int nextId,JSONArray childrenToBeReturned,String parentId){
        String resourceId="-1";
        JSONObject arrayToReturn = new JSONObject();
        try {
            // groupNo counts the resources processed here and is appended to each group's display
            // name; the second resource's database group, for example, is shown as "Database
            // Servers2". Resources that are skipped do not use up a number.
            int groupNo = 1;
                for (int i = 0; i < resourceList.length(); i++) {
                resourceId = resourceList.getString(i);
                AMLog.logDiscoveryInfo("EACH RESOURCE ID:" + resourceId);

                if (uniqueResourceForADDM.contains(resourceId)) {
                    AMLog.logDiscoveryInfo("Already Contains");
                }
                    else{
                    AMLog.logDiscoveryInfo("Calling For Recursive");
                    nextId = getConnectionsAsLinksForTypes(resourceId, childrenToBeReturned, nextId, parentId,groupNo++);
                    // Groups are arranged after each resource, so only the groups created for that
                    // resource are nested. The reset that follows gives the next resource an empty
                    // level. parentId must be a decimal integer, or Integer.parseInt throws.
                    JSONArray currentNodes = arrangeGroupNodesAccToRules(Integer.parseInt(parentId));
                    childrenToBeReturned = putAll(childrenToBeReturned, currentNodes);
                    groupNodeDetailsForLevel = new JSONObject();
                    }
                }
            arrayToReturn.put("childrenToBeReturned", childrenToBeReturned);
            arrayToReturn.put("nextId", nextId);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return arrayToReturn;
    }
    /**
     * Appends each object of json2 to json1 and returns json1 itself. Entries that are not JSON
     * objects are logged and skipped.
     */
    private JSONArray putAll(JSONArray json1,JSONArray json2 ){
        for(int i=0;i<json2.length();i++){
            try {
                json1.put(json2.getJSONObject(i));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json1;
    }
    
    /**
     * Collects the resources directly connected to resourceId in ADMDISCOVERYINFO: destinations of
     * its outgoing connections and sources of its incoming ones. It then hands them to
     * frameChildGraph, which recurses into each. Only rows with a known source app and two
     * different endpoints are read. Returns nextId as it stands after framing, or as it stood when
     * an error occurred.
     */
    private int getConnectionsAsLinksForTypes(String resourceId,JSONArray childrenToBeReturned,int nextId,String parentId,int groupNo){
        String selectQueryForADDM = "select * from ADMDISCOVERYINFO where (SOURCEAPPID="+Long.parseLong(resourceId)+" or DESTINATIONAPPID="+Long.parseLong(resourceId)+") and SOURCEAPPID!='-1' and SOURCEAPPID!=DESTINATIONAPPID"; //No I18N
        ResultSet rs = null;
        JSONArray children = new JSONArray();
        try {
            AMConnectionPool.getInstance();
            rs = AMConnectionPool.executeQueryStmt(selectQueryForADDM);
            Set<String> elementSet = new HashSet<String>();
            boolean isReverseConnection = false;
            long startTime = System.currentTimeMillis();
            while (rs.next()) {
                String srid = rs.getString("SOURCEAPPID"); //No I18N
                String drid = rs.getString("DESTINATIONAPPID"); //No I18N
                // A row where resourceId is the destination is a reverse connection, and its other
                // end is the source.
                isReverseConnection = (resourceId.equals(drid))? true : false;
                
                // A neighbour already placed anywhere in the tree is skipped. This keeps each
                // resource to one node and ends the recursion on cycles.
                if(isReverseConnection && uniqueResourceForADDM.contains(srid) ||(!isReverseConnection && uniqueResourceForADDM.contains(drid))){
                    AMLog.logDiscoveryInfo("LOOP CONTINUES==> SOURCEAPPID"+srid);
                    continue;
                }else if(!isReverseConnection){
                    String destinationHostId =rs.getString("DESTINATIONHOSTID"); //No i18N
                    // A known destination becomes a child. When the server flag is on and no host
                    // is known for it yet, the host id from the row is remembered for the server
                    // node.
                    if (!children.toString().contains(drid) && !"-1".equals(drid)) {
                        elementSet.add(drid);
                        if (DBUtil.getGlobalConfigValueasBoolean("showServerInApplicationDependencyMapping") && !serverIdForApp.containsKey(drid) && !"-1".equals(destinationHostId)) {
                            serverIdForApp.put(drid, destinationHostId);
                        }
                    }else if("-1".equals(drid)){
                        String ip = rs.getString("DESTINATIONIP"); //No I18N
                        String destinationport= rs.getString("DESTINATIONPORT"); //No I18N
                        drid=getHostApplnFromADMDiscoveryInfo(ip,destinationport);
                         AMLog.logDiscoveryInfo("Getting the application resource Ids for unknown connection : db connections to graph " + drid);
                        if(!"-1".equals(drid)){
                            elementSet.add(drid);
                        }
                    }
                    // Any child that still has no host entry, such as a destination resolved
                    // above, has its host looked up through the discovered-device tables.
                    if (DBUtil.getGlobalConfigValueasBoolean("showServerInApplicationDependencyMapping") && !serverIdForApp.containsKey(drid) && !"-1".equals(drid) && elementSet.contains(drid)) {    
                        List<String> appId = new ArrayList<String>();
                        appId.add(drid);
                        setServerIdsForAppIdsCache(appId);
                    }
                }else{
                    // The source of an incoming connection becomes a child, and its SOURCEHOSTID
                    // is remembered under the same rules as above.
                    elementSet.add(srid);
                    if (DBUtil.getGlobalConfigValueasBoolean("showServerInApplicationDependencyMapping") && !serverIdForApp.containsKey(srid) && !"-1".equals(rs.getString("SOURCEHOSTID"))) { //No I18N
                        serverIdForApp.put(srid, rs.getString("SOURCEHOSTID")); //No I18N
                    }
                }
              }
            // next() is false after the loop. With the server flag on, a resource without usable
            // connections still passes itself to frameChildGraph and gets a node. At deeper levels
            // the resource is already placed, so frameChildGraph skips it.
            if (DBUtil.getGlobalConfigValueasBoolean("showServerInApplicationDependencyMapping") && !rs.next() && elementSet.isEmpty()) {
                elementSet.add(resourceId);
            }
            
            long endTime = System.currentTimeMillis();
            nextId = frameChildGraph(elementSet,nextId,childrenToBeReturned,parentId,groupNo);
            AMLog.logDiscoveryInfo("The children list"+elementSet+"Start Time :"+new Date(startTime)+" End Time :"+new Date(endTime)); //No I18N
           
        } catch (SQLException e) {
            e.printStackTrace();
            return nextId;
        }
        catch (Exception e) {
            e.printStackTrace();
            return nextId;
        }
        finally {
            AMConnectionPool.closeResultSet(rs);
        }
        return nextId;
    }

    /**
     * Places each resource as a monitor node under the group for its resource group on this level,
     * then recurses into that resource's connections. If a group with that name exists, the node
     * is appended as a fragment keyed by the group's id; otherwise a new group is created. With
     * the server flag on, a host node is added beside the monitor. Resources missing from
     * getResourceDetails throw and are skipped without being marked as placed.
     */
    private int frameChildGraph(Set<String> resourceList, int nextId, JSONArray childArray, String sourceNodeId,int groupNo) {
        JSONObject resourceDetails = getResourceDetails(resourceList);
         JSONArray levelChild = new JSONArray();
        AMLog.logDiscoveryInfo("Inside frameChildGraph====>>>>"+Constants.resGrpMap+"\nresourceDetails:"+resourceDetails); //No I18N
        try {
            for (String resourceId : resourceList) {
                try {
                    if(uniqueResourceForADDM.contains(resourceId)){
                        continue;
                    }
                    levelChild = new JSONArray();
                    String groupType = resourceDetails.getJSONObject(resourceId).getString("resourceGroup");
                    // The group name comes from Constants.resGrpMap, so resources of the same
                    // resource group share one group node per level.
                    String groupName = (String) Constants.resGrpMap.get(groupType);
                    AMLog.logDiscoveryInfo("groupType:"+groupType);
                    AMLog.logDiscoveryInfo("Inside frameChildGraph====>>>>"+groupName+"For ResourceId"+resourceId); //No I18N
                    if (groupNodeDetailsForLevel.has(groupName)) {
                        AMLog.logDiscoveryInfo("Inside frameChildGraph====>>>>"+groupName+"For ResourceId"+resourceId); //No I18N
                        JSONObject groupObj = groupNodeDetailsForLevel.getJSONObject(groupName);
                        JSONArray groupChild = groupObj.getJSONArray("children"); //No I18N
                        int parentId = groupObj.getInt("nodeId"); //No I18N
                        nextId = addMonitorNode(levelChild,nextId, resourceDetails.getJSONObject(resourceId), resourceId, parentId+"");
                        if (DBUtil.getGlobalConfigValueasBoolean("showServerInApplicationDependencyMapping")) {
                            String hostResourceId = serverIdForApp.get(resourceId); //No I18N
                            if (hostResourceId != null && !"-1".equals(hostResourceId)) {
                                Set<String> hostIdSet = new HashSet<String>();
                                hostIdSet.add(hostResourceId);
                                JSONObject hostServerResourceDetails = getResourceDetails(hostIdSet);
                                nextId = addMonitorNode(levelChild, nextId, hostServerResourceDetails.getJSONObject(hostResourceId), hostResourceId, parentId + "");
                            }
                        }
                        addMonitorNodeToExistingGroup(parentId,levelChild,groupChild);
                        groupObj.getJSONArray("resourceIdList").put(resourceId); //No I18N
                    }
                    else {
                        // A new group advances nextId by two and uses the second value as its node
                        // id. Example: nextId 10 gives group node_11 and monitor node_12, and
                        // leaves nextId at 13, or at 14 when a host node is also added.
                        int parentId = nextId;
                        nextId++;
                        int subgroupId = nextId;
                        nextId++;
                        nextId = addMonitorNode(levelChild,nextId, resourceDetails.getJSONObject(resourceId), resourceId,subgroupId+"");
                         if (DBUtil.getGlobalConfigValueasBoolean("showServerInApplicationDependencyMapping")) {
                             String hostResourceId = serverIdForApp.get(resourceId); //No I18N
                             if (hostResourceId != null && !"-1".equals(hostResourceId)) {
                                 Set<String> hostIdSet = new HashSet<String>();
                                 hostIdSet.add(hostResourceId);
                                 JSONObject hostServerResourceDetails = getResourceDetails(hostIdSet);
                                 nextId = addMonitorNode(levelChild, nextId, hostServerResourceDetails.getJSONObject(hostResourceId), hostResourceId, subgroupId + "");
                             }
                         }
                        groupNodeDetailsForLevel.put(groupName, new JSONObject().put("resourceIdList", new JSONArray().put(resourceId)).put("nodeId", subgroupId));
                        // The group node is not added to childArray here. It is stored only in
                        // groupNodeDetailsForLevel, from which arrangeGroupNodesAccToRules returns
                        // it later. childArray's current length is kept as groupIndex, and
                        // sourceNodeId becomes the provisional parent.
                        addAGroupNode(childArray,groupType,subgroupId,groupName,levelChild,groupNodeDetailsForLevel.getJSONObject(groupName),sourceNodeId,groupNo);
                        AMLog.logDiscoveryInfo("The groupNodeDetailsForLevel"+groupNodeDetailsForLevel);
                    }
                    // The resource is marked as placed before the recursion, so rows in the
                    // recursive query that point back to it are skipped.
                    uniqueResourceForADDM.add(resourceId);
                    JSONObject each = groupNodeDetailsForLevel.getJSONObject(groupName);
                    String parentIdForChild = String.valueOf(each.get("nodeId")); //No I18N
                    AMLog.logDiscoveryInfo("THE GROUP DETAILS ::"+groupNodeDetailsForLevel);
                    // The walk is depth-first. Neighbours join the same level map, and any new
                    // group created for them gets this resource's group node as provisional
                    // parent. A fresh array is passed because results are read from
                    // groupNodeDetailsForLevel, not from that array.
                    nextId=getConnectionsAsLinksForTypes(resourceId, new JSONArray(), nextId, parentIdForChild,groupNo);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
            return nextId;
        }
    

    /**
     * Fills serverIdForApp from discovered services by joining each service resource id to the
     * discovered device that has the same IP address. Entries already present are overwritten.
     */
    public void setServerIdsForAppIdsCache(List<String> appResIdsList){
        PreparedStatement ps = null;
        ResultSet hostRs = null;
        try{
        String query = "select dev.RESOURCEID,serv.SERVICE_RESID from DISCOVEREDDEVICESINFO dev join DISCOVEREDSERVICESINFO serv on dev.IPADDRESS=serv.IPADDRESS "
            + "where serv.SERVICE_RESID " + DBQueryUtil.getInPreparedStmt(appResIdsList.size());
        ps = AMConnectionPool.getPreparedStatement(query);
        for (int i = 0; i < appResIdsList.size(); i++) {
            ps.setString(i + 1, appResIdsList.get(i));
        }
        hostRs = AMConnectionPool.executeQuery(ps);
        while (hostRs.next()) {
            String hostResourceId = hostRs.getString(1);
            String appResId = hostRs.getString(2);
            serverIdForApp.put(appResId, hostResourceId);
        }

    }
    catch(Exception e){
        e.printStackTrace();
    }finally{
        AMConnectionPool.closeResultSet(hostRs);
        }
}
    
    /**
     * Links this level's groups into one chain in GROUP_SEQUENCIAL_RULE order. Returns the
     * children array of the first group present, whose group node is reparented to initialNodeId.
     * Once a top group exists, each later group present is nested under the most recently nested
     * one. Groups whose names are not in the rule are left out of the result, and when none are
     * present an empty array is returned.
     */
    public JSONArray arrangeGroupNodesAccToRules(int initialNodeId) {
        JSONArray parent = new JSONArray();
        JSONArray child = new JSONArray();
        JSONArray childrenToBeReturned = new JSONArray();
        try {
            int parentId = -1;
            boolean toplevelParentSet = Boolean.FALSE;
            // True whenever more than one name is listed, as is the case with the three names
            // here.
            boolean connectionWithMoreThanOneGroup = (GROUP_SEQUENCIAL_RULE.length > 1);
            AMLog.logDiscoveryInfo("GROUP_SEQUENCIAL_RULE :"+GROUP_SEQUENCIAL_RULE);
            // Example with only application and database groups, at node ids 5 and 8, and
            // initialNodeId 1. At i=0 no top group is found, and nesting is skipped because
            // parentId is still -1. At i=1 the application group becomes the top with
            // $parentNodeID node_1, and the database group is nested under node_5. The application
            // group's array is returned.
            for (int i = 0; i <= GROUP_SEQUENCIAL_RULE.length-1; i++) {
                if (!toplevelParentSet && groupNodeDetailsForLevel.has(GROUP_SEQUENCIAL_RULE[i])) {
                    JSONObject groupObj = groupNodeDetailsForLevel.getJSONObject(GROUP_SEQUENCIAL_RULE[i]);
                    parent =  groupObj.getJSONArray("children"); //No I18N
                    parent.getJSONObject(0).getJSONObject("data").put("$parentNodeID", NODE_IDENTIFIER+initialNodeId);  //setting the parent to initial node as edge
                    childrenToBeReturned = groupObj.getJSONArray("children"); //No I18N
                    parentId = groupObj.getInt("nodeId"); //No I18N
                    toplevelParentSet = Boolean.TRUE;
                }
                // Only the name right after position i is tested, so a gap still chains. With only
                // web and database groups, the database group is nested under the web group at
                // i=1.
                if (connectionWithMoreThanOneGroup && i + 1 < GROUP_SEQUENCIAL_RULE.length && groupNodeDetailsForLevel.has(GROUP_SEQUENCIAL_RULE[i + 1])) {
                    String key = GROUP_SEQUENCIAL_RULE[i+1];
                    if(groupNodeDetailsForLevel.has(key) && parentId != -1){ // a following group can only be nested once a parent group is set
                        child = groupNodeDetailsForLevel.getJSONObject(key).getJSONArray("children"); //No I18N
                        addSubGroupToExistingGroup(parentId,child,parent);
                        parent = child;
                        parentId = groupNodeDetailsForLevel.getJSONObject(key).getInt("nodeId"); //No I18N   
                        AMLog.logDiscoveryInfo("parent Group :"+key+" parent id:"+parentId);
                    }
               }
            }
            AMLog.logDiscoveryInfo("Inside arrangeGroupNodesAccToRules ===>> childrenToBeReturned"+childrenToBeReturned);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return childrenToBeReturned;
    }
    
    /**
     * Builds the placeholder "+" node under parentId, with an empty children array, type "toEdit"
     * and the localized prompt as tooltip. The caller supplies its id; no counter is advanced.
     */
    public JSONObject getDivToAdd(int id,int parentId){
        String divToAdd = "<span class='iconAdd'>+</span>";
        String message = FormatUtil.getString("associate.monitor.or.add.subgroup");
        JSONObject addDIV = new JSONObject();
        try {
            addDIV.put("name", divToAdd); //No I18N
            addDIV.put("children", new JSONArray()); //No I18N
            addDIV.put("id", NODE_IDENTIFIER+id); //No I18N
            addDIV.put("data", new JSONObject().put("$parentNodeID", NODE_IDENTIFIER+parentId).put("$nodeType", "toEdit").put("$message", getNameOnlyMessageForTooltip(message))); //No I18N

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return addDIV;
    }
    
    /**
     * Appends a fragment {id: node_<parentId>, children: levelChild} to the group's children
     * array, so the fragment shares the group node's id. The group node itself is not changed.
     * Used when another resource joins an existing group.
     */
    private void addMonitorNodeToExistingGroup(int parentId,JSONArray levelChild,JSONArray childArray){
        try {
            JSONObject each = new JSONObject();
            each.put("id", NODE_IDENTIFIER+parentId); //No I18N
            each.put("children", levelChild); //No I18N
            childArray.put(each);
            AMLog.logDiscoveryInfo("Inside addMonitorNodeToExistingGroup"+childArray);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Nests a group under parentId. The first element of levelChild, the group node, gets
     * $parentNodeID node_<parentId>, and a fragment with that id and levelChild is appended to
     * childArray. levelChild must start with an object that has a data object; otherwise the
     * exception is logged and nothing is appended.
     */
    private void addSubGroupToExistingGroup(int parentId, JSONArray levelChild, JSONArray childArray) {
        try {
            JSONObject each = new JSONObject();
            each.put("id", NODE_IDENTIFIER + parentId); //No I18N
            levelChild.getJSONObject(0).getJSONObject("data").put("$parentNodeID", NODE_IDENTIFIER + parentId);
            each.put("children", levelChild); //No I18N
            childArray.put(each);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Appends one monitor node and returns nextId plus one. The node's id is node_<nextId>; its
     * data holds the resource id, parent, auto-mapped flag and a filtered tooltip, and its name is
     * the HTML from getMonitorName. If any of the four detail fields is missing, getString throws
     * before nextId advances, so no node is added and nextId is returned unchanged. This happens
     * when getResourceDetails stored a null column, which org.json drops.
     */
    public int addMonitorNode(JSONArray childArray,int nextId,JSONObject resourceDetails,String resourceId,String parentId){
        JSONObject data = new JSONObject();
        JSONObject monitorNode = new JSONObject();
        try {
                String imagePath= resourceDetails.getString("imagePath"); //No I18N
                String displayName = resourceDetails.getString("displayName"); //No i18N
                String typeDisplayName = resourceDetails.getString("typeDisplayName"); //No I18N
                String type = resourceDetails.getString("type"); //No I18N
                String id = NODE_IDENTIFIER+(nextId++);
                data.put("$resourceID", resourceId);
                data.put("$nodeType", "monitor"); //No I18N
                data.put("$displayName", displayName); //No I18N
                data.put("$parentNodeID", NODE_IDENTIFIER+parentId); //No i18N
                data.put("$isAutoMapped", Boolean.TRUE); //No I18N
                    // The tooltip contains the raw display name, so it is passed through
                    // AMSecurityUtil.filterHTMLcontent before storage.
                    data.put("$message", AMSecurityUtil.filterHTMLcontent(getMessageForTooltip(displayName, typeDisplayName))); //No I18N
                monitorNode.put("id", id); //No I18N
                    monitorNode.put("name", getMonitorName(getNewDependencyImage(type, imagePath), displayName,id)); //No I18N
                monitorNode.put("data", data); //No I18N
                childArray.put(monitorNode);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return nextId;
    }

    /**
     * Builds the HTML for a monitor node: a delete icon that calls deleteNode with the node id,
     * the image, and the display name escaped with escapeHtml.
     */
    private String getMonitorName(String imagePath, String displayName,String nodeId){
        String monName = "<div class='iconBox monitorIcon'><span class='iconDelete'  onclick='deleteNode(\""+nodeId+"\")'></span><span id='nameIdentifier' class=''><img src='" + imagePath +
                         "'></span><i><a class='redirectToDetails'  href='' target='_blank'> "                  //No I18N
                         + escapeHtml(displayName) + "</a></i></div>";                      //No I18N
        return monName;
    }

    /**
     * Returns null for null. Otherwise the five HTML-special characters are replaced, e.g.
     * "A&B<1>" becomes "A&amp;B&lt;1&gt;".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break; //No I18N
                case '<': sb.append("&lt;"); break; //No I18N
                case '>': sb.append("&gt;"); break; //No I18N
                case '"': sb.append("&quot;"); break; //No I18N
                case '\'': sb.append("&#39;"); break; //No I18N
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    /**
     * Builds a group node with id node_<nextId> and stores it as the only entry of
     * groupNodeDetails' children. groupIndex is set to the length childArray had at that moment,
     * and childArray itself is not changed. The display name gets groupNo appended, owners is
     * fixed to "1" and location to "-1". frameChildGraph does not read the returned nextId+1.
     */
    private int addAGroupNode(JSONArray childArray, String nodeType,int nextId, String displayName,JSONArray levelChild,JSONObject groupNodeDetails,String parentId,int groupNo) {
        JSONObject addDIV = new JSONObject();
        JSONObject data = new JSONObject();
        String description = FormatUtil.getString("am.webclient.newmonitorgroup.description.textbox"); //No I18N
        String owners="1";
        String locationid="-1";
        addDIV = new JSONObject();
        data = new JSONObject();
        int index=childArray.length();
        String nodeId=NODE_IDENTIFIER+(nextId++);
        try {
            data.put("$nodeType", nodeType); //No I18N
            data.put("$groupType", nodeType); //No I18N
            data.put("$displayName", displayName+groupNo); //No I18N
            data.put("$parentNodeID", NODE_IDENTIFIER+parentId); //No I18N
            data.put("$description", description); //No I18N
            data.put("$owners", owners);                        //No I18N
            data.put("$locationid", locationid); //No i18N
            data.put("$message", AMSecurityUtil.filterHTMLcontent(getMessageForTooltip(displayName, nodeType))); //No I18N
            data.put("$isAutoMapped", Boolean.TRUE); //No i18N
            addDIV.put("name", getGroupName(displayName,nodeId,groupNo)); //No i18N
            addDIV.put("data", data); //No i18N
            addDIV.put("id", nodeId); //No I18N
            addDIV.put("children", levelChild); //No i18N
            groupNodeDetails.put("groupIndex", index); //No I18N
            groupNodeDetails.put("children", new JSONArray().put(addDIV)); //No i18N
            AMLog.logDiscoveryInfo("Group Details===>>>"+groupNodeDetails);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return nextId;
    }
    
    /**
     * Builds the HTML for a group node with add, delete and edit handlers keyed by nodeId,
     * labelled with subGroupName followed by groupNo. Example: "Database Servers" and 2 give
     * "Database Servers2".
     */
    private String getGroupName(String subGroupName,String nodeId,int groupNo){
        String divToAdd = "";
        return "<div class='iconBox'><span class='iconAddNode' onclick='addToBusinessService(\""+nodeId+"\")'></span><span class='iconDelete'  onclick='deleteNode(\""+nodeId+"\")'></span><span class='iconEdit' onclick='editGroupNode(\""+nodeId+"\")'></span><span id='nameIdentifier' class='groupMon'><img src='../images/icon_sg.png'>"+divToAdd+"</span><i><a class='redirectToDetails'  href='' target=\"_blank\"> " //No I18N 
                + subGroupName + groupNo+"</a></i></div>";                                              //No i18N
    }

    /**
     * Loads display name, resource group, subgroup, image path, type and type short name for each
     * id, keyed by resource id text. An empty set returns {} without running a query. Ids are
     * bound as longs, so a non-numeric id aborts before the query and {} is returned. Ids that
     * have no AM_ManagedObject row are missing from the result.
     */
    public JSONObject getResourceDetails(Set<String> children) {
        AMLog.logDiscoveryInfo("Inside getResourceDetails"+children.toString()); //No I18N
        JSONObject resources = new JSONObject();
        String query = "select RESOURCEID,AM_ManagedObject.DISPLAYNAME as DISPNAME,RESOURCEGROUP,SUBGROUP,IMAGEPATH,AM_ManagedObject.TYPE, " //No I18N
                       + "AM_ManagedResourceType.SHORTNAME as typeDisplayName from  AM_ManagedObject left join AM_ManagedResourceType on AM_ManagedResourceType.RESOURCETYPE=AM_ManagedObject.TYPE where AM_ManagedObject.RESOURCEID "+DBQueryUtil.getInPreparedStmt(children.size()); //No I18N
        if(children.size() == 0){
            return new JSONObject();
        }
        AMConnectionPool.getInstance();
        ResultSet rs = null;
        PreparedStatement ps=null;
        AMLog.logDiscoveryInfo("Inside getResourceDetails:query"+query);
        try {
            ps = AMConnectionPool.getPreparedStatement(query);
            Iterator<String> it = children.iterator();
            int i =1;
            while (it.hasNext()){
                ps.setLong(i++,Long.parseLong(it.next()));
            }
            rs = AMConnectionPool.executeQuery(ps);  //No I18N
            while (rs.next()) {
                JSONObject eachResource = new JSONObject();
                String resourceId = rs.getString("RESOURCEID"); //No i18N
                String displayName = rs.getString("DISPNAME"); //No i18N
                String resourceGroup = rs.getString("RESOURCEGROUP"); //No i18N
                String subType = rs.getString("SUBGROUP"); //No i18N
                String imagePath = rs.getString("IMAGEPATH"); //No i18N
                String typeDisplayName = rs.getString("typeDisplayName"); //No i18N
                eachResource.put("typeDisplayName", typeDisplayName); //No i18N
                eachResource.put("displayName", displayName); //No i18N
                eachResource.put("resourceGroup", resourceGroup); //No i18N
                eachResource.put("subType", subType); //No i18N
                eachResource.put("imagePath", imagePath); //No i18N
                eachResource.put("type", rs.getString("TYPE")); //No i18N

                resources.put(resourceId, eachResource);
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
            return resources;
        }
        catch (Exception e) {
            e.printStackTrace();
            return resources;
        }
        finally {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return resources;
    }

    /**
     * Same lookup for a JSONArray of ids. The ids go into the SQL text through getQueryString,
     * which turns ["5","9"] into '5','9' and an empty array into '0'.
     */
    public JSONObject getResourceDetails(JSONArray children) {
        AMLog.logDiscoveryInfo("Inside getResourceDetails"+children.toString()); //No I18N
        JSONObject resources = new JSONObject();
        String query = "select RESOURCEID,AM_ManagedObject.DISPLAYNAME as DISPNAME,RESOURCEGROUP,SUBGROUP,IMAGEPATH,AM_ManagedObject.TYPE, " //No I18N
                       + "AM_ManagedResourceType.SHORTNAME as typeDisplayName from  AM_ManagedObject left join AM_ManagedResourceType on AM_ManagedResourceType.RESOURCETYPE=AM_ManagedObject.TYPE where AM_ManagedObject.RESOURCEID in (" //No I18N
                + getQueryString(children) + ")"; //No i18N
        AMConnectionPool.getInstance();
        ResultSet rs = null;
        AMLog.logDiscoveryInfo("Inside getResourceDetails:query"+query);
        try {
            rs = AMConnectionPool.executeQueryStmt(query);  //No I18N
            while (rs.next()) {
                JSONObject eachResource = new JSONObject();
                String resourceId = rs.getString("RESOURCEID"); //No i18N
                String displayName = rs.getString("DISPNAME"); //No i18N
                String resourceGroup = rs.getString("RESOURCEGROUP"); //No i18N
                String subType = rs.getString("SUBGROUP"); //No i18N
                String imagePath = rs.getString("IMAGEPATH"); //No i18N
                String typeDisplayName = rs.getString("typeDisplayName"); //No i18N
                eachResource.put("typeDisplayName", typeDisplayName); //No i18N
                eachResource.put("displayName", displayName); //No i18N
                eachResource.put("resourceGroup", resourceGroup); //No i18N
                eachResource.put("subType", subType); //No i18N
                eachResource.put("imagePath", imagePath); //No i18N
                eachResource.put("type", rs.getString("TYPE")); //No i18N

                resources.put(resourceId, eachResource);
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
            return resources;
        }
        catch (Exception e) {
            e.printStackTrace();
            return resources;
        }
        finally {
            AMConnectionPool.closeResultSet(rs);
        }
        return resources;
    }
    /**
     * Strips the brackets from the set's toString, so {5, 9} gives "5, 9" for an IN list. An empty
     * set gives "".
     */
    public String getQueryString(Set list) {
        String queryString = list.toString();
        Pattern pattern = Pattern.compile("\\[(.+)\\]"); //No I18N
        Matcher matcher = pattern.matcher(queryString);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * Same for a list, except the captured text may contain no whitespace: [5] gives "5", and an
     * empty list gives "".
     */
    public String getQueryString(ArrayList list) {
        String queryString = list.toString();
        Pattern pattern = Pattern.compile("\\[(\\S+)\\]"); //No I18N
        Matcher matcher = pattern.matcher(queryString);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }
    
    /**
     * Turns a JSONArray into a quoted IN list: ["5","9"] prints without spaces and becomes
     * '5','9'. An empty array, or one whose text contains whitespace, gives '0'.
     */
    public String getQueryString(JSONArray list) {
        String queryString = list.toString();
        Pattern pattern = Pattern.compile("\\[(\\S+)\\]"); //No i18N
        Matcher matcher = pattern.matcher(queryString);
        if(matcher.find()){
            return matcher.group(1).replaceAll("\"", "'"); //No I18N
        }
        return "'0'"; //No i18N
    }
    
    /**
     * Same as above but with the quotes removed, giving 5,9 for numeric columns. When nothing
     * matches, the fallback is still the quoted '0'.
     */
    public String getQueryStringForNumberFormat(JSONArray list) {
        String queryString = list.toString();
        Pattern pattern = Pattern.compile("\\[(\\S+)\\]"); //No i18N
        Matcher matcher = pattern.matcher(queryString);
        if (matcher.find()) {
            return matcher.group(1).replaceAll("\"", ""); //No I18N
        }
        return "'0'"; //No i18N
    }
    

    //Get resource Id's for preconfigured and configured monitors
    public Properties getApplicationResourceID(int systemID, String port,JSONArray node) {
        // Pre-configured services are looked up first, and configured monitors are searched only
        // when nothing was found. node therefore receives entries from at most one of the two
        // lookups.
        AMLog.logDiscoveryInfo("Inside getApplicationResourceID"); //No I18N
        Properties props = getApplicationResourceIDForPreConf(systemID, port,node);
        if (props.isEmpty()) {
            props = getConfApplicationResourceID(systemID, port,node);
        }
        return props;
    }
    
    public Properties getApplicationResourceID(String ipAddress, String port,JSONArray node) {
        // Same order for a host given by IP address. Nodes appended on this path carry no id.
        AMLog.logDiscoveryInfo("Inside getApplicationResourceID"); //No I18N
        Properties props = getApplicationResourceIDForPreConf(ipAddress, port,node);
        if (props.isEmpty()) {
            props = getConfApplicationResourceID(ipAddress, port,node);
        }
        return props;
    }
    //Get resource Id's for Already added monitors
    private Properties getApplicationResourceIDForPreConf(int systemID,String port,JSONArray node){
        // Reads only the first InetService row whose target address is the host's IP and whose
        // PORTNO equals port. port must be numeric, because Integer.parseInt runs while the query
        // is built, before the try, and its exception reaches the caller.
        Properties applicationProperties = new Properties();
        String displayname = "";
        String imagePath = "";
        String group = "";
        JSONObject tempNode = new JSONObject();
        String query = "select InetService.NAME as resourceName,TARGETADDRESS,RESOURCEID,TYPE,AM_ManagedObject.DISPLAYNAME as displayname," +
            "IMAGEPATH,RESOURCEGROUP from InetService left join TopoObject on InetService.INTERFACENAME=TopoObject.NAME left join AM_ManagedObject on " +
            "InetService.NAME=AM_ManagedObject.RESOURCENAME left join AM_ManagedResourceType on AM_ManagedObject.TYPE=AM_ManagedResourceType.RESOURCETYPE " +
            "where TARGETADDRESS=(select IPADDRESS from TopoObject left join AM_Managedobject on TopoObject.NAME=AM_Managedobject.RESOURCENAME where RESOURCEID='"+systemID+"')" +
            "and PORTNO="+Integer.parseInt(port);  //No i18N
        AMLog.logDiscoveryInfo("Inside getApplicationResourceIDForPreConf ===>>>>>"+query);
        AMConnectionPool.getInstance();
        ResultSet rs = null;
        try {
            rs = AMConnectionPool.executeQueryStmt(query);
            if(rs.next()){
                displayname = rs.getString("displayname"); //No I18N
                imagePath = rs.getString("imagepath"); //No I18N
                group = rs.getString("resourcegroup"); //No I18N
                applicationProperties.setProperty("resourceName",rs.getString("resourceName"));
                applicationProperties.setProperty("ipaddress",rs.getString("TARGETADDRESS"));
                applicationProperties.setProperty("resourceid",rs.getString("resourceid"));
                applicationProperties.setProperty("type",rs.getString("type"));
                applicationProperties.setProperty("displayname",displayname);
                applicationProperties.setProperty("imagepath",imagePath);
                applicationProperties.setProperty("resourcegroup",group);
                tempNode.put("id", systemID+"_"+port); //No I18N
                tempNode.put("name", displayname); //No I18N
                tempNode.put("image", ".." + imagePath); //No I18N
                tempNode.put("groupname", group); //No i18N
                tempNode.put("currentX", 300); //No i18N
                tempNode.put("currentY", 300); //No i18N
                node.put(tempNode);     
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
            return applicationProperties;
        }
        catch (JSONException e) {
            e.printStackTrace();
            return applicationProperties;
        }
        finally {
            AMConnectionPool.closeResultSet(rs);
        }
        return applicationProperties;
    }

    private Properties getApplicationResourceIDForPreConf(String ipAddress, String port, JSONArray node) {
        // Same lookup with the target address bound directly. Here a non-numeric port fails inside
        // the try, and an empty Properties is returned.
        Properties applicationProperties = new Properties();
        String displayname = "";
        String imagePath = "";
        String group = "";
        JSONObject tempNode = new JSONObject();
        String query = "select InetService.NAME as resourceName,TARGETADDRESS,RESOURCEID,TYPE,AM_ManagedObject.DISPLAYNAME as displayname," +
                "IMAGEPATH,RESOURCEGROUP from InetService left join TopoObject on InetService.INTERFACENAME=TopoObject.NAME left join AM_ManagedObject on " +
                "InetService.NAME=AM_ManagedObject.RESOURCENAME left join AM_ManagedResourceType on AM_ManagedObject.TYPE=AM_ManagedResourceType.RESOURCETYPE " +
                "where TARGETADDRESS=? and PORTNO=?";  //No i18N 
        PreparedStatement ps = null;
        AMLog.logDiscoveryInfo("Inside getApplicationResourceIDForPreConf ===>>>>>"+query);
        AMConnectionPool.getInstance();
        ResultSet rs = null;
        try {
            ps = AMConnectionPool.getPreparedStatement(query);
            ps.setString(1, ipAddress);
            ps.setInt(2, Integer.parseInt(port));
            rs = AMConnectionPool.executeQuery(ps);
            if(rs.next()){
                displayname = rs.getString("displayname"); //No I18N
                imagePath = rs.getString("imagepath"); //No I18N
                group = rs.getString("resourcegroup");  //No I18N
                applicationProperties.setProperty("resourceName",rs.getString("resourceName")); //No I18N
                applicationProperties.setProperty("ipaddress",rs.getString("TARGETADDRESS")); //No I18N
                applicationProperties.setProperty("resourceid",rs.getString("resourceid")); //No I18N
                applicationProperties.setProperty("type",rs.getString("type")); //No I18N
                applicationProperties.setProperty("displayname",displayname); //No I18N
                applicationProperties.setProperty("imagepath",imagePath); //No I18N
                applicationProperties.setProperty("resourcegroup",group); //No I18N
                tempNode.put("name", displayname); //No I18N
                tempNode.put("image", ".." + imagePath); //No I18N
                tempNode.put("groupname", group); //No I18N
                tempNode.put("currentX", 300); //No I18N
                tempNode.put("currentY", 300); //No I18N
                node.put(tempNode);     
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return applicationProperties;
        }
        finally {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return applicationProperties;
    }


    //getBaseid
    public int getBaseTypeID(String monType) {
        // Returns the RESOURCETYPEID of the given resource type name, or -1 when the type is
        // unknown or the query fails.
        int baseID = -1;
        ResultSet rs = null;
        AMConnectionPool.getInstance();
        PreparedStatement ps = null;
        try {
            String qry1 = "select RESOURCETYPEID from AM_ManagedResourceType where RESOURCETYPE=?"; //No I18N
            ps = AMConnectionPool.getPreparedStatement(qry1);
            ps.setString(1, monType);
            rs = AMConnectionPool.executeQuery(ps);
            if (rs.next()) {
                baseID = rs.getInt(1);
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
            return baseID;
        }
        finally {
                AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return baseID;
    }
    
    //Get new image
    public String getNewDependencyImage(String type, String imagepath) {
        // Types whose name contains the literal checked here keep their image path. All others get
        // the dependency-map variant built from the path up to its first dot: "/images/icon_x.gif"
        // becomes "../images/dependency/images/icon_x.png".
        if (!type.contains("OpManager")) {
            imagepath = "../images/dependency" + imagepath.split("\\.")[0] + ".png";      //No i18N
        }
        return imagepath;
    }
    //Get tooltip message
    public String getMessageForTooltip(String dispName,String typedisplayname){
        // Builds tooltip HTML with localized name and type labels. The type display name also goes
        // through FormatUtil; the display name is inserted as given, and callers filter the result
        // with AMSecurityUtil.filterHTMLcontent.
        return "<p> <label>"+FormatUtil.getString("am.webclient.common.name.text")+" : </label><b>"+dispName+"</b></p><p><label>"+FormatUtil.getString("am.webclient.common.type.text")+" :  </label><b>"+FormatUtil.getString(typedisplayname)+"</b></p>"; //No I18N
    }
    public String getNameOnlyMessageForTooltip(String dispName){
        // Only the localized key text, in bold. getDivToAdd uses it for the placeholder node's
        // tooltip.
        return "<p><b>"+FormatUtil.getString(dispName)+"</b></p>"; //No I18N
    }
    
    //Get the list of available owners
    public JSONObject getOwnersList(){
        // Maps user names to user ids for users that have a group entry. The hidden users named by
        // OEMUtil are left out, and on any server other than the admin server
        // systemadmin_enterprise is left out too. Returns {"ownerList": {...}}, or {} when the
        // query fails.
        JSONObject owners = new JSONObject();
        JSONObject ownerList = new JSONObject();
        List alist = new ArrayList();
        String query;
        if(!EnterpriseUtil.isAdminServer()){
            query = "select AM_UserPasswordTable.USERNAME,USERID from AM_UserPasswordTable,AM_UserGroupTable where AM_UserPasswordTable.USERNAME = " +
                    "AM_UserGroupTable.USERNAME and AM_UserPasswordTable.USERNAME not in ('systemadmin_enterprise','"+OEMUtil.getOEMString("am.hiddenuser.username")+"','"+OEMUtil.getOEMString("am.hiddenuser1.username")+"') group by AM_UserPasswordTable.USERNAME,USERID"; //No I18N
        }
        else{
            query = "select AM_UserPasswordTable.USERNAME,USERID from AM_UserPasswordTable,AM_UserGroupTable where AM_UserPasswordTable.USERNAME = " +
                            "AM_UserGroupTable.USERNAME and AM_UserPasswordTable.USERNAME not in ('"+OEMUtil.getOEMString("am.hiddenuser.username")+"','"+OEMUtil.getOEMString("am.hiddenuser1.username")+"') group by AM_UserPasswordTable.USERNAME,USERID"; //No I18N
        }
        ResultSet rs = null;
        try {
            rs = AMConnectionPool.executeQueryStmt(query);
            while(rs.next()){
                String name = rs.getString("USERNAME"); //No i18N
                long uid  = rs.getLong("USERID"); //No I18N
                // JSONObject.put replaces existing values, so a name listed more than once keeps
                // the last user id read.
                owners.put(name, uid);
            }
            ownerList.put("ownerList", owners); //No I18N
        }
        catch (Exception ex) {
                ex.printStackTrace();
                return ownerList;
        }
        finally {
            AMConnectionPool.closeStatement(rs);
        }
        return ownerList;
    }
    
    /**
     * Returns the argument Name that equals "hostname" or "host" ignoring case, in its configured
     * spelling. Returns null when there is no such argument.
     */
    public String getHostNameForConfType(String resourceType){
        ArrayList<Properties> resourceTypeProps = ConfMonitorConfiguration.getInstance().getNewMonitorArguments(resourceType);
        if (resourceTypeProps != null) {
            for (Properties props : resourceTypeProps) {
                String name = props.getProperty("Name"); //No I18N
                if("hostname".equalsIgnoreCase(name) || "host".equalsIgnoreCase(name)){ //No I18N
                    return name;
                }
            }
        }
        return null;
    }
    
    /**
     * Like getPortColumnPropsForConfType, but returns the Name unescaped.
     */
    public String getPortNameForConfType(String resourceType){
        ArrayList<Properties> resourceTypeProps = ConfMonitorConfiguration.getInstance().getNewMonitorArguments(resourceType);
        if (resourceTypeProps != null) {
            for (Properties props : resourceTypeProps) {
                String name = props.getProperty("Name"); //No I18N
                if ("port".equals(name.toLowerCase())) {
                    return name;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the text between the localized "PID/Program name" header and the last later
     * occurrence of the localized "Active" heading, because [\s\S]+ is greedy. Returns the whole
     * input when either marker is missing.
     */
    public String filterNetstatForCLI(String netstat){
        String filter = FormatUtil.getString("PID/Program name")+"([\\s\\S]+)"+FormatUtil.getString("Active"); //No i18N
        Pattern p = Pattern.compile(filter);
        Matcher m = p.matcher(netstat);
        if( m.find()){
            return m.group(1);
        }
        return netstat;
    }
    
    /**
     * Maps a protocol name to a listener class name for reflective loading. Names are
     * case-sensitive, and anything else, including null, yields "NoClass".
     */
    public String getClassNameForProtocol(String protocol){
        String className = "NoClass"; //No I18N
        if ("WMI".equals(protocol)) {
            className = "com.adventnet.appmanager.server.discovery.ADM.WMIProtocolListener";  //No I18N
        }
        else if ("CLI".equals(protocol)) {
            className = "com.adventnet.appmanager.server.discovery.ADM.CLIProtocolListener";  //No I18N
        }
        else if ("SNMP".equals(protocol)) {
            className = "com.adventnet.appmanager.server.discovery.ADM.SNMPProtocolListener";     //No I18N
        }
        return className; 
    }
    
    /**
     * WMI gives 2 and CLI gives 1. SNMP and every other value get DEFAULT_PATTERN, which is 1, so
     * this method never returns 3.
     */
    public int getPatternNoForProtocol(String protocol){
        int patternNo= DEFAULT_PATTERN;
        if ("WMI".equals(protocol)) {
            return 2;
        }
        else if ("CLI".equals(protocol)) {
            return 1;
        }
        return patternNo;
    }
    
    /**
     * Maps a resource type name to a preset "TYPE:port" string using lower-cased substring checks
     * in a fixed order; the first hit wins. One preset has no port part, and a name that matches
     * nothing is returned unchanged. Because the checks are substring tests, a name containing two
     * keys gets the earlier one.
     */
    public String getResourceTypeForPreConf(String resourceType){
        resourceType = (resourceType.toLowerCase().indexOf("mysql") != -1) ? "MYSQLDB:3306" : (resourceType.toLowerCase().indexOf("mssql") != -1) ? "MSSQLDB:1433" : (resourceType.toLowerCase().indexOf("db2") != -1) ? "DB2:50000" :
        (resourceType.toLowerCase().indexOf("weblogic") != -1 ? "WEBLOGIC:7001" : (resourceType.toLowerCase().indexOf("sybase") != -1) ? "SYBASEDB:5000" : (resourceType.toLowerCase().indexOf(".net") != -1) ? ".Net:9080" : (resourceType.toLowerCase().indexOf("jdk") != -1) ? "JDK1.5:1099" :
        (resourceType.toLowerCase().indexOf("snmp") != -1) ? "SNMP:161" : (resourceType.toLowerCase().indexOf("freebsd") != -1) ? "FreeBSD" : (resourceType.toLowerCase().indexOf("apache") != -1) ? "APACHE:80" : resourceType);
        return resourceType;
    }
    
    /**
     * Returns an open ResultSet of all connection rows whose source host is resourceId. The caller
     * owns it and must close it.
     */
    private ResultSet getADMInfo(long resourceId) throws SQLException,Exception{
        String selectQueryForADMInfo = "select * from ADMDISCOVERYINFO where SOURCEHOSTID ="+resourceId;
        return AMConnectionPool.executeQueryStmt(selectQueryForADMInfo);
    }
    
    /**
     * A port passes when props has no PORTSTOADD entry at all; otherwise only ports listed in that
     * JSONArray pass. The entry must be stored as a JSONArray object, not a string. Anything else
     * fails the cast, which is caught, and the port is rejected.
     */
    public boolean filterPorts(Properties props, String port) {
        try {
            if (!props.containsKey("PORTSTOADD")) {
                return Boolean.TRUE;
            }
            JSONArray portsToBeAdded = (JSONArray) props.get("PORTSTOADD");
            for (int i = 0; i < portsToBeAdded.length(); i++) {
                String val = portsToBeAdded.getString(i);
                if (port.equals(val)) {
                    return Boolean.TRUE;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    /**
     * Parses process-list lines into {commandName: details}, using the regex for pattern 1, 2 or
     * 3. Its groups are stored as PPID, PID and COMMANDPATH; pattern 3 has no PPID. Lines that do
     * not match are skipped, and a non-String element ends parsing with whatever was collected so
     * far.
     */
    public JSONObject getPScmdAsJsonObject(Vector pscommand, int patternNumber) {
        String pattern = "";
        switch (patternNumber) {
            case 1: //No I18N
                pattern = PROCESS_CLI_PATTERN;
                break;
            case 2:
                pattern = PROCESS_WMI_PATTERN; //No I18N
                break;
            case 3:
                pattern = PROCESS_SNMP_PATTERN; //No I18N
                break;
        }

        JSONObject eachProcess = new JSONObject();
        JSONObject allProcess = new JSONObject();

        try {
            // The pattern is compiled once for all lines. For an unknown pattern number, the empty
            // pattern matches at the start of every line, but no case below stores anything, so {}
            // is returned.
            Pattern p = Pattern.compile(pattern);
            for (int i = 0; i < pscommand.size(); i++) {
                eachProcess = new JSONObject();
                String line = (String) pscommand.get(i);
                Matcher m1 = p.matcher(line);
                if (m1.find()) {
                    switch (patternNumber) {
                        case 1:
                            eachProcess.put("PPID", m1.group(1).toString());
                            eachProcess.put("PID", m1.group(2).toString());
                            eachProcess.put("COMMANDPATH", m1.group(4).toString());
                            // accumulate stores the first process as an object and turns the value
                            // into an array on the second, so two "app" lines give {"app": [{...},
                            // {...}]}. doForProcessRuleGroup handles both value shapes.
                            allProcess.accumulate(m1.group(3).toString(), eachProcess);
                            break;
                        case 2:
                            eachProcess.put("PPID", m1.group(4).toString());
                            eachProcess.put("PID", m1.group(3).toString());
                            eachProcess.put("COMMANDPATH", m1.group(2).toString());
                            allProcess.accumulate(m1.group(1).toString(), eachProcess);
                            break;
                        case 3:
                            eachProcess.put("PID", m1.group(1).toString()); //PID
                            eachProcess.put("COMMANDPATH", m1.group(3).toString());  //process path
                            allProcess.accumulate(m1.group(2).toString(), eachProcess); //command name
                            break;
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return allProcess;
    }
    /**
     * Types processes by trying each RESOURCE_TYPE of ADDM_RULES, in file order, against a working
     * copy of allProcess. Processes matched by one type are removed from the copy, so earlier
     * types take precedence. The copy is shallow: the per-process objects are shared, so
     * COMMANDNAME and typeFound keys written during matching also appear in allProcess. Returns
     * {ProcessTypes: {pid: {type, parentProcessId, ExtraProcessDetails}}, ParentChildProcessesMap:
     * {ppid: [pid...]}}.
     */
    public JSONObject findAllProcessTypes(JSONObject allProcess){
        JSONObject processTypes = new JSONObject();
        JSONObject parentChildProcessesMap = new JSONObject();
        JSONObject returnJsonObject = new JSONObject();
        JSONArray resourceTypeArray  = new JSONArray();
        String typeName = "";
        try{
            // getNames returns null for an empty object, which this copy constructor cannot take,
            // so an empty input gets a fresh object instead.
            JSONObject allProcessCopy = allProcess.length() == 0 ? new JSONObject() : new JSONObject(allProcess, JSONObject.getNames(allProcess));
            resourceTypeArray = ADDM_RULES.getJSONObject("RULESET").getJSONArray("RESOURCE_TYPE");
            for(int i=0;i<resourceTypeArray.length();i++){
                try {
                    JSONObject eachType = resourceTypeArray.getJSONObject(i);
                    typeName = eachType.getString("NAME");
                    // A RULEGROUP is either a single object or an array of objects, and
                    // checkRuleGroup handles both.
                    Object ruleGroup = eachType.get("RULEGROUP");
                    //processTypes and parentChildProcessesMap are shared by every rule group and updated by reference

                   allProcessCopy.put("ProcessTypes", processTypes);
                    allProcessCopy.put("ParentChildProcessesMap", parentChildProcessesMap);
                    checkRuleGroup(ruleGroup,allProcessCopy,typeName);
                    
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            returnJsonObject.put("ProcessTypes", processTypes);
            returnJsonObject.put("ParentChildProcessesMap", parentChildProcessesMap);
           
        } catch(Exception e){
            e.printStackTrace();
        }
       return returnJsonObject; 
    }
    
    private void checkRuleGroup(Object ruleGroup,JSONObject allProcess,String typeName){
        
        try {
            if(ruleGroup instanceof JSONObject){
                JSONObject ruleGroupjson = (JSONObject)ruleGroup;
                ruleGroupjson.put("typeName", typeName);
                String ruleCategoryToCheck = ruleGroupjson.getString("RULECATEGORY_TO_CHECK");
                if (ruleCategoryToCheck.equalsIgnoreCase("ALL")
                                || ruleCategoryToCheck
                                                .equalsIgnoreCase("PROCESS")) {
                    doForProcessRuleGroup(ruleGroupjson,allProcess); 
                }             
            } else if(ruleGroup instanceof JSONArray){
                JSONArray ruleGroupArray = (JSONArray)ruleGroup;
                JSONObject ruleCategoryProcess = null;
                JSONObject ruleCategoryExtra = null;
                for (int j = 0; j < ruleGroupArray.length(); j++) {
                    JSONObject eachrulegroup = ruleGroupArray.getJSONObject(j);
                    eachrulegroup.put("typeName", typeName);
                    String ruleCategoryToCheck = eachrulegroup.getString("RULECATEGORY_TO_CHECK");
                    if (ruleCategoryToCheck.equalsIgnoreCase("ALL")
                            || ruleCategoryToCheck
                            .equalsIgnoreCase("PROCESS")) {
                        ruleCategoryProcess = eachrulegroup;
                    } else if (ruleCategoryToCheck
                            .equalsIgnoreCase("EXTRADETAILS")) {
                        ruleCategoryExtra = eachrulegroup;
                    }
                }
                // A group list without an EXTRADETAILS entry is applied without extra rules.
                if(ruleCategoryExtra != null){
                    ruleCategoryProcess.put("ExtraRules",ruleCategoryExtra);
                }
                doForProcessRuleGroup(ruleCategoryProcess,allProcess);
             }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return ;
    }
    /**
     * Runs one rule group against every process still in allProcess, skipping the two bookkeeping
     * keys. A single process that matches is typed and removed. For a command name with several
     * processes, entries already typed are counted. A name-only match types that entry and every
     * later one without further checks, while a path match marks just that entry.
     */
    private void doForProcessRuleGroup(JSONObject rulegroup, JSONObject allProcess){
        try {
            JSONObject processTypes = allProcess.getJSONObject("ProcessTypes");
            JSONObject parentChildProcessesMap = allProcess.getJSONObject("ParentChildProcessesMap");
            Object rules = rulegroup.get("RULE");
            String typeName = rulegroup.getString("typeName");
            Iterator<String> keys = allProcess.keys();
            while(keys.hasNext()){
                String processName = keys.next();
                if (!processName.equalsIgnoreCase("ProcessTypes")
                                && !processName
                                                .equalsIgnoreCase("ParentChildProcessesMap")) {
                    Object value = allProcess.get(processName);
                    if(value instanceof JSONObject){
                        JSONObject eachProcessValue = (JSONObject)value;
                        eachProcessValue.put("COMMANDNAME",processName);
                        // COMMANDNAME is written into the shared process object, so
                        // checkExtraRules can read the name later.
                        JSONObject resultOfRulesCheck =  checkRules(rules,eachProcessValue,processName,typeName);
                        if(resultOfRulesCheck.getBoolean("IsThisType")){
                            //if the type is found 
                            toDoAfterProcessTypeFound(eachProcessValue, typeName,
                                            processTypes,
                                            parentChildProcessesMap,
                                            rulegroup);
                            // Removing through the key iterator drops the process from the working
                            // copy, so later rule groups and types do not see it.
                            keys.remove();//remove the processs since a type is found
                        }
                    }else if(value instanceof JSONArray){
                        JSONArray valueArray = (JSONArray)value;
                        boolean sameTypeProcesses = false;
                        int typeFoundcount = 0;
                        for(int v=0;v<valueArray.length();v++){
                            JSONObject eachProcessValue = valueArray.getJSONObject(v);
                            eachProcessValue.put("COMMANDNAME",processName);
                            if(eachProcessValue.has("typeFound")){
                                typeFoundcount++;
                            }else if(sameTypeProcesses){  // this is set to true when a process cmd path can have multiple types
                                toDoAfterProcessTypeFound(eachProcessValue, typeName, processTypes, parentChildProcessesMap, rulegroup);
                            }else if(! processTypes.has(eachProcessValue.getString("PID"))){ // if the process is already found as a type avoid repetition checking of process name and path
                                JSONObject resultOfRulesCheck =  checkRules(rules,eachProcessValue,processName,typeName);
                                if(resultOfRulesCheck.getBoolean("IsThisType")){
                                    toDoAfterProcessTypeFound(eachProcessValue, typeName,
                                                    processTypes,
                                                    parentChildProcessesMap,
                                                    rulegroup);
                                    if(resultOfRulesCheck.getBoolean("CheckCommandPath")){
                                        eachProcessValue.put("typeFound", true);//this is to avoid revisiting same process again
                                        typeFoundcount++;
                                    }else{
                                        // After a name-only match, the remaining entries with this
                                        // command name take the same type without being checked.
                                        sameTypeProcesses = true;
                                    }
                                }
                            }
                        }
                        // The name is removed once every entry is typed or a name-only match
                        // occurred. Otherwise the untyped entries stay available to later types.
                        if(sameTypeProcesses || valueArray.length() == typeFoundcount){
                            keys.remove();
                        }
                    }
                }
                
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } 
    }
    
    /**
     * Returns {IsThisType}, plus CheckCommandPath when a rule matched. Only rules whose CATEGORY
     * is exactly "PROCESS" count. In an array the first matching rule wins; with no process rule
     * or no match, IsThisType is false.
     */
    public JSONObject checkRules(Object rules,JSONObject processValues,String processName,String typeName){
        JSONObject valueToReturn = new JSONObject();
        boolean isThisType = false;
        try {
            valueToReturn.put("IsThisType",false);
            if (rules instanceof JSONArray) {
                JSONArray rulesArray = (JSONArray) rules;
                for (int i = 0; i < rulesArray.length(); i++) {
                    JSONObject eachRule = rulesArray.getJSONObject(i);
                    String category = eachRule.getString("CATEGORY");
                    if(category.equals("PROCESS")){
                        valueToReturn = doForProcessCategory(eachRule, processValues,typeName,processName);
                        isThisType = valueToReturn.getBoolean("IsThisType");
                        if(isThisType){
                            return valueToReturn;
                        }
                    }
                }
            }else if(rules instanceof JSONObject){
                JSONObject eachRule = (JSONObject)rules;
                String category = eachRule.getString("CATEGORY");
                if(category.equals("PROCESS")){
                    valueToReturn = doForProcessCategory(eachRule, processValues,typeName,processName);
                    return valueToReturn;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } 

        return valueToReturn;
    }
    
    /**
     * A rule needs COMMANDNAME, CONDITION and IGNORECASE; if one is missing, the exception is
     * caught and IsThisType stays false. COMMANDPATH is optional, and the same condition applies
     * to both name and path. Example: rule name "app", condition contains, ignore case, no path:
     * process "MyApp" matches with CheckCommandPath false. With path "/opt/", the command path
     * must also contain "/opt/".
     */
    public JSONObject doForProcessCategory(JSONObject eachRule,JSONObject processValues,String typeName,String processName){
        JSONObject valueToReturn = new JSONObject();
        
        try {
            boolean isThisType = false;
            valueToReturn.put("IsThisType",false);
            String cmdName = eachRule.getString("COMMANDNAME"); //CommandName
            String cmdPath = eachRule.optString("COMMANDPATH"); //pscommand path
            String condition = eachRule.getString("CONDITION");// contains/equals
            boolean ignoreCaseForRule  = eachRule.getBoolean("IGNORECASE");
            String processPath = processValues.getString("COMMANDPATH"); //ps command path
            // the command path is checked only when the rule gives one, otherwise the name alone decides the type
            if(checkConditionInRules(processName, cmdName, condition, ignoreCaseForRule)){ 
                if(! cmdPath.equals("")){
                    if(checkConditionInRules(processPath, cmdPath, condition, ignoreCaseForRule)){
                        isThisType = true;
                        valueToReturn.put("CheckCommandPath", true);
                    }
                }else{
                   isThisType = true; 
                   valueToReturn.put("CheckCommandPath", false); //path not checked, so other processes with the same name may match too
                }
            }
            if (isThisType) {
                valueToReturn.put("IsThisType",true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } 
        return valueToReturn;
    }
    
    /**
     * The type is recorded first, because checkExtraRules reads this PID's entry from
     * processTypes. Each EXTRADETAILS_RULE whose CATEGORY is PROCESS is then applied; case is
     * ignored here, unlike in checkRules.
     */
    private void toDoAfterProcessTypeFound(JSONObject eachProcessValue,String typeName,JSONObject processTypes,JSONObject parentChildProcessesMap,JSONObject rulegroup){
        addToProcessTypes(eachProcessValue,typeName,processTypes,parentChildProcessesMap);
        // now open the extra rules to get the version
        try {
            if(rulegroup.has("ExtraRules")){
                    // checkRuleGroup stored ExtraRules as a JSONObject, so this cast holds for
                    // rule groups that came through it.
                    JSONObject extraRules = (JSONObject)rulegroup.get("ExtraRules");
                    Object rules = extraRules.get("EXTRADETAILS_RULE");
                    if(rules instanceof JSONObject){
                        JSONObject eachRule = (JSONObject)rules;
                        if(eachRule.getString("CATEGORY").equalsIgnoreCase("PROCESS")){
                            checkExtraRules((JSONObject)rules, eachProcessValue,processTypes);
                        }
                        }else if(rules instanceof JSONArray){
                        JSONArray rulesArray = (JSONArray) rules;
                        for (int i = 0; i < rulesArray.length(); i++) {
                            JSONObject eachRule = rulesArray.getJSONObject(i);
                            if(eachRule.getString("CATEGORY").equalsIgnoreCase("PROCESS")){
                                checkExtraRules(eachRule,eachProcessValue,processTypes);
                            }
                        }
                    }
                }
           }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores {type, parentProcessId} under the PID, replacing any earlier entry for it along with
     * its ExtraProcessDetails, and lists the PID under its PPID. Example: PID 42 with PPID 1 and
     * type X gives {"42": {"type": "X", "parentProcessId": "1"}} and {"1": ["42"]}. Processes
     * without a PPID, such as those from pattern-3 rows, get no parent link.
     */
    private void addToProcessTypes(JSONObject processValues,String typeName,JSONObject processTypes,JSONObject parentChildProcessesMap){
        try {
            String pid = processValues.getString("PID");
            String ppid = "";
            JSONObject eachProcess = new JSONObject();
            eachProcess.put("type",typeName);
            if (processValues.has("PPID")) {
                ppid = processValues.getString("PPID");
                eachProcess.put("parentProcessId", ppid);
                if(parentChildProcessesMap.has(ppid)){
                    parentChildProcessesMap.getJSONArray(ppid).put(pid);
                }else{
                    parentChildProcessesMap.put(ppid, new JSONArray().put(pid));
                }
            }
            processTypes.put(pid,eachProcess);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        
    }
    
    /**
     * Applies one extra-detail rule to a typed process and stores the result under the rule's
     * TOFIND in its ExtraProcessDetails. CONDITION defaults to CONTAINS and IGNORECASE to true.
     * With PATTERNMATCH, COMMANDPATH is a case-sensitive regex over the process path and TORETURN
     * is the group number to store. Otherwise an empty COMMANDNAME or COMMANDPATH matches
     * anything, and TORETURN is stored literally.
     */
    private void checkExtraRules(JSONObject eachRule, JSONObject eachProcessValue, JSONObject processTypes) {
        try {
                boolean isRulePassed = false;
                String cmdName = eachRule.optString("COMMANDNAME"); //CommandName
                String cmdPath = eachRule.optString("COMMANDPATH"); //pscommand path
                String psName = eachProcessValue.getString("COMMANDNAME");
                String psPath = eachProcessValue.getString("COMMANDPATH");
                String condition = eachRule.optString("CONDITION", "CONTAINS");// contains/equals
                boolean ignoreCaseForRule= eachRule.optBoolean("IGNORECASE", true);
                String valueToReturn = "";
            if (patternMatchCondition.equalsIgnoreCase(condition)) {
                if (!cmdPath.equals("")) {
                    // Example: regex app-(\d+\.\d+), TORETURN "1" and TOFIND "Version" on the path
                    // "/opt/app-2.4/bin" store {"Version": "2.4"}.
                    Matcher m = Pattern.compile(cmdPath).matcher(psPath);
                    if (m.find()) {
                        isRulePassed = true;
                        String toReturn = eachRule.optString("TORETURN");
                        int groupNo = Integer.parseInt(toReturn);
                        valueToReturn = m.group(groupNo);
                    }
                }
            }else if(cmdName.equals("")|| (checkConditionInRules(psName, cmdName, condition, ignoreCaseForRule))){
                if(cmdPath.equals("") || (checkConditionInRules(psPath, cmdPath, condition, ignoreCaseForRule)) ){
                    isRulePassed = true;
                }
            }
            if (isRulePassed) {
                String pid = eachProcessValue.getString("PID");
                String toFind = eachRule.getString("TOFIND"); //Version
                // An empty captured group falls back to the TORETURN text itself, such as "1".
                valueToReturn = valueToReturn.equals("") ? eachRule.getString("TORETURN") : valueToReturn; //VersionReturned
                JSONObject extraProcessDetails = processTypes.getJSONObject(pid).optJSONObject("ExtraProcessDetails");
                // Details from earlier extra rules are kept, so several rules can add different
                // keys to one process.
                if (extraProcessDetails == null) {
                    extraProcessDetails = new JSONObject();
                }
                extraProcessDetails.put(toFind, valueToReturn);
                processTypes.getJSONObject(pid).put("ExtraProcessDetails", extraProcessDetails);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Compares process text with rule text under the named condition: contains, equals,
     * notcontains, or PATTERNMATCH as a regex searched with find(). With ignoreCaseForRule, both
     * sides are lower-cased first. An unknown condition, or a failure such as a regex that does
     * not compile, gives false. An empty rule text is contained in any text.
     */
    private boolean checkConditionInRules(String processName,String nameFromRule,String conditionToCheck, boolean ignoreCaseForRule){
        boolean isConditionPassed = false;
        try {
            if(ignoreCaseForRule){
                processName = processName.toLowerCase();
                nameFromRule = nameFromRule.toLowerCase();
            }
            if(containsCondition.equalsIgnoreCase(conditionToCheck)){
                isConditionPassed = ((processName.indexOf(nameFromRule)) != -1);
            }else if(equalsCondition.equalsIgnoreCase(conditionToCheck)){
                isConditionPassed = (processName.equals(nameFromRule));
            }else if(notContainsCondition.equalsIgnoreCase(conditionToCheck)){
                isConditionPassed = ((processName.indexOf(nameFromRule)) == -1);
            }else if(patternMatchCondition.equalsIgnoreCase(conditionToCheck)){
                Matcher m = Pattern.compile(nameFromRule).matcher(processName);
                if(m.find()){
                    isConditionPassed = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return isConditionPassed;
    }
    
    /*
     New rule for Add Monitor:
     ---------------------------
     if the monitors are related to same group then the newly added monitor should added to same group in which the other monitor or connected monitor exists
     if the monitors are exists in different group, if the new monitor exists in Predecessor then add to the group in which parent monitor exist
     if the new monitor exists in Successor then the group should be added if not presend and added
     */
    public boolean associateToGroupOfAddm(String existingMonitor, HashSet<String> topGroupIds, String monitorTobeAdded, HashMap topGroupToParent, Properties monVsResourceGroup,JSONObject changesToGroup) {
        // Adds monitorTobeAdded to the structure of every top group in topGroupIds, using that top
        // group's placement details from topGroupToParent. Always returns true; the results are
        // recorded in changesToGroup.
        Iterator iterator = topGroupIds.iterator();
        while (iterator.hasNext()) {
            String topId = (String) iterator.next();
            
            AMLog.logDiscoveryInfo("associateToGroupOfAddm ITERATING : " + topGroupToParent);
            JSONObject parentDetails = (JSONObject) topGroupToParent.get(topId); //No I18N
            AMLog.logDiscoveryInfo("associateToGroupOfAddm ITERATING :" + topId + " parentDetails:" + parentDetails + "HashMap :" + topGroupToParent.toString()); //No I18N
            associateMonitorToRelatedGroup(topId, parentDetails, monitorTobeAdded, monVsResourceGroup,changesToGroup);
        }
        AMLog.logDiscoveryInfo("ADMUtil :: associateToGroupOfAddm :: changesToGroup : "+changesToGroup);
        return Boolean.TRUE;
    }
    /**
     * Chooses where in one top group the new monitor goes by comparing the rank of its resource
     * group with the rank of the group type holding the connected monitor. Equal ranks place it in
     * the same parent group. A group index higher by 1 or 2 places it in a predecessor that many
     * levels up. Anything else places it in a successor group, created if needed. Parent groups of
     * type "1" are left alone, and callers here ignore the result.
     */
    public boolean associateMonitorToRelatedGroup(String topId, JSONObject parentDetails, String monitorTobeAdded, Properties monVsResourceGroup,JSONObject changesToGroup) {
        HashMap<String, String> data = new HashMap<String, String>();
        try {
            String parentId = parentDetails.getString("PARENTID");//No I18N
            JSONObject monitorDetails = (JSONObject)monVsResourceGroup.get(monitorTobeAdded);
            String monitorType = (String)monitorDetails.get("resourceGroup"); //RESOURCEGRP
            String displayName = (String)monitorDetails.get("displayName");
            String groupTypeInNumber = Constants.getGroupIdFromType(parentDetails.getString("MONTYPETOBEADDED"));
            String groupType = parentDetails.getString("GROUPTYPEINWHICHMONEXIST");
            String isAuto = "true"; //No i18N
            AMLog.logDiscoveryInfo("associateMonitorToRelatedGroup monitorType:" + monitorType + " groupType:" + groupType + "groupTypeInNumber :" + groupTypeInNumber); //No I18N
            if (groupType.equals("1"))
            {            
                return false;
            }
            groupType = (String) Constants.getResourceTypeToSelect(groupType).get("value"); //No i18N
            String groupName = (String) Constants.getResourceTypeToSelect(monitorType).get("name");
            AMLog.logDiscoveryInfo("associateMonitorToRelatedGroup monitorType:" + monitorType + " groupType:" + groupType); //No I18N
            int monitorIndex = GROUP_SEQUENCIAL_RULE_ACC_TO_TYPE.indexOf(monitorType);
            int groupIndex = GROUP_SEQUENCIAL_RULE_ACC_TO_TYPE.indexOf(groupType);
            AMLog.logDiscoveryInfo("associateMonitorToRelatedGroup index monitorIndex:" + monitorIndex + " groupIndex:" + groupIndex); //No I18N
            boolean isAssociated = Boolean.FALSE;
            // Example: a new monitor of type DBS (index 2) next to a monitor in a URL-type group
            // (index 0) gives -2. That becomes -1 below and selects the next-to-last child group.
            // A URL monitor next to a DBS-type group gives 2, two levels up.
            int groupIndexDiff = groupIndex - monitorIndex;
            if(groupIndexDiff == 0){
                isAssociated = associateMonitors(parentId, monitorTobeAdded, Long.parseLong(topId), "true", Boolean.TRUE);
                addToMGDetailsMap(changesToGroup,DBUtil.getDisplaynameforResourceID(parentId),displayName);
            } else if (groupIndexDiff > 0 && groupIndexDiff < GROUP_SEQUENCIAL_RULE_ACC_TO_TYPE.size()) {
                isAssociated = addMonitorToPredecessor(groupIndexDiff,parentId,monitorTobeAdded,topId,Boolean.TRUE,isAuto,changesToGroup,displayName);
            } else {
                // Negative differences are shifted up by one, so -1 becomes 0 (the last child
                // group) and -2 becomes -1 (the one before it).
                if(groupIndexDiff != 1){
                    groupIndexDiff = groupIndexDiff+1;
                }
                isAssociated = addToSucessor(groupIndexDiff, parentId, monitorTobeAdded, topId, Boolean.TRUE, isAuto, monitorType, groupTypeInNumber, changesToGroup,displayName);
            }
            AMLog.logDiscoveryInfo("associateMonitorToRelatedGroup :"+parentId+" monitorType:"+monitorType+" :: associations"+changesToGroup); //No I18N
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }
    
    /**
     * Records the name of a created subgroup under "addedSubMGs" in changesToGroup, creating the
     * array on first use.
     */
    public boolean addSubMGDetailsMap(JSONObject changesToGroup, String subGroupName) {
        try {
            if (changesToGroup.has("addedSubMGs")) {
                changesToGroup.getJSONArray("addedSubMGs").put(subGroupName); //No I18N
            }
            else {
                changesToGroup.put("addedSubMGs", new JSONArray().put(subGroupName)); //No I18N
            }
            AMLog.logDiscoveryInfo("ADMUtil :: addToMGDetailsMap ::  changesToGroup" + changesToGroup);
        }
        catch (Exception e) {
            AMLog.logDiscoveryInfo("ADMUtil :: addToMGDetailsMap :: Missing MG ASSOCIATION DETAILS" + subGroupName);
            e.printStackTrace();
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
    
    /**
     * Records an association under changesToGroup.associations as {groupName: [monitorNames]};
     * callers pass display names. Example: group "Web1" and monitor "db" give {"associations":
     * {"Web1": ["db"]}}. Returns false only if the JSON update fails.
     */
    public boolean addToMGDetailsMap(JSONObject changesToGroup,String parentId,String  monitorTobeAdded){
        try {
            if(changesToGroup.has("associations")){
                JSONObject associ = changesToGroup.getJSONObject("associations"); //No i18N
                if (associ.has(parentId)) {
                    associ.getJSONArray(parentId).put(monitorTobeAdded); //No I18N
                } else {
                    associ.put(parentId, new JSONArray().put(monitorTobeAdded)); //No i18N
                }
            } else{
                changesToGroup.put("associations",new JSONObject().put(parentId, new JSONArray().put(monitorTobeAdded))); //No i18N
            }
            AMLog.logDiscoveryInfo("ADMUtil :: addToMGDetailsMap ::  changesToGroup"+changesToGroup); //NO i18N
        } catch (Exception e) {
            AMLog.logDiscoveryInfo("ADMUtil :: addToMGDetailsMap :: Missing MG ASSOCIATION DETAILS"+parentId+" - "+monitorTobeAdded);//No I18N
            e.printStackTrace();
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
    
    /**
     * Same structure under "deassociations". checkAndDeassociate fills it when a monitor leaves a
     * group.
     */
    public boolean addToRemoveMonitorDetailsMap(JSONObject changesToGroup,String parentId,String  monitorTobeAdded){
        try {
            if(changesToGroup.has("deassociations")){  //No I18N
                JSONObject associ = changesToGroup.getJSONObject("deassociations"); //No I18N
                if (associ.has(parentId)) {
                    associ.getJSONArray(parentId).put(monitorTobeAdded); //No i18N
                } else {
                    associ.put(parentId, new JSONArray().put(monitorTobeAdded)); //No i18N
                }
            } else{
                changesToGroup.put("deassociations",new JSONObject().put(parentId, new JSONArray().put(monitorTobeAdded))); //No I18N
            }
            AMLog.logDiscoveryInfo("ADMUtil :: addToMGDetailsMap ::  changesToGroup : Deassociate"+changesToGroup); //NO i18N
        } catch (Exception e) {
            AMLog.logDiscoveryInfo("ADMUtil :: addToMGDetailsMap :: Missing MG ASSOCIATION DETAILS"+parentId+" - "+monitorTobeAdded);//No I18N
            e.printStackTrace();
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
    /**
     * Associates the monitor with the entry groupLevel places from the end of resourceId's parent
     * list, as returned by ParentChildRelationalUtil. With a list of three and groupLevel 2, that
     * is index 1. A list shorter than groupLevel throws, and false is returned.
     */
    public boolean addMonitorToPredecessor(int groupLevel,String resourceId,String monitorsToAssociate,String topLevelId,boolean useADDMForRediscovery,String isAutoMapped,JSONObject changesToGroup,String displayNameOfMon){
        try {
            Hashtable<String, ArrayList<String>> allParent = ParentChildRelationalUtil.getAllParentMGforChildMG(resourceId, groupLevel);
            AMLog.logDiscoveryInfo("Adding monitor to predecessor "+allParent);
            ArrayList<String> parentList = allParent.get(resourceId+"");
            String parentToBeAssociated =  parentList.get(parentList.size()-groupLevel);
            associateMonitors(parentToBeAssociated, monitorsToAssociate, Long.parseLong(topLevelId), "true", Boolean.TRUE);
            addToMGDetailsMap(changesToGroup,DBUtil.getDisplaynameforResourceID(parentToBeAssociated),displayNameOfMon);
        } catch (Exception e) {
            e.printStackTrace();
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
    /**
     * Places the monitor in a child group of resourceId. With no child groups, a subgroup named
     * groupName is created under resourceId with owner "1", audited and given an initial RCA.
     * Otherwise the child at index size-1+groupLevel is used, so groupLevel 0 means the last child
     * and -1 the one before it. Returns false if creation fails or anything throws.
     */
    public boolean addToSucessor(int groupLevel,String resourceId,String monitorsToAssociate,String topLevelId,boolean useADDMForRediscovery,String isAutoMapped,String groupName,String groupType,JSONObject changesToGroup,String displayName){
        try {
            Vector<String> allChildMG = new Vector<String>();
            ParentChildRelationalUtil.getAllChildMapper(allChildMG, resourceId, true, false);
            AMLog.logDiscoveryInfo("Adding monitor to sucessor"+allChildMG.toString()+"parentList.size() :"+allChildMG.size()+" groupLevel : "+groupLevel);
            String parentToBeAssociated = "-1";
            if(allChildMG.isEmpty()){
                AMLog.logDiscoveryInfo("Adding monitor to sucessor Group"+resourceId+"groupName ::"+groupName+"groupType::"+groupType);
                HashMap hashMap = new HashMap();
                hashMap.put("name", groupName);  //No I18N
                hashMap.put("description", "Group Created through ADDM"); //No I18N
                hashMap.put("locationid", "-1"); //No I18N
                hashMap.put("haid", resourceId+""); //No I18N
                String[] owners = {"1"};
                hashMap.put("selectedowners_list", owners); //No I18N
                hashMap.put("subGroupType",Constants.getGroupIdFromType(groupName));  //No I18N
                // createSubGroup returns -1 on failure, so the string "-1" means no group exists
                // and nothing gets associated.
                parentToBeAssociated = createSubGroup(hashMap,Boolean.TRUE)+"";
                if (parentToBeAssociated.equals("-1")) {
                    return Boolean.FALSE;
                }
                
                if (!parentToBeAssociated.equals("-1")) {
                    addSubMGDetailsMap(changesToGroup, groupName);
                    try {
                        AuditUtil auditUtil = new AuditUtil();
                        String auditLogMsg = FormatUtil.getString("am.audit.addSubgroup.msg", new String[] { parentToBeAssociated, groupName, DBUtil.getDisplaynameforResourceID(resourceId) });

                        auditUtil.insertIntoAuditFromADDM(2, Integer.parseInt(resourceId), auditLogMsg);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // apply the initial RCA for the newly created group
                new AMRCAnalyser().applyRCA(Integer.parseInt(parentToBeAssociated), 17, System.currentTimeMillis(), true, true, 1);// 1 for fast rca 
                new AMRCAnalyser().applyRCA(Integer.parseInt(parentToBeAssociated), 18, System.currentTimeMillis(), true, false, 2); //2 for slow rca
            } else{
                parentToBeAssociated = allChildMG.get(allChildMG.size()-1+groupLevel);
            }
            associateMonitors(parentToBeAssociated, monitorsToAssociate, Long.parseLong(topLevelId), "true", Boolean.TRUE);
            addToMGDetailsMap(changesToGroup,DBUtil.getDisplaynameforResourceID(parentToBeAssociated),displayName);
        } catch (Exception e) {
            e.printStackTrace();
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
    
    /**
     * Handles connections that disappeared. All monitors of the removed pairs are gathered and
     * their auto-mapped placements looked up. For each top group a monitor belongs to, it is
     * removed from its parent group if it no longer connects to any auto-mapped monitor of that
     * top group. Returns false when the placement lookup failed and came back empty, or on any
     * error.
     */
    public boolean removeAssociationForRemovedConnections(Set<Set<Long>> removeConnectionsSet,JSONObject changesToGroup) {
        AMLog.logDiscoveryInfo("Inside removeAssociationForRemovedConnections"+removeConnectionsSet);
        Set<Long> monitors = new HashSet<Long>();
        ArrayList<String> parentList = new ArrayList<String>();
        try {
            Iterator iterator = removeConnectionsSet.iterator();
            while (iterator.hasNext()) {
                Set<Long> eachSet = (Set<Long>) iterator.next();
                monitors.addAll(eachSet);
            }
            AMLog.logDiscoveryInfo("ALL MONITORS "+monitors);
            Properties result = getMonitorToTLGIDs(monitors);
            if(result.isEmpty()){
                return Boolean.FALSE;
            }
            HashMap<Long, Set<Long>> mapOfMonToTLGs = (HashMap<Long, Set<Long>>)result.get("mapOfMonToTLGs");
            Set<Long> topGrpIds = (Set<Long>)result.get("topGrpIds");
            HashMap<String,Long> topMG_MonVsParentId = (HashMap<String,Long>)result.get("topMG_MonVsParentId");
            HashMap<Long, Set<Long>> topGrpIdsVsAutoMonsUderIt = getAutoMonitorsUnderTGIDs(getQueryString(topGrpIds));
            HashMap<Long, Set<Long>> allConnectionsOfMonitors = getAllConnectionsOfMonitors(getQueryString(monitors));
            AMLog.logDiscoveryInfo("Connnnections of All Monitors "+allConnectionsOfMonitors);
            AMLog.logDiscoveryInfo("mapOfMonToTLGs"+mapOfMonToTLGs);
            compareAndDeassociate(removeConnectionsSet,mapOfMonToTLGs, topGrpIdsVsAutoMonsUderIt, allConnectionsOfMonitors,topMG_MonVsParentId,changesToGroup);
            AMLog.logDiscoveryInfo("monitors"+monitors);
        } catch (Exception ex) {
            ex.printStackTrace();
            return Boolean.FALSE;
        }
      return Boolean.TRUE;
    }
    
    /**
     * Calls checkAndDeassociate for each monitor of each removed pair, with that monitor's own top
     * groups. Both branches make the same call and differ only in which variable holds the groups.
     */
    public void compareAndDeassociate(Set<Set<Long>> removeConnectionsSet,HashMap<Long, Set<Long>> mapOfMonToTLGs,HashMap<Long, Set<Long>> topGrpIdsVsAutoMonsUderIt,HashMap<Long,Set<Long>> allConnectionsOfMonitors,HashMap<String,Long> topMG_MonVsParentId,JSONObject changesToGroup){
        Iterator iterator = removeConnectionsSet.iterator();
        Set<Long> firstMonTGIDs= null,secondMonTGIDs = null;
        int i=1;
        while(iterator.hasNext()){
            Set<Long> eachSet = (Set<Long>)iterator.next();
            AMLog.logDiscoveryInfo("Each Set "+eachSet);
            Iterator eachIterator = eachSet.iterator();
            while(eachIterator.hasNext()){
               long eachMon = (Long) eachIterator.next();
                AMLog.logDiscoveryInfo("Each Mon "+eachMon);
                if (i == 1) {
                    firstMonTGIDs = mapOfMonToTLGs.get(eachMon); 
                    checkAndDeassociate(firstMonTGIDs, topGrpIdsVsAutoMonsUderIt, eachMon, allConnectionsOfMonitors, topMG_MonVsParentId, changesToGroup);
                }else{
                    secondMonTGIDs = mapOfMonToTLGs.get(eachMon);                    
                    checkAndDeassociate(secondMonTGIDs, topGrpIdsVsAutoMonsUderIt, eachMon, allConnectionsOfMonitors, topMG_MonVsParentId, changesToGroup);
                    }
            }
            AMLog.logDiscoveryInfo("Each Intersection "+firstMonTGIDs);
        }
    }
    
    /**
     * For each top group of the monitor, intersects the auto-mapped monitors under that top group
     * with the monitor's current connections. An empty intersection, or no connections at all,
     * removes the monitor from its parent group there and records the change. Example: top group
     * 100 with auto monitors {7, 8, 9}, and monitor 7 now connected only to 12: the intersection
     * is empty, so 7 is removed from the parent stored under "100_7".
     */
    public void checkAndDeassociate(Set<Long> monTGIDs,HashMap<Long, Set<Long>> topGrpIdsVsAutoMonsUderIt,long eachMon,HashMap<Long,Set<Long>> allConnectionsOfMonitors,HashMap<String,Long> topMG_MonVsParentId,JSONObject changesToGroup){
        try {
            // The clone is shallow and the sets inside are shared. The intersection is built on
            // its own clone, so those shared sets are not changed.
            HashMap<Long, Set<Long>> cloneOftopGrpIdsVsAutoMonsUderIt = (HashMap<Long, Set<Long>>)topGrpIdsVsAutoMonsUderIt.clone();
            Iterator iterator = monTGIDs.iterator();
            while (iterator.hasNext()) {
                long topMG = (Long) iterator.next();
                AMLog.logDiscoveryInfo("TopMg:" + topMG + "\n topGrpIdsVsAutoMonsUderIt:" + topGrpIdsVsAutoMonsUderIt);
                HashSet<Long> allChildOfParticularMG = (HashSet<Long>) cloneOftopGrpIdsVsAutoMonsUderIt.get(topMG);
                HashSet<Long> connectionsOfEachMon = (HashSet<Long>) allConnectionsOfMonitors.get(eachMon);
                HashSet<Long> intersection = (HashSet<Long>) allChildOfParticularMG.clone();
                AMLog.logDiscoveryInfo("allChildOfParticularMG :" + allChildOfParticularMG + " connectionsOfEachMon: " + connectionsOfEachMon);
                if (connectionsOfEachMon != null) {
                    intersection.retainAll(connectionsOfEachMon);
                }
                AMLog.logDiscoveryInfo("intersection :" + intersection + "  intersection.size() :" + intersection.size());
                if (intersection.size() == 0 || connectionsOfEachMon == null) {
                    // Both maps come from the same query rows, so every monitor listed under topMG
                    // has this key.
                    long parentId = topMG_MonVsParentId.get(topMG + "_" + eachMon);
                    AMLog.logDiscoveryInfo("Inside checkAndDeassociate eachMon:" + eachMon + " parentId:" + parentId);
                    String[] resId = new String[1];
                    resId[0] = eachMon + "";
                    removeMonitors(resId, parentId + "", topMG);
                    addToRemoveMonitorDetailsMap(changesToGroup, DBUtil.getDisplaynameforResourceID(parentId + ""), DBUtil.getDisplaynameforResourceID(eachMon + ""));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds an undirected adjacency map from recorded connections that touch any of the monitors,
     * ignoring rows with an unknown destination or equal endpoints. monitors is a comma list such
     * as "5, 9" placed into the IN clauses. Example: a row 5→9 gives 5: {9} and 9: {5}. Neighbours
     * outside the list get entries too.
     */
    public HashMap<Long, Set<Long>> getAllConnectionsOfMonitors(String monitors) {
        ResultSet rs = null;
        long sourceAppId = -1, destinationAppId = -1;
        HashMap<Long, Set<Long>> connectionsOfMon = new HashMap<Long, Set<Long>>();
        try {
            String query = "select SOURCEAPPID, DESTINATIONAPPID from ADMDISCOVERYINFO where (SOURCEAPPID in ("+monitors+") or DESTINATIONAPPID in ("+monitors+")) and DESTINATIONAPPID != '-1' and SOURCEAPPID != DESTINATIONAPPID";
            AMLog.logDiscoveryInfo("Query to get All connections of Monitors"+query);
            rs = AMConnectionPool.executeQueryStmt(query);
            while (rs.next()) {
                sourceAppId = rs.getLong("SOURCEAPPID");
                destinationAppId = rs.getLong("DESTINATIONAPPID");
                if (connectionsOfMon.containsKey(sourceAppId)) {
                    connectionsOfMon.get(sourceAppId).add(destinationAppId);
                }
                else {
                    Set<Long> set = new HashSet<Long>();
                    set.add(destinationAppId);
                    connectionsOfMon.put(sourceAppId, set);
                }
                if (connectionsOfMon.containsKey(destinationAppId)) {
                    connectionsOfMon.get(destinationAppId).add(sourceAppId);
                }
                else {
                    Set<Long> set = new HashSet<Long>();
                    set.add(sourceAppId);
                    connectionsOfMon.put(destinationAppId, set);
                }
            }
        } catch (Exception ex) {
                ex.printStackTrace();
                return connectionsOfMon;
        }
        finally {
            AMConnectionPool.closeResultSet(rs);
        }
        return connectionsOfMon;
    }
    
    /**
     * Maps each listed top group to the ids of every monitor auto-mapped under it, from
     * ADDMGROUPAUTOMANUALCONNECTIONS joined to the parent-child mapper. Top groups with no such
     * monitors are missing from the result. ids is a comma list placed into the SQL text.
     */
    public HashMap<Long,Set<Long>> getAutoMonitorsUnderTGIDs(String ids){
        ResultSet rs = null;
        Properties toReturn = new Properties();
        HashMap<Long,Set<Long>> TLGSVsAllChildMons=new HashMap<Long,Set<Long>>();
        
        try {
            String queryForMonVsTLGs = "select TOPGROUPID,CHILDID,PARENTID from ADDMGROUPAUTOMANUALCONNECTIONS " +
                                       "left join AM_PARENTCHILDMAPPER on ADDMGROUPAUTOMANUALCONNECTIONS.RELATIONSHIPID = AM_PARENTCHILDMAPPER.RELATIONSHIPID where TOPGROUPID in ("+ids+") " +
                                       " and ISAUTOMAPPED='true'";
            AMLog.logDiscoveryInfo("queryForMonVsTLGs"+queryForMonVsTLGs);
            rs = AMConnectionPool.executeQueryStmt(queryForMonVsTLGs);
            while(rs.next()){
                long topId = rs.getLong("TOPGROUPID");
                long childId = rs.getLong("CHILDID");
                if (TLGSVsAllChildMons.containsKey(topId)) {
                    TLGSVsAllChildMons.get(topId).add(childId);
                } else {
                    Set<Long> set = new HashSet<Long>();
                    set.add(childId);
                    TLGSVsAllChildMons.put(topId, set);
                }
            }
            AMLog.logDiscoveryInfo("Inside getAutoMonitorsUnderTGIDs TLGSVsAllChildMons" + TLGSVsAllChildMons);
        } catch (Exception ex) {
                ex.printStackTrace();
                return TLGSVsAllChildMons;
        }
        finally {
                AMConnectionPool.closeStatement(rs);
        }
        return TLGSVsAllChildMons;
    }
    
    /**
     * For the auto-mapped placements of the given monitors, returns a Properties holding three
     * non-string values. mapOfMonToTLGs maps each monitor to its top group ids, and topGrpIds
     * holds all top groups. topMG_MonVsParentId is keyed "<top>_<monitor>"; for example, "100_7"
     * gives the parent group of monitor 7 under top group 100. With no placements the three
     * collections are empty; only a failure leaves the Properties empty.
     */
    public Properties getMonitorToTLGIDs(Set<Long> monitors){
        ResultSet rs = null;
        Properties toReturn = new Properties();
        HashMap<Long, Set<Long>> mapOfMonToTLGs=new HashMap<Long, Set<Long>>();
        HashMap<String, Long> topMG_MonVsParentId=new HashMap<String, Long>();
        Set<Long> topGrpIds = new HashSet<Long>();
        try {
            String queryForMonVsTLGs = "select TOPGROUPID,CHILDID,PARENTID from ADDMGROUPAUTOMANUALCONNECTIONS " + 
                                        "left join AM_PARENTCHILDMAPPER on ADDMGROUPAUTOMANUALCONNECTIONS.RELATIONSHIPID = AM_PARENTCHILDMAPPER.RELATIONSHIPID where CHILDID in (" + getQueryString(monitors) + ") " + //No i18N
                                        "and ISAUTOMAPPED='true'"; //No i18N
            rs = AMConnectionPool.executeQueryStmt(queryForMonVsTLGs);
            while (rs.next()) {
                long topId = rs.getLong("TOPGROUPID"); //No i18N 
                long childId = rs.getLong("CHILDID"); //No i18N
                long parentID = rs.getLong("PARENTID"); //No i18N
                if (mapOfMonToTLGs.containsKey(childId)) {
                    mapOfMonToTLGs.get(childId).add(topId);
                }
                else {
                    Set<Long> set = new HashSet<Long>();
                    set.add(topId);
                    mapOfMonToTLGs.put(childId, set);
                }
                // If a monitor sits in several groups under one top group, the last row read
                // decides which parent is stored here.
                topMG_MonVsParentId.put(topId + "_" + childId, parentID); //No I18N
                topGrpIds.add(topId);
            }
            toReturn.put("mapOfMonToTLGs", mapOfMonToTLGs);
            toReturn.put("topGrpIds", topGrpIds);
            toReturn.put("topMG_MonVsParentId", topMG_MonVsParentId);
            AMLog.logDiscoveryInfo("Inside getMonitorToTLGIDs"+toReturn);
        }
        catch (Exception ex) {
                ex.printStackTrace();
                return toReturn;
        }
        finally {
            AMConnectionPool.closeStatement(rs);
        }
        return toReturn;
    }
    
    /**
     * For each new connection pair, adds each monitor to the auto-mapped top groups that hold the
     * other monitor but not itself, and returns the collected changes. The pairs are two-element
     * sets, and their iteration order decides which id counts as the source; sets with fewer than
     * two ids are skipped. Example: source 5 in top groups {100, 200} and destination 9 in {200}.
     * Group 200 is common and ignored, so 9 is placed within group 100 relative to 5's position
     * there.
     */
    public JSONObject updateGroupStructureOnNewConnections(Set<Set<Long>> newConnectionsSet) {
        JSONObject groupChanges = new JSONObject();
        try {
            int i = 1;
            String source = null,destination = null;
            Iterator iterator = newConnectionsSet.iterator();
            Properties monVsResourceGroup = new Properties();
            while(iterator.hasNext()){
                Set<Long> eachSet = (Set<Long>)iterator.next();
                Iterator iterator2 = eachSet.iterator();
                try {
                    source = ((Long) iterator2.next()) + "";
                    destination = ((Long) iterator2.next()) + "";
                } catch(Exception e){
                    continue;
                }
                AMLog.logDiscoveryInfo("Elements of Set"+source + " , " + destination);
                
                // The resource group and display name of both monitors.
                // associateMonitorToRelatedGroup needs them to rank the new monitor and to name it
                // in the change report.
                monVsResourceGroup = getResourceGroupOfMons(source, destination);
                AMLog.logDiscoveryInfo("output of getResourceGroupOfMons"+monVsResourceGroup); 
                String query = "select AM_PARENTCHILDMAPPER.CHILDID as MONITOR,ISAUTOMAPPED,TOPGROUPID,PARENTID, " + 
                               "AM_ManagedResourceType.RESOURCEGROUP as MONTYPE, a1.GROUPTYPE as GRPTYPE from ADDMGROUPAUTOMANUALCONNECTIONS "+//No i18N
                               "left join AM_PARENTCHILDMAPPER on ADDMGROUPAUTOMANUALCONNECTIONS.RELATIONSHIPID = AM_PARENTCHILDMAPPER.RELATIONSHIPID "+ //No i18N
                               "left join AM_ManagedObject as a2 on AM_PARENTCHILDMAPPER.CHILDID=a2.RESOURCEID " + //No i18N
                               "left join AM_HOLISTICAPPLICATION as a1 on AM_PARENTCHILDMAPPER.PARENTID=a1.HAID " + //No i18N
                               "left join AM_ManagedResourceType on a2.TYPE = AM_ManagedResourceType.RESOURCETYPE " + //No i18N
                               "where AM_PARENTCHILDMAPPER.CHILDID in (" + source + "," + destination + ") and ISAUTOMAPPED='true'"; //No i18N
                ResultSet hasChildrenRes = null;
                HashSet<String> topGroupIDsOfSource = new HashSet<String>();
                HashSet<String> topGroupIDsOfDestionation = new HashSet<String>();
                HashMap topGroupToParentOfSource = new HashMap();
                HashMap topGroupToParentOfDest = new HashMap();
                try {
                    hasChildrenRes = AMConnectionPool.executeQueryStmt(query);
                    while(hasChildrenRes.next()) {
                        String monitor = hasChildrenRes.getString("MONITOR"); //No i18N
                        boolean isAutomapped = hasChildrenRes.getBoolean("ISAUTOMAPPED"); //No i18N
                        String topGroupId = hasChildrenRes.getString("TOPGROUPID"); //No i18N
                        String parentId = hasChildrenRes.getString("PARENTID"); //No i18N
                        String montype = hasChildrenRes.getString("MONTYPE"); //No i18N
                        String groupType = hasChildrenRes.getString("GRPTYPE"); //No i18N
                        AMLog.logDiscoveryInfo("monitor: "+monitor+"isAutomapped:"+isAutomapped+"topGroupId:"+topGroupId);
                        JSONObject data = new JSONObject().put("MONTYPETOBEADDED", montype).put("GROUPTYPEINWHICHMONEXIST", groupType).put("PARENTID", parentId); //No i18N
                        if(source.equals(monitor)){
                            topGroupIDsOfSource.add(topGroupId);
                            // Only the first row per top group is kept as the monitor's placement,
                            // so a monitor in several groups of one top group is placed relative
                            // to one of them.
                            if (!topGroupToParentOfSource.containsKey(topGroupId)) {
                                topGroupToParentOfSource.put(topGroupId, data);
                            }
                        }else{
                            topGroupIDsOfDestionation.add(topGroupId);
                            if (!topGroupToParentOfDest.containsKey(topGroupId)) {
                                topGroupToParentOfDest.put(topGroupId, data);
                            }
                        }
                    }
                    long startTime = System.currentTimeMillis();
                    // Top groups common to both monitors are removed from both sides, since both
                    // monitors are already placed in them.
                    HashSet<String> intersection = (HashSet<String>)topGroupIDsOfSource.clone();
                        AMLog.logDiscoveryInfo("SET COMPARISON ::::: intersection instantiation : clone :"+intersection);
                        intersection.retainAll(topGroupIDsOfDestionation);
                        AMLog.logDiscoveryInfo("SET COMPARISON ::::: Common groups for source and destination: "+intersection);
                        topGroupIDsOfSource.removeAll(intersection);
                        AMLog.logDiscoveryInfo("SET COMPARISON ::::: topGroupIDsOfSource after removing intersection: "+topGroupIDsOfSource);
                        topGroupIDsOfDestionation.removeAll(intersection);
                        AMLog.logDiscoveryInfo("SET COMPARISON ::::: topGroupIDsOfDestionation after removing intersection: " + topGroupIDsOfDestionation);
                    long endTime = System.currentTimeMillis();
                    if (!topGroupIDsOfSource.isEmpty()) {
                        AMLog.logDiscoveryInfo("topGroupToParentOfSource"+topGroupToParentOfSource);
                        associateToGroupOfAddm(source, topGroupIDsOfSource, destination, topGroupToParentOfSource,monVsResourceGroup,groupChanges);
                    }
                    if (!topGroupIDsOfDestionation.isEmpty()) {
                        AMLog.logDiscoveryInfo("topGroupToParentOfDest"+topGroupToParentOfDest);
                        associateToGroupOfAddm(destination, topGroupIDsOfDestionation, source, topGroupToParentOfDest,monVsResourceGroup,groupChanges);

                    }
                    AMLog.logDiscoveryInfo("SET COMPARISON ::::: topGroupIDsOfSource: " + topGroupIDsOfSource +
                                           "  topGroupIDsOfDestionation:  " + topGroupIDsOfDestionation +
                                           "Time Taken For Set Comparison ::: " + ((endTime - startTime) / 1000) + " groupChanges : "+groupChanges); //No i18N
                } catch (Exception ex) {
                        ex.printStackTrace();
                } finally{
                        if(hasChildrenRes != null){
                                AMConnectionPool.closeStatement(hasChildrenRes);
                        }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupChanges;
    }
    
    /**
     * Maps each of the two resource ids to {resourceGroup, displayName}. Both ids must be numeric,
     * because Long.parseLong runs before the try and throws to the caller.
     */
    public Properties getResourceGroupOfMons(String mon1,String mon2){
        String query1 = "select AM_ManagedObject.RESOURCEID, AM_ManagedResourceType.RESOURCEGROUP, AM_ManagedObject.DISPLAYNAME from AM_ManagedObject " + //No i18N
                        "left join AM_ManagedResourceType on AM_ManagedObject.TYPE=AM_ManagedResourceType.RESOURCETYPE "+ //No i18N
                        "where RESOURCEID in ("+Long.parseLong(mon1)+","+Long.parseLong(mon2)+")"; //No i18N
        ResultSet rs = null;
        Properties monVsResourceGroup = new Properties();
        try {
            rs = AMConnectionPool.executeQueryStmt(query1);
            while(rs.next()) {
                String resourceID = rs.getString("RESOURCEID"); //No i18N
                String resourceGroup = rs.getString("RESOURCEGROUP"); //No i18N
                String displayName = rs.getString("DISPLAYNAME"); //No i18N
                monVsResourceGroup.put(resourceID, new JSONObject().put("resourceGroup", resourceGroup).put("displayName", displayName)); //No i18N
            }
        } catch (Exception e) {
            e.printStackTrace();
            return monVsResourceGroup;
        } finally{
            if(rs != null){
                AMConnectionPool.closeStatement(rs);
            }
        }
        return monVsResourceGroup;
    }
    
    /*
     RULE for REMOVE MONITOR:
     ---------------------------------------
     when a monitor stops communicating with the other monitors of its group it is removed from the group,
     only once none of its connections with the group remain.
     */
    
    public boolean manageApplicationsBasedOnConnections(Map<String,Set<Set<Long>>> connMap,long startTime,long endTime,String displayName,String discoveryId){
        // Applies one rediscovery's connection changes to the auto-mapped groups: new connections
        // first, then removed ones, both recording into one change object. connMap must hold both
        // NewConnections and RemovedConnections; a missing key throws, is caught, and stops
        // processing. When anything changed, a PDF of the changes is generated and mailed from the
        // global address to the admin address. Always returns true.
        try {
            JSONObject groupChangeDetails = new JSONObject();
            Set<Set<Long>> removeConnectionsSet = connMap.get("RemovedConnections"); //No i18N
            Set<Set<Long>> newConnectionsSet = connMap.get("NewConnections"); //No i18N
            if(!newConnectionsSet.isEmpty()){
                groupChangeDetails = updateGroupStructureOnNewConnections(newConnectionsSet);
            }
            AMLog.logDiscoveryInfo("ADMUtil :: manageApplicationsBasedOnConnections :: groupChangeDetails"+groupChangeDetails);
            if(!removeConnectionsSet.isEmpty()){
                removeAssociationForRemovedConnections(removeConnectionsSet,groupChangeDetails);
            }
            if(groupChangeDetails.length() != 0){
                //send the mail with the changesDetails
                String filePath = getMonitorGroupRediscoveryChangesAsPDF(startTime, endTime, displayName, groupChangeDetails);
                String from = DBUtil.getGlobalConfigValue("GlobalEMailAddress"); //No i18N
                String toAdd = Constants.initAdminEmailID();
                ArrayList files = new ArrayList();
                files.add(filePath);
                String sub = "Monitor Group changes Information On Discovery"; //No i18N
                SmtpMailer mailer = new SmtpMailer(from, toAdd, "", sub); //No i18N
                mailer.sendMessage("", "Success", true, "", 0, null, files);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Boolean.TRUE;
    }
        
    /**
     * Maps each resource in resourceIDs to each group in haids; both are comma lists. isAuto is
     * replaced by the matching entry of autoMapping, so autoMapping needs at least as many entries
     * as resourceIDs; otherwise the index error fails the whole call with false. Each mapping is
     * recorded in the auto/manual table when topLevelId is not -1, and gets dependent attributes
     * and an audit entry. Example: haids "10", resources "5,6" and autoMapping "true,false" map 5
     * as auto and 6 as manual under 10.
     */
    public boolean associateMonitors(String haids, String resourceIDs, long topLevelId, String autoMapping, boolean isAuto) {
        boolean useADDM = true;
        AuditUtil auditUtil = new AuditUtil();
        try {
            DBUtil.deleteBussinessViewCache();
            String[] resID = resourceIDs.split(","); //No i18N
            String[] haID = haids.split(","); //No i18N
            String[] isAutoMapped = autoMapping.split(",");//No i18N
            for (int i = 0; i < resID.length; i++) {
                if(useADDM) {
                    isAuto = Boolean.valueOf(isAutoMapped[i]);
                }
                long id = -1;
                for (int j = 0; j < haID.length; j++) {
                    try {
                        // A failure for one group-resource pair is logged, and the remaining pairs
                        // still run.
                        id = DBUtil.insertParentChildMapper(Integer.parseInt(haID[j]), Integer.parseInt(resID[i]));
                        if (topLevelId != -1 && id != -1) {
                            ParentChildRelationalUtil.addToAutoManualRelationOfAddmTable(topLevelId, id, isAuto);
                        }
                        AMAttributesDependencyAdder adder = new AMAttributesDependencyAdder();
                        adder.addDependentAttributes(Integer.parseInt(haID[j]), Integer.parseInt(resID[i]));
                        try {
                            String auditLogMsg = FormatUtil.getString("am.audit.monitorassociate.msg", new String[] { DBUtil.getDisplaynameforResourceID(resID[i]), DBUtil.getDisplaynameforResourceID(haID[j]) });

                            auditUtil.insertIntoAuditFromADDM(5, Integer.parseInt(haID[j]), auditLogMsg);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            for (int j = 0; j < haID.length; j++) {
                try {
                    new AMRCAnalyser().applyRCA(Integer.parseInt(haID[j]), 17, System.currentTimeMillis(), true, true, 1);// 1 for fast rca
                    new AMRCAnalyser().applyRCA(Integer.parseInt(haID[j]), 18, System.currentTimeMillis(), true, false, 2); //2 for slow rca
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Event-log rules are applied for the first group id only, with the full resource
            // list.
            EventLogUtil.applyEventLogRules(haID[0], resourceIDs);
        }
        catch (Exception e) {
            e.printStackTrace();
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
    /**
     * Removes each monitor from group haid. The parent-child and RCA mapper rows are deleted, the
     * statements are written to the enterprise update file, RCA for the group is reapplied after
     * each monitor, and an audit entry is written only when both deletes succeeded. On the admin
     * server, the group and its subgroups are synced afterwards. The group's modified date is then
     * updated, and observers are told on a new thread that top group topMG changed. Always returns
     * true.
     */
    public boolean removeMonitors(String[] monitors, String haid, long topMG) {
        Vector nwdIds = new Vector();
        AuditUtil auditUtil = new AuditUtil();
        Hashtable<String, JSONArray> mgTable = new Hashtable<String, JSONArray>();
        DBUtil.deleteBussinessViewCache();
        EventLogUtil.removemonitorFromEventLog(monitors,haid);
        for (int i = 0; i < monitors.length; i++) {
            int childID = Integer.parseInt(monitors[i]);

            //Sync to MAS
            if (EnterpriseUtil.isAdminServer()) {
                // Monitors are grouped by the index of the managed server that owns them for the
                // sync below; for example, ids 5 and 9 on server 2 give {"2": [5, 9]}.
                String masID = (EnterpriseUtil.getManagedServerIndex(childID)) + "";
                JSONArray jsArr = mgTable.get(masID);
                if (jsArr == null) {
                    jsArr = new JSONArray();
                    jsArr.put(childID);
                    mgTable.put(masID, jsArr);
                } else {
                    jsArr.put(childID);
                }
            }
            // Becomes false if either delete fails, which suppresses the audit entry for this
            // monitor.
            boolean isRemovedSuccessfully = true;
            String deletequery = "delete from AM_PARENTCHILDMAPPER where PARENTID=" + Long.parseLong(haid) + " and CHILDID=" + childID; //No i18N
            try {
                AMConnectionPool.executeUpdateStmt(deletequery);
            } catch (Exception e) {
                isRemovedSuccessfully = false;
                e.printStackTrace();
            }
            EnterpriseUtil.addUpdateQueryToFile(deletequery);

            deletequery = "delete from AM_RCAMAPPER where PARENTRESOURCEID=" + Long.parseLong(haid) + " and CHILDRESOURCEID=" + childID; //No i18N
            EnterpriseUtil.addUpdateQueryToFile(deletequery);
            try {
                AMConnectionPool.executeUpdateStmt(deletequery);
            } catch (Exception e) {
                isRemovedSuccessfully = false;
                e.printStackTrace();
            }
            new AMRCAnalyser().applyRCA(Integer.parseInt(haid), 17, System.currentTimeMillis(), true, true, 1);// 1 for fast rca
            new AMRCAnalyser().applyRCA(Integer.parseInt(haid), 18, System.currentTimeMillis(), true, false, 2); //2 for slow rca


            try {
                if (isRemovedSuccessfully) {
                    String auditLogMsg = FormatUtil.getString("am.audit.monitorremove.msg", new String[]{                                                               //No I18N
                                DBUtil.getDisplaynameforResourceID(monitors[i]), DBUtil.getDisplaynameforResourceID(haid)});
                    auditUtil.insertIntoAuditFromADDM(6, Integer.parseInt(haid),auditLogMsg);                                            //No I18N
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The sync runs only when AMCacheHandler knows a dependent device for the group. Each
        // subgroup is synced on its own only when it has no dependent device.
        if (EnterpriseUtil.isAdminServer() && AMCacheHandler.getDependentDevice(haid) != null) {
            //Sync to MAS
            EnterpriseUtil.syncAdminMGAssociatedMonitorsInAllMAS(mgTable, haid, 2);

            Hashtable<String, Hashtable<String, JSONArray>> subMgTable = DBUtil.getAllMonitorsUnderSubGroupForMonitorGroup(haid, true);
            Enumeration<String> enu = subMgTable.keys();
            while (enu.hasMoreElements()) {
                String subGroupID = enu.nextElement();
                Hashtable<String, JSONArray> subTable = subMgTable.get(subGroupID);
                if (AMCacheHandler.getDependentDevice(subGroupID) == null) {
                    EnterpriseUtil.syncAdminMGAssociatedMonitorsInAllMAS(subTable, subGroupID, 2);
                }
            }
        }
        String mapViewId = "-1";
        if (mapViewId != null && monitors != null) {
            Vector<String> strArrayToVector = new Vector<String>(Arrays.<String>asList(monitors));
            String unselDevices = strArrayToVector.toString();
            unselDevices=unselDevices.substring(1, unselDevices.length()-1);
            if(unselDevices != null && unselDevices.length() != 0) {
                unselDevices = unselDevices.substring(0, unselDevices.length());
            }
            String devicesToDelete[] = unselDevices.split(",");
            for(String deviceName : devicesToDelete) {
               deviceName= deviceName.trim();
            }
        }
        if (nwdIds.size() > 0) {
            DataCollectionControllerUtil.deleteMO(haid,nwdIds,true); //delete is set as true
            if (EnterpriseUtil.isManagedServer()) {
                FileOutputStream delmofos = null;
                try {
                    File commands = new File(EnterpriseUtil.deleteDetailsFilePath);
                    commands.createNewFile();
                    Properties prop = new Properties();
                    try {
                        prop.load(new FileInputStream(commands));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    String id = "";
                    if (prop.containsKey(EnterpriseUtil.deleteMonitorsKey)) {
                        id = prop.getProperty(EnterpriseUtil.deleteMonitorsKey) + ",";
                    }
                    for (int i = 0; i < nwdIds.size(); i++) {
                        id = id + (String) nwdIds.get(i) + ",";
                    }
                    prop.setProperty(EnterpriseUtil.deleteMonitorsKey, id.substring(0, id.length() - 1));
                    delmofos = new FileOutputStream(commands);
                    prop.store(delmofos, ""); //No i18N
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (delmofos != null) {
                        try {
                            delmofos.close();
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }
                }
            }
        }
        String updateQuery = "update AM_HOLISTICAPPLICATION set MODIFIEDDATE=" + System.currentTimeMillis() + "  where HAID=" + Long.parseLong(haid); //No i18N
        try {
            AMConnectionPool.executeUpdateStmt(updateQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        EnterpriseUtil.addUpdateQueryToFile(updateQuery);

        MGActionNotifier notifyConsole = MGActionNotifier.getInstance();

        // The notification runs on its own thread using the shared MGActionNotifier instance,
        // whose properties are replaced just before the thread starts.
        if(notifyConsole.shouldNotify()){
            try {
                Hashtable toNotifier = new Hashtable();
                toNotifier.put("MGID",topMG);
                toNotifier.put("EventType","Updated");
                notifyConsole.setProperties(toNotifier);
                Thread t = new Thread(notifyConsole);
                t.start();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            if(EnterpriseUtil.isAdminServer())
            {
            DowntimeScheduleUtil.updateMASSYNCHDETAILS(haid, "edit"); //No i18N
            }
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
        }
        return Boolean.TRUE;
    }
    
    /**
     * Checks whether ADDM is defined for resourceId in business view.
     *
     * @param resourceId resource.
     * @return true if ADDM is defined for the group.
     */
    public static boolean useADDM(long resourceId) {
        return useADDM(resourceId+"");
    }
    
    /**
     * Checks whether ADDM is defined for resourceId in business view.
     *
     * @param resourceId
     * @return true if ADDM is defined for the group.
     */
    public static boolean useADDM(String resourceId){
        // Long.parseLong runs before the try, so a non-numeric id throws NumberFormatException to
        // the caller instead of yielding false.
        String useADDMQuery = "select GROUPID from USEADDM where GROUPID=" + Long.parseLong(resourceId);
        ResultSet rs = null;
        try {
           rs = AMConnectionPool.executeQueryStmt(useADDMQuery);
            if (rs.next()) {
                return Boolean.TRUE;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            AMConnectionPool.closeStatement(rs);
        }
        return Boolean.FALSE;
    }
    
 /**
  * Renders the change details to a PDF through GeneratePDF on a Letter page with margins of 5, 5,
  * 40 and 20 points (left, right, top, bottom). Returns the file path, or "" when generation
  * fails.
  */
 public String getMonitorGroupRediscoveryChangesAsPDF(long startTime, long endTime, String discoveryName, JSONObject groupChangeDetails){
        String filePath = "";
        try {
            Map discTimeMap = new HashMap();
            discTimeMap.put("startTime",startTime);
            discTimeMap.put("endTime",endTime);
            discTimeMap.put("discoveryName", discoveryName);
            discTimeMap.put("groupChangeDetails", groupChangeDetails);
            Document pdfDoc = new Document(PageSize.LETTER, 5F, 5F, 40F, 20F);

            GeneratePDF gpf = new GeneratePDF();
            filePath = gpf.generatePdfForMonitorGroupChanges(pdfDoc, discTimeMap);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return filePath;
    }
 
  /**
   * Creates a subgroup without the ADDM flag, so createGroup clears the business-view cache.
   */
  public int createSubGroup(HashMap hashmap){
    int subhaid = createSubGroup(hashmap, false);
    return subhaid;
  }

  /**
   * Reads name, description, locationid, haid, selectedowners_list (a String[]), subGroupType
   * (numeric text) and the optional resourcename from the map, then creates the group under haid.
   * Returns the new resource id, or -1 when createGroup throws.
   */
  public int createSubGroup(HashMap hashmap, boolean isADDMDiscovery){
      AMLog.logDiscoveryInfo("INSIDE CREATE SUBGROUP"+hashmap);
      String applicationName = (String)hashmap.get("name");
      String description = (String)hashmap.get("description");
      String locationID = (String)hashmap.get("locationid");
      String haid = (String)hashmap.get("haid");
      String owner[] = (String[])hashmap.get("selectedowners_list");
      String mgtype = (String)hashmap.get("subGroupType");
      String subhaid = "-1";
      String resourcename = null;
      if(hashmap.get("resourcename") != null)
      resourcename = (String)hashmap.get("resourcename");
      try {
          subhaid = createGroup(haid, applicationName, resourcename, description, mgtype, locationID, owner, isADDMDiscovery);
      } catch(Exception exception) {
              exception.printStackTrace();
      }
      return Integer.parseInt(subhaid);
  }

  public String createGroup(String haid, String applicationName , String resourcename,String description,
                                          String mgtype, String locationID, String[] owner) throws Exception
  {
      return createGroup(haid, applicationName, resourcename, description, mgtype, locationID, owner, false);
  }
  /**
   * Creates a monitor group under haid and sets up the rows that go with it: a seed row in
   * AM_MinMaxAvgData, a location row (-1 when locationID is null), and the parent-child mapping
   * with dependent attributes. It also adds owner rows and restricted-user updates, notifies
   * observers, and creates a map view when the parent has one. Most steps log their own failures
   * and continue. Returns the new id, or "-1" when MGUtil created nothing.
   */
  public String createGroup(String haid, String applicationName , String resourcename,String description,
                                          String mgtype, String locationID, String[] owner, boolean isADDMDiscovery) throws Exception {
      int subhaid = -1;
      try {
        AMManagedObject ammo = MGUtil.createManagedApplication(applicationName , resourcename,description,"", null, null,true,Integer.parseInt(mgtype));
        // For ADDM discovery the cache is left alone here; on the addToSucessor path,
        // associateMonitors clears it afterwards.
        if(!isADDMDiscovery){
            DBUtil.deleteBussinessViewCache();
        }
        if(ammo != null) {
            subhaid = ammo.getRESOURCEID();
            try {
                AMConnectionPool.getInstance();
                AMConnectionPool.executeUpdateStmt("insert into AM_MinMaxAvgData (ARCHIVEDTIME, RESID, DURATION, ATTRIBUTEID, MINVALUE, MAXVALUE, TOTAL, TOTALCOUNT) values('" + System.currentTimeMillis() + "', '" + subhaid + "', '-1','17','0','0','0','1')");
            }
            catch(Exception exp) {
                    exp.printStackTrace();
            }

            try{
              int loc = -1;
              // A non-numeric locationID throws NumberFormatException, which is logged at debug
              // level and skips the location row.
              if(locationID != null) loc = Integer.parseInt(locationID);
              String query = "insert into AM_GMapCountryResourceRel values("+subhaid+","+loc+")";
              AMLog.logDiscoveryInfo(query);
              AMConnectionPool.executeUpdateStmt(query);
            } catch(NumberFormatException e) {
                AMLog.debug("***************No location or Invalid location specified.");
            }
            int result1 = 0;
            try
            {
                Vector forUpdate = new Vector();
                long id  = DBUtil.insertParentChildMapper(Integer.parseInt(haid),subhaid);
                String query = "insert into AM_PARENTCHILDMAPPER (RELATIONSHIPID,PARENTID,CHILDID) values("+id+","+Long.parseLong(haid)+","+subhaid+")";
                forUpdate.add(query);
                AMAttributesDependencyAdder adder=new AMAttributesDependencyAdder();
                adder.addDependentAttributes(Integer.parseInt(haid),subhaid);
            }catch(Exception exp){
                    exp.printStackTrace();
            }

            try
            {
                Vector<String> allOwners = new Vector<String>();
                // Each owner gets an owner row and a user-resource row. With SSO on a managed
                // server, a restricted owner's inserts are also written to the enterprise update
                // file.
                if(owner!=null)
                {
                    for(int i=0;i<owner.length;i++){
                          String insQuery = "insert into AM_HOLISTICAPPLICATION_OWNERS values(" + subhaid + "," + AMSecurityUtil.parseLong(owner[i]) + ")";
                          AMConnectionPool.executeUpdateStmt(insQuery);


                          RestrictedUsersViewUtil.insertIntoAMUserResourcesTable(Long.valueOf(owner[i]), (long) subhaid);
                          if (AMAutomaticPortChanger.isSsoEnabled() && EnterpriseUtil.isManagedServer && RestrictedUsersViewUtil.isRestrictedRole(owner[i])) {
                                EnterpriseUtil.addUpdateQueryToFile("insert into AM_USERRESOURCESTABLE  VALUES (" + Long.valueOf(owner[i]) + "," + Long.valueOf(subhaid) + ")");
                                EnterpriseUtil.addUpdateQueryToFile("insert into AM_HOLISTICAPPLICATION_OWNERS values(" + Long.valueOf(subhaid) + "," + Long.valueOf(owner[i]) + ")");
                          }
                    }

                    // Otherwise, when concurrent updates are enabled, the restricted owners
                    // gathered here are queued in usersToBeUpdatedInResourcesTable, together with
                    // whatever getParentMGsOwners adds for the new group.
                    if((!AMAutomaticPortChanger.isSsoEnabled() || !EnterpriseUtil.isManagedServer) && Constants.doConcurrentUserResourceUpdate) {
                        try {
                            for (int i = 0; i < owner.length; i++) {
                                if (RestrictedUsersViewUtil.isRestrictedRole(owner[i])) {
                                    allOwners.add(owner[i]);
                                }
                            }
                            RestrictedUsersViewUtil.getParentMGsOwners(allOwners, String.valueOf(subhaid));
                            if (!allOwners.isEmpty()) {
                                AMLog.logDiscoveryInfo("[HAIDManagerAction::(createGroup)]" + "ruser(s) : " + allOwners);
                                RestrictedUsersViewUtil.usersToBeUpdatedInResourcesTable.addAll(new ArrayList<String>(allOwners));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            try{
			      // The shared notifier is scheduled on the "main" scheduler to run immediately,
			      // carrying the new group's id and name.
			      if(mgNotifier.shouldNotify()){
			    	  	AMLog.logDiscoveryInfo("Monitor group creation notifier -"+mgNotifier);	

				    	 Hashtable toNotify = new Hashtable();
					      toNotify.put("MGID",Integer.toString(subhaid));
					      toNotify.put("MGNAME",applicationName);
					      toNotify.put("EventType","Updated");

					      mgNotifier.setProperties(toNotify);
					      Scheduler.getScheduler("main").scheduleTask(mgNotifier, System.currentTimeMillis());
				  }
           }
           catch(Exception e)
             {
                 AMLog.logDiscoveryInfo("Exception occurred while notifying the monitor group creation to the observers ; the mg with haid "+haid);
                 e.printStackTrace();
             }

           // A subgroup gets its own map view only when its parent group has one.
           String mapViewId = MGUtil.getMapViewIdForBSGId(haid);

            if(mapViewId != null){
                try {
                    AMLog.logDiscoveryInfo("Creating mapview for BSG subhaid "+subhaid);
                    MGUtil.createMVForBsg(Integer.toString(subhaid), "admin");
                    AMLog.logDiscoveryInfo("MapView for SubGroup Created !!");
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        }catch(Exception ex){
            ex.printStackTrace();
            // The exception is rethrown after logging, so createSubGroup's catch turns it into -1.
            throw ex;
        }
        return String.valueOf(subhaid);
  }
  	
}
