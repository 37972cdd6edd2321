/*
 * Stores agent configuration profiles in apm_agentconfig_profile and links them to monitors
 * through apm_agentconfig_profile_mapping, returning profiles as JSON objects built by
 * constructJsonFromProfileRow. Creating or updating a profile writes the row first, then hands its
 * settings to APMInsightUtil.customizeAgentConfigurationOfProfile under the profile id.
 * Associating a profile walks the given application ids, keeps those whose first instance matches
 * the profile's agent type, adds their instance ids, then batches mapping inserts or updates
 * before pushing the settings to the applications. Nearly every method catches its own exceptions
 * and returns null, an empty JSON or list, or -1 instead of throwing.
 */
package com.calvodex.apminsight.apm.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.FormatUtil;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public class APMInsightAgentConfigProfileUtil {
    
    /**
     * Passing null drops the AGENT_TYPE filter, so every profile of every agent type is returned.
     */
    public static List<JSONObject> getAPMAgentConfigurationProfilesList() {
        return getAPMAgentConfigurationProfilesList(null);
    }
	
    /**
     * Makes sure a default profile exists for agentType before inserting the new one, which is
     * always stored with IS_DEFAULT false; agentConfig may be an AgentConfigInfo or a raw
     * JSONObject.
     */
    public static JSONObject createNewAPMAgentConfigurationProfile(String profileName, String agentType, Object agentConfig) {
        //Create a Default for that Agent type if not exists
        checkAndCreateDefaultAPMAgentConfigurationProfile(agentType);
        
        return createAPMAgentConfigurationProfile(profileName, agentType, false, agentConfig);
    }
    
    public static JSONObject checkAndCreateDefaultAPMAgentConfigurationProfile(String agentType){
        
        // A null result here means either no default row or a failed query; both cases lead to a
        // new default being created.
        JSONObject defaultProfile = getDefaultAPMAgentConfigurationProfile(agentType);
        if(defaultProfile == null){
            return createDefaultAPMAgentConfigurationProfile(agentType);
        } else {
            return defaultProfile;
        }
    }
    
    /**
     * Returns the first row with IS_DEFAULT true for the type, or null when there is none or the
     * query throws.
     */
    public static JSONObject getDefaultAPMAgentConfigurationProfile(String agentType) {

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = AMConnectionPool.getPreparedStatement("SELECT * FROM apm_agentconfig_profile WHERE AGENT_TYPE=? AND IS_DEFAULT=?");
            ps.setString(1, agentType);
            ps.setBoolean(2, true);

            rs = ps.executeQuery();
            if(rs.next()) {
                return constructJsonFromProfileRow(rs);
            }
            AMLog.debug("[APMInsightAgentConfigProfileUtil] : [getDefaultAPMAgentConfigurationProfile] ResultSet return empty");
        } catch (Exception e) {
            AMLog.debug("[APMInsightAgentConfigProfileUtil] : [getDefaultAPMAgentConfigurationProfile] Exception in getting default APM Agent configuration profile."
                        + "Error Message : "+e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            AMConnectionPool.closeResultSet(rs);
            AMConnectionPool.closePreparedStatement(ps);
        }
        return null;
    }


	/**
	 * Builds a full profile JSON for each row, including the agent config loaded per profile id,
	 * so each row costs one extra lookup; the list is empty when nothing matches or an error
	 * occurs.
	 */
	public static List<JSONObject> getAPMAgentConfigurationProfilesList(String agentType) {

        List<JSONObject> profilesList = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            StringBuffer query = new StringBuffer("SELECT * FROM apm_agentconfig_profile ");
            // Only the filtered form binds a parameter; with a null type the bare SELECT returns
            // all profiles.
            if(agentType != null){
                query.append("WHERE AGENT_TYPE=?");
                ps = AMConnectionPool.getPreparedStatement(query.toString());
                ps.setString(1, agentType);
            } else {
                ps = AMConnectionPool.getPreparedStatement(query.toString());
            }

            rs = ps.executeQuery();
            if (rs.next()) {
                do {
                    profilesList.add(constructJsonFromProfileRow(rs));
                } while (rs.next());
            } else {
                AMLog.debug("[APMInsightAgentConfigProfileUtil] : [getAPMAgentConfigurationProfilesList] ResultSet return empty");
            }
        } catch (Exception e) {
            AMLog.debug("[APMInsightAgentConfigProfileUtil] : [getAPMAgentConfigurationProfilesList] Exception in getting APM agent configuration profiles list."
                        + "Error Message : "+e.getMessage());
            e.printStackTrace();
        } finally {
            AMConnectionPool.closeResultSet(rs);
            AMConnectionPool.closePreparedStatement(ps);
        }
        return profilesList;
    }

    /**
     * Names the profile after the agent type, except that "PHP" is named as PHP_LINUX: agentType
     * "PHP" gives "Default profile-PHP_LINUX" while AGENT_TYPE is still stored as "PHP". The
     * settings come from a new AgentConfigInfo built from InstanceType.valueOf(agentType), so
     * agentType must be a name that valueOf accepts, and this call sits outside any try block.
     */
    public static JSONObject createDefaultAPMAgentConfigurationProfile(String agentType) {
        
        return createAPMAgentConfigurationProfile("Default profile-"
                    +(agentType.equals("PHP") ? "PHP_LINUX" : agentType), agentType, true, new AgentConfigInfo(InstanceType.valueOf(agentType)));
    }

	/**
	 * Returns the new profile's JSON, or an empty JSON when the insert changes no row, the row
	 * cannot be read back, or any step throws.
	 */
	public static JSONObject createAPMAgentConfigurationProfile(String profileName, String agentType, Boolean isDefault, Object agentConfiguration) {
        
        JSONObject profileJson = new JSONObject();
        PreparedStatement psForInsert = null;
        PreparedStatement psForSelect = null;
        ResultSet rs = null;

        try {
			psForInsert = AMConnectionPool.getPreparedStatement("INSERT INTO apm_agentconfig_profile (PROFILE_NAME,AGENT_TYPE,IS_DEFAULT) VALUES (?,?,?)");
            psForInsert.setString(1, profileName);
            psForInsert.setString(2, agentType);
            psForInsert.setBoolean(3, isDefault);

            int result = psForInsert.executeUpdate();
            if(result > 0){
                // The insert does not return the generated key, so the new row is found again as
                // the highest PROFILE_ID with the same name and type. If two profiles share that
                // pair, the latest one is picked.
                psForSelect = AMConnectionPool.getPreparedStatement("SELECT * FROM apm_agentconfig_profile WHERE PROFILE_ID=(select max(PROFILE_ID) from apm_agentconfig_profile WHERE PROFILE_NAME=? and AGENT_TYPE=?)");
                psForSelect.setString(1, profileName);
                psForSelect.setString(2, agentType);
                
                rs = psForSelect.executeQuery();
                if(rs.next()) {
                    Long profileId = rs.getLong("PROFILE_ID");
                    AgentConfigInfo agentConfig;
                    // A JSONObject argument is first reshaped by formatAgentConfigJson, which
                    // removes the known keys from it; any other non-AgentConfigInfo type fails at
                    // the cast and ends in the catch block.
                    if (agentConfiguration instanceof AgentConfigInfo) {
                        agentConfig = (AgentConfigInfo) agentConfiguration;
                    } else {
                        agentConfig = new AgentConfigInfo(formatAgentConfigJson((JSONObject)agentConfiguration));
                    }
                    //Adding Agent Configuration
                    APMInsightUtil.customizeAgentConfigurationOfProfile(profileId, InstanceType.valueOf(agentType), agentConfig.getConfigAsMap(),
                            agentConfig.getAgentSpecificConfig(), false);

                    // The row JSON is built only after the configuration call, and it reloads the
                    // agent config by profile id.
                    profileJson = constructJsonFromProfileRow(rs);
                } else {
                    AMLog.debug("[APMInsightAgentConfigProfileUtil] : [createAPMAgentConfigurationProfile] Created Profile Select Query ResultSet return empty");
                }
            } else {
                AMLog.debug("[APMInsightAgentConfigProfileUtil] : [createAPMAgentConfigurationProfile] Profile not get created");
            }
        } catch (Exception e) {
            AMLog.debug("[APMInsightAgentConfigProfileUtil] : [createAPMAgentConfigurationProfile] Exception in creating a new APM Agent Config Profile."
                        + "Error Message : "+e.getMessage());
            e.printStackTrace();
        } finally {
            AMConnectionPool.closeResultSet(rs);
            AMConnectionPool.closePreparedStatement(psForInsert);
            AMConnectionPool.closePreparedStatement(psForSelect);
        }
        return profileJson;
    }

    /**
     * Declared to throw, but errors are caught and logged and null is returned, the same as for an
     * id with no row. Callers must check for null.
     */
    public static JSONObject getAPMAgentConfigurationProfileById(Long apmAgentConfigProfileId) throws Exception {

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = AMConnectionPool.getPreparedStatement("SELECT * FROM apm_agentconfig_profile WHERE PROFILE_ID=?");
            ps.setLong(1, apmAgentConfigProfileId);

            rs = ps.executeQuery();
            if(rs.next()) {
                return constructJsonFromProfileRow(rs);
            }
            AMLog.debug("[APMInsightAgentConfigProfileUtil] : [getAPMAgentConfigurationProfileById] ResultSet return empty");
        } catch (Exception e) {
            AMLog.debug("[APMInsightAgentConfigProfileUtil] : [getAPMAgentConfigurationProfileById] Exception in getting APM Agent configuration profile by profile Id."
                        + "Error Message : "+e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            AMConnectionPool.closeResultSet(rs);
            AMConnectionPool.closePreparedStatement(ps);
        }
        return null;
	}

    public static List<JSONObject> getAPMAgentConfigurationProfilesListShort() {
        return getAPMAgentConfigurationProfilesListShort(null);
    }

    /**
     * With a type filter the query is SELECT *; without one it also computes USED_BY, the number
     * of mapped resources that are AM_ManagedObject rows of type 'APM-Insight-Application'.
     * Instance mappings are therefore not counted.
     */
    public static List<JSONObject> getAPMAgentConfigurationProfilesListShort(String agentType) {

        List<JSONObject> profilesShortList = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            if(agentType != null){
                ps = AMConnectionPool.getPreparedStatement("SELECT * FROM apm_agentconfig_profile WHERE AGENT_TYPE=?");
                ps.setString(1, agentType);
            } else {
                //Sub Query to get Used By count
                ps = AMConnectionPool.getPreparedStatement("SELECT PROFILE_ID,PROFILE_NAME,AGENT_TYPE,IS_DEFAULT,"
                        +"(SELECT COUNT(*) FROM apm_agentconfig_profile_mapping PM"
                        +" WHERE PM.PROFILE_ID=P.PROFILE_ID AND PM.RESOURCEID IN (SELECT RESOURCEID FROM AM_ManagedObject MO WHERE TYPE='APM-Insight-Application')) AS USED_BY "
                        +"FROM apm_agentconfig_profile P");
            }
                
            rs = ps.executeQuery();
            if(rs.next()) {
                do {
                    JSONObject shortJson = new JSONObject();
                    shortJson.put("id", rs.getLong("PROFILE_ID"));
                    shortJson.put("name", rs.getString("PROFILE_NAME"));
                    shortJson.put("type", rs.getString("AGENT_TYPE"));
                    shortJson.put("is_default", rs.getBoolean("IS_DEFAULT"));
                    // The unfiltered query returns exactly five columns, the fifth being USED_BY,
                    // so the column-count test adds used_by only for that query shape.
                    if(rs.getMetaData().getColumnCount() > 4) shortJson.put("used_by", rs.getString("USED_BY"));
                    profilesShortList.add(shortJson);
                } while (rs.next());    
            } else {
                AMLog.debug("[APMInsightAgentConfigProfileUtil] : [getAPMAgentConfigurationProfilesListShort] ResultSet return empty");
            }
        } catch (Exception e) {
            AMLog.debug("[APMInsightAgentConfigProfileUtil] : [getAPMAgentConfigurationProfilesListShort] Exception in getting APM agent configuration profiles short list."
                        + "Error Message : "+e.getMessage());
            e.printStackTrace();
        } finally {
            AMConnectionPool.closeResultSet(rs);
            AMConnectionPool.closePreparedStatement(ps);
        }
        return profilesShortList;
    }

    /**
     * Unlike getAPMAgentConfigurationProfileById, this loads no agent config and returns an empty
     * JSON, not null, when the id has no row or the query fails.
     */
    public static JSONObject getAPMAgentConfigurationProfileShortById(Long profileId) {

        JSONObject shortJson = new JSONObject();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
			ps = AMConnectionPool.getPreparedStatement("SELECT * FROM apm_agentconfig_profile WHERE PROFILE_ID=?");
            ps.setLong(1, profileId);

            rs = ps.executeQuery();
            if(rs.next()) {
                shortJson.put("id", rs.getLong("PROFILE_ID"));
                shortJson.put("name", rs.getString("PROFILE_NAME"));
                shortJson.put("type", rs.getString("AGENT_TYPE"));
                shortJson.put("is_default", rs.getBoolean("IS_DEFAULT"));
            }
        } catch (Exception e) {
            AMLog.debug("[APMInsightAgentConfigProfileUtil] : [getAPMAgentConfigurationProfileShortById] Exception in getting APM agent configuration profile by id."
                        + "Error Message : "+e.getMessage());
            e.printStackTrace();
        } finally {
            AMConnectionPool.closeResultSet(rs);
            AMConnectionPool.closePreparedStatement(ps);
        }
        return shortJson;
    }

    /**
     * Takes the four fields out of inputJson, so the caller's object loses those keys.
     * agent_config must be present as a JSONObject, because formatAgentConfigJson reads from it
     * directly.
     */
    public static JSONObject updateAPMAgentConfigProfile(Long profileId, JSONObject inputJson) throws Exception {

        String profileName = (String) inputJson.remove("profile_name");
        String agentType = (String) inputJson.remove("agent_type");
        Boolean isDefault = (Boolean) inputJson.remove("is_default");
        AgentConfigInfo configInfo = new AgentConfigInfo(formatAgentConfigJson((JSONObject) inputJson.remove("agent_config")));

        return updateAPMAgentConfigProfile(profileId, profileName, agentType, isDefault, configInfo);
    }

    /**
     * isDefault is unboxed by setBoolean, so it must not be null. If no row has profileId, an
     * empty JSON is returned and no configuration is written.
     */
    public static JSONObject updateAPMAgentConfigProfile(Long profileId, String profileName, String agentType, Boolean isDefault, AgentConfigInfo agentConfig) throws Exception { 

        JSONObject profileJson = new JSONObject();
        PreparedStatement ps = null;

        try {
			ps = AMConnectionPool.getPreparedStatement("UPDATE apm_agentconfig_profile SET PROFILE_NAME=?,AGENT_TYPE=?,IS_DEFAULT=? WHERE PROFILE_ID=?");
            ps.setString(1, profileName);
            ps.setString(2, agentType);
            ps.setBoolean(3, isDefault);
            ps.setLong(4, profileId);

            int result = ps.executeUpdate();
            if (result > 0) {
                // A null agentConfig still allows the row update; only the stored settings are
                // left untouched.
                if (agentConfig != null) {
                    APMInsightUtil.customizeAgentConfigurationOfProfile(profileId, InstanceType.valueOf(agentType), agentConfig.getConfigAsMap(),
                            agentConfig.getAgentSpecificConfig(), true);
                } else {
                    AMLog.debug("[APMInsightAgentConfigProfileUtil] : [updateAPMAgentConfigProfile] Profile Agent Config not updated");
                }
                // The result is re-read from the database rather than built from the arguments, so
                // it shows the stored state; it can be null if that read fails.
                profileJson = getAPMAgentConfigurationProfileById(profileId);
            } else {
                AMLog.debug("[APMInsightAgentConfigProfileUtil] : [updateAPMAgentConfigProfile] Profile not get updated");
            }
        } catch (Exception e) {
            AMLog.debug("[APMInsightAgentConfigProfileUtil] : [updateAPMAgentConfigProfile] Exception in updating APM agent configuration profile."
                        + "Error Message : "+e.getMessage());
            e.printStackTrace();
        } finally {
            AMConnectionPool.closePreparedStatement(ps);
        }
        return profileJson;
    }
    
    /**
     * Turns a settings JSON into the flat form that AgentConfigInfo is built from, and removes
     * every known key from the input as it goes. Whatever keys are left become the
     * agent_specific_info string. For example,
     * {"apdex.threshold":0.5,"sql.capture.enabled":true,"x":"y"} gives apdex.threshold 0.5,
     * sql.capture.enabled 1, every other flag 0 except show.instance.port.number 1, null for the
     * absent numeric keys, and agent_specific_info {"x":"y"}.
     */
    private static JSONObject formatAgentConfigJson(JSONObject json) {
        JSONObject agentConfigJson = new JSONObject();
        // Every reshaped config gets the current time as last.modified.time, whatever the input
        // held.
        agentConfigJson.put("last.modified.time", System.currentTimeMillis());
        agentConfigJson.put("apdex.threshold", json.remove("apdex.threshold"));
        // Flag values must be Booleans, since a non-null value is cast to boolean. A missing key
        // gives 0 and is not removed; a present key is removed whether it is true or false.
        agentConfigJson.put("sql.capture.enabled", json.get("sql.capture.enabled") != null && (boolean)json.remove("sql.capture.enabled") ? 1l: 0l);
        agentConfigJson.put("transaction.trace.enabled", json.get("transaction.trace.enabled") != null && (boolean)json.remove("transaction.trace.enabled") ? 1l: 0l);
        agentConfigJson.put("transaction.trace.threshold", json.remove("transaction.trace.threshold"));
        agentConfigJson.put("transaction.trace.sql.parametrize",json.get("transaction.trace.sql.parametrize") != null && (boolean)json.remove("transaction.trace.sql.parametrize") ? 1l: 0l);
        agentConfigJson.put("transaction.trace.sql.stacktrace.threshold", json.remove("transaction.trace.sql.stacktrace.threshold"));
        agentConfigJson.put("autoupgrade.enabled", json.get("autoupgrade.enabled") != null && (boolean)json.remove("autoupgrade.enabled") ? 1l: 0l);
        agentConfigJson.put("transaction.tracking.request.interval", json.remove("transaction.tracking.request.interval"));
        // This flag alone defaults to 1 when absent: a missing key gives 1, false gives 0 and true
        // gives 1.
        agentConfigJson.put("show.instance.port.number",json.get("show.instance.port.number") != null ? (boolean)json.remove("show.instance.port.number") ? 1l: 0l :1l);
        agentConfigJson.put("down.alert.enabled", json.get("down.alert.enabled") != null && (boolean)json.remove("down.alert.enabled") ? 1l: 0l);

        // Serialized only after all known keys are removed, so the string holds just the leftover
        // keys.
        agentConfigJson.put("agent_specific_info", json.toJSONString());
        return agentConfigJson;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject constructJsonFromProfileRow(ResultSet rs) throws SQLException {
        JSONObject profileJson = new JSONObject();
        try {
            Long profileId =  rs.getLong("PROFILE_ID");
            profileJson.put("profile_id", profileId);
            profileJson.put("profile_name", rs.getString("PROFILE_NAME"));
            profileJson.put("agent_type", rs.getString("AGENT_TYPE"));
            profileJson.put("is_default", rs.getBoolean("IS_DEFAULT"));

            AgentConfigInfo agentConfig = APMInsightDBUtil.getAgentConfigForAgentConfigProfileId(profileId);
            // agent_config uses getConfigAsMapForAgent, while the create and update paths write
            // from getConfigAsMap.
            profileJson.put("agent_config", agentConfig.getConfigAsMapForAgent());
            profileJson.put("agent_specific_info", agentConfig.getAgentSpecificConfig());

        } catch (Exception e) {
            AMLog.debug("[APMInsightAgentConfigProfileUtil] : [constructJsonFromProfileRow] Exception in Profile JSON creation."
                        + "Error Message : "+e.getMessage());
            e.printStackTrace();
        }
        return profileJson;
    }
    
	/**
	 * Returns mapped resource ids that have no apm_instances row, which leaves out instance
	 * mappings. An empty result is what allows deleteApmAgentConfigurationProfile to proceed.
	 */
	public static List<Long> getAssociatedApplicationsList(Long apmAgentConfigProfileId) {

        List<Long> applicationsList = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // The LEFT JOIN with ai.RESOURCEID IS NULL keeps only mappings whose resource has no
            // matching row in apm_instances.
            ps = AMConnectionPool.getPreparedStatement("SELECT ap.RESOURCEID FROM apm_agentconfig_profile_mapping ap LEFT JOIN apm_instances ai on ap.RESOURCEID=ai.RESOURCEID " +
                    "WHERE ap.PROFILE_ID=? and ai.RESOURCEID is NULL");
            ps.setLong(1, apmAgentConfigProfileId);

            rs = ps.executeQuery();
            while (rs.next()) {
                applicationsList.add(rs.getLong("RESOURCEID"));
            }
        } catch (Exception e) {
            AMLog.debug("[APMInsightAgentConfigProfileUtil] : [getAssociatedApplicationsList] Exception in getting Application Ids associated with an "
                       + "APM Agent Configuration Profile."
                        + "Error Message : "+e.getMessage());
            e.printStackTrace();
        } finally {
            AMConnectionPool.closeResultSet(rs);
            AMConnectionPool.closePreparedStatement(ps);
        }
        return applicationsList;
    }

	/**
	 * Refuses to delete while any non-instance resource is still mapped, and returns a JSON
	 * holding only a localized message. Otherwise it returns the profile as it was before
	 * deletion; that value can be null if the lookup fails.
	 */
	public static JSONObject deleteApmAgentConfigurationProfile(Long profileId) throws Exception {

        JSONObject profileJson = new JSONObject();
        List<Long> applicationsList = getAssociatedApplicationsList(profileId);
        if (applicationsList.isEmpty()) {
            PreparedStatement ps = null;
            try {
                // Read before the DELETE, since the row cannot be loaded afterwards.
                profileJson = getAPMAgentConfigurationProfileById(profileId);

                ps = AMConnectionPool.getPreparedStatement("DELETE FROM apm_agentconfig_profile WHERE PROFILE_ID=?");
                ps.setLong(1, profileId);

                int result = ps.executeUpdate();
                if (result > 0) {
                    // Stored configuration keyed by the profile id string is removed only when the
                    // DELETE actually removed a row.
                    InsightUtilApi.deleteAgentConfiguration(profileId.toString(),"PROFILEID_VS_CONFIG_INFO");
                } else {
                    AMLog.debug("[APMInsightAgentConfigProfileUtil] : [deleteApmAgentConfigurationProfile] Profile not get deleted");
                }
            } catch (Exception e) {
                AMLog.debug("[APMInsightAgentConfigProfileUtil] : [deleteApmAgentConfigurationProfile] Exception in Deleting APM Agent Configuration Profile."
                            + "Error Message : "+e.getMessage());
                e.printStackTrace();
            } finally {
                AMConnectionPool.closePreparedStatement(ps);
            }
        } else {
            profileJson.put("message", FormatUtil.getString("am.admin.config.discoverdc.agentprofile.delete.associate.failure.message"));
        }
        return profileJson;
    }
    
    /**
     * Returns the PROFILE_ID of the first mapping row for resId. It returns -1 when the resource
     * has no mapping or the query fails, so callers must treat -1 as "none".
     */
    public static Long getAssociatedAPMAgentConfigProfileId(Long resId) {

        Long profileId = -1l;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = AMConnectionPool.getPreparedStatement("SELECT PROFILE_ID FROM apm_agentconfig_profile_mapping WHERE RESOURCEID=?");
            ps.setLong(1, resId);

            rs = ps.executeQuery();
            if (rs.next()) {
                profileId = rs.getLong("PROFILE_ID");
            } else {
                AMLog.debug("[APMInsightAgentConfigProfileUtil] : [getAssociatedAPMAgentConfigProfileId] ResultSet return empty");
            }
        } catch (Exception e) {
            AMLog.debug("[APMInsightAgentConfigProfileUtil] : [getAssociatedAPMAgentConfigProfileId]"
                         + " Exception while getting APM agent configuration profile id associated with a monitor."
                        + "Error Message : "+e.getMessage());
            return profileId;
        } finally {
            AMConnectionPool.closeResultSet(rs);
            AMConnectionPool.closePreparedStatement(ps);
        }
        return profileId;
    }

    /**
     * The list overload removes unmatched ids from the list it receives, so the single id is
     * wrapped in a new mutable ArrayList.
     */
    public static void associateConfigProfileWithMonitor(Long profileId, Long appId) throws Exception {
        List<Long> monitorIds = new ArrayList<>();
        monitorIds.add(appId);
        associateConfigProfileWithMonitor(profileId, monitorIds);
    }

	/**
	 * appIds must be mutable, because applications whose type does not match the profile are
	 * removed from the caller's list. A null profileId returns without any change. Worked case:
	 * apps [10, 20], where 10 matches with instances 11 and 12 and 20 does not, gives mapped ids
	 * [10, 11, 12], and appIds ends as [10].
	 */
	public static void associateConfigProfileWithMonitor(Long profileId, List<Long> appIds) {

        PreparedStatement psForUpdate = null;
        PreparedStatement psForInsert=null;
        PreparedStatement psForSelect = null;
        ResultSet rs = null;

        try {
            if (profileId == null) {
                AMLog.debug("[APMInsightAgentConfigProfileUtil] : [associateConfigProfileWithMonitor] Requested Profile Id details not found");
                return;
            }
            JSONObject profileJSON = APMInsightAgentConfigProfileUtil.getAPMAgentConfigurationProfileById(profileId);
            String agentType=(String) profileJSON.get("agent_type");
            // The loop walks a copy because it removes elements from appIds and monitorIds, and
            // removing from the list being iterated would throw ConcurrentModificationException.
            List<Long> appIdListCopy=new ArrayList<>(appIds);
            List<Long> monitorIds=new ArrayList<>();
            monitorIds.addAll(appIds);
            for(Long appId:appIdListCopy) {
                ApplicationInfo appInfo=APMInsightDBUtil.getApplicationInfo(appId);
                // Only the first instance's type is compared with the profile's agent_type. An
                // application with no instances throws here, and the catch ends the whole call
                // before any mapping is written.
                if(appInfo.getInstances()[0].getiType().name().equals(agentType)) {
                    monitorIds.addAll(APMInsightAgentConfigProfileUtil.getInstanceResourceIds(appId));
                }
                else{
                    // appId is a Long, so remove(Object) drops the matching value rather than
                    // removing by index.
                    monitorIds.remove(appId);
                    appIds.remove(appId);
                }
            }

            psForInsert=AMConnectionPool.getPreparedStatement("INSERT INTO apm_agentconfig_profile_mapping (PROFILE_ID,RESOURCEID) VALUES  (?,?)");
            psForUpdate=AMConnectionPool.getPreparedStatement("UPDATE apm_agentconfig_profile_mapping SET PROFILE_ID=? WHERE RESOURCEID=?");
            
            //Get Associated Resource Ids from db
            psForSelect = AMConnectionPool.getPreparedStatement("SELECT RESOURCEID FROM apm_agentconfig_profile_mapping");
            rs = psForSelect.executeQuery();
            // All existing mappings are read once, so each resource can be routed to UPDATE if
            // already mapped or INSERT if new, keeping one mapping row per resource.
            List<Long> mappedResIds = new ArrayList<>();
            while (rs.next()) mappedResIds.add(rs.getLong(1));
            
            //Check for update and insert data based on resource Id
            for (Long resId : monitorIds) {
                if (mappedResIds.contains(resId)) {
                    psForUpdate.setLong(1, profileId);
                    psForUpdate.setLong(2, resId);
                    psForUpdate.addBatch();
                } else {
                    psForInsert.setLong(1, profileId);
                    psForInsert.setLong(2, resId);
                    psForInsert.addBatch();
                }
            }

            // Both batches run even if one is empty. The summed update counts should equal one per
            // resource; a mismatch is only logged and does not stop the configuration push.
            int executeCount = Arrays.stream(psForInsert.executeBatch()).sum() + Arrays.stream(psForUpdate.executeBatch()).sum();
            if (executeCount != monitorIds.size()){
                AMLog.debug("[APMInsightAgentConfigProfileUtil] : [associateConfigProfileWithMonitor] Some monitor association with "
                            + "profile got failed during batch update");
            }
            JSONObject configJson=new JSONObject();
            // Merges the profile's settings and its agent-specific map into one JSON and reshapes
            // it with formatAgentConfigJson, so the specific keys end up in agent_specific_info
            // again. agent_specific_info must be a JSONObject for the cast.
            configJson.putAll((Map)profileJSON.get("agent_config"));
            configJson.putAll((JSONObject)profileJSON.get("agent_specific_info"));
            // Only the filtered application ids are passed here, not the instance ids that were
            // mapped above.
            APMInsightUtil.customizeAssociatedMonitorsAgentConfiguration(appIds, profileId,"customize.agentconfig",new AgentConfigInfo(formatAgentConfigJson(configJson)));
            
        } catch (Exception e) {
            AMLog.debug("[APMInsightAgentConfigProfileUtil] : [associateConfigProfileWithMonitor] Exception in associating profile with monitors."
                        + "Error Message : "+e.getMessage());
            e.printStackTrace();
        } finally {
            AMConnectionPool.closePreparedStatement(psForSelect);
            AMConnectionPool.closePreparedStatement(psForInsert);
            AMConnectionPool.closePreparedStatement(psForUpdate);
            AMConnectionPool.closeResultSet(rs);
        }
    }

    @SuppressWarnings("unchecked")
	public static List<JSONObject> getProfileUsedMOAPMInsightApplications(Long profileId) {


        List<JSONObject> moList = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try {
            ps =  AMConnectionPool.getPreparedStatement("SELECT * FROM AM_ManagedObject "
                    +"WHERE RESOURCEID in (SELECT RESOURCEID FROM apm_agentconfig_profile_mapping WHERE PROFILE_ID=?)");

            ps.setLong(1,profileId);
            rs = ps.executeQuery();
			if (rs.next()) {
					do {
						JSONObject modetails = new JSONObject();
                        modetails.put("id", rs.getLong("RESOURCEID"));
                        modetails.put("name", rs.getString("RESOURCENAME"));
						modetails.put("displayname", rs.getString("DISPLAYNAME"));
						modetails.put("type", rs.getString("type"));
						moList.add(modetails);
					} while (rs.next());
			}
        }
        catch(Exception e) {
            AMLog.debug("[APMInsightAgentConfigProfileUtil] : [getMOAPMInsightApplications] "
                        + "Exception while getting profile used applications."
                        + "Error Message : "+e.getMessage());
            e.printStackTrace();
        }
        finally {
            AMConnectionPool.closeResultSet(rs);
            AMConnectionPool.closePreparedStatement(ps);
        }
        return moList;
    }
    
    /**
     * resIds is a comma-separated id string such as "5, 7", which becomes IN (5,7). Each token is
     * parsed with Long.parseLong, so the query text can only hold numbers. A blank, null or
     * non-numeric input throws before any query runs and yields an empty list. A profile id is
     * returned once per matching mapping row, so repeats are possible.
     */
    public static List<Long> getMonitorsAssociatedProfileIdAsList(String resIds) {

        List<Long> profileIdList = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            StringBuffer queryForGetAssociatedProfileId = new StringBuffer("SELECT PROFILE_ID FROM apm_agentconfig_profile_mapping WHERE RESOURCEID IN (");
            //Only numeric resource ids are put into the query
            String[] ids = resIds.split(",");
            for (int i = 0; i < ids.length; i++) {
                queryForGetAssociatedProfileId.append(i > 0 ? "," : "").append(Long.parseLong(ids[i].trim()));
            }
            queryForGetAssociatedProfileId.append(")");

            ps = AMConnectionPool.getPreparedStatement(queryForGetAssociatedProfileId.toString());

            rs = ps.executeQuery();
            while (rs.next()) {
                profileIdList.add(rs.getLong("PROFILE_ID"));
            }
        } catch(Exception e){
            AMLog.debug("[APMInsightAgentConfigProfileUtil] : [getMonitorsAssociatedProfileIdAsList] Exception while getting APM agent configuration profile ids associated with monitors."
                        + "Error Message : "+e.getMessage());
        }  finally {
            AMConnectionPool.closeResultSet(rs);
            AMConnectionPool.closePreparedStatement(ps);
        }
        return profileIdList;
    }
    
    public static List<String> getMonitorsAgentTypeAsList (String resIds) {

        List<String> agentTypes = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            // Uses the same numeric IN-list building as the profile id lookup. DISTINCT gives each
            // instance type once, and ids with no apm_instances row add nothing.
            StringBuffer queryForGetAssociatedProfileId = new StringBuffer("SELECT DISTINCT(TYPE) FROM apm_instances WHERE RESOURCEID IN (");
            //Only numeric resource ids are put into the query
            String[] ids = resIds.split(",");
            for (int i = 0; i < ids.length; i++) {
                queryForGetAssociatedProfileId.append(i > 0 ? "," : "").append(Long.parseLong(ids[i].trim()));
            }
            queryForGetAssociatedProfileId.append(")");

            ps = AMConnectionPool.getPreparedStatement(queryForGetAssociatedProfileId.toString());

            rs = ps.executeQuery();
            while (rs.next()) {
                agentTypes.add(rs.getString("TYPE"));
            }
        } catch(Exception e){
            AMLog.debug("[APMInsightAgentConfigProfileUtil] : [getMonitorsAgentTypeAsList] Exception while getting monitors agent type."
                        + "Error Message : "+e.getMessage());
        }  finally {
            AMConnectionPool.closeResultSet(rs);
            AMConnectionPool.closePreparedStatement(ps);
        }
        return agentTypes;
    }

	/**
	 * Returns the resource ids of all instances whose APPLICATIONID is appId, which
	 * associateConfigProfileWithMonitor maps alongside the application. The list is empty when
	 * there are none or the query fails.
	 */
	public static List<Long> getInstanceResourceIds(Long appId) {

        List<Long> instanceIds = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            String instanceIdquery = "SELECT RESOURCEID FROM apm_instances WHERE APPLICATIONID = ?";
            ps = AMConnectionPool.getPreparedStatement(instanceIdquery);
            ps.setLong(1, appId);

            rs = ps.executeQuery();
            while(rs.next()) {
                instanceIds.add(rs.getLong("RESOURCEID"));
            }
        } catch (Exception e) {
            AMLog.debug("[APMInsightAgentConfigProfileUtil] : [getInstanceResourceIds] Exception while getting instance Ids. "
                        + "Error Message : "+e.getMessage());
        } finally {
            AMConnectionPool.closeResultSet(rs);
            AMConnectionPool.closePreparedStatement(ps);
        }
        return instanceIds;
    }
    
}
