/*
 * Counts the resources of one Azure subscription by type and stores the counts as this monitor's
 * entry in a JSON array shared by all monitors. The constructor fixes the monitor's properties, id
 * and subscription. updateAzureMETrackDetails then gets credentials, makes one management API
 * call, and rewrites the shared array with this monitor's entry replaced.
 */
package com.me.apm.microsoftazure.inventory;

import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.appmanager.cloud.utils.CloudUtility;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.ProxyUtil;
import com.me.apm.microsoftazure.resources.util.AzureResourcesUtil;

/**
 * The subscription's resource inventory for usage tracking: per monitor the number of resources of each type, one
 * entry of the JSON array kept in METRACK_CLOUD under "AzureInventory" (unless global config cloudUsageStatistics is
 * false).
 */
public class AzureInventory
{
    private final Properties props;
    private final int resourceId;
    private final String subscriptionId;

    public AzureInventory(Properties props, int resourceId, String subscriptionId)
    {
        this.props = props;
        this.resourceId = resourceId;
        this.subscriptionId = subscriptionId;
    }

    public void updateAzureMETrackDetails() throws Exception
    {
        // Only an explicit "false", in any case, turns tracking off; a missing value lets it run.
        if ("false".equalsIgnoreCase(DBUtil.getGlobalConfigValue("cloudUsageStatistics")))//No I18N
        {
            return;
        }
        boolean isOAuth = "AzureOAuth".equalsIgnoreCase(props.getProperty("DiscoveryMode"));//No I18N
        // In OAuth mode, OAuthVal must parse as a long, otherwise NumberFormatException leaves the
        // method; outside OAuth mode, -1 stands for no provider.
        long providerId = isOAuth ? Long.parseLong(props.getProperty("OAuthVal")) : -1;//No I18N
        Properties apiProps = isOAuth ? new Properties() : AzureResourcesUtil.getAccessTokenProps(String.valueOf(resourceId), "MicrosoftAzure", props);//No I18N
        // With no bearer header, no token could be had, so nothing is fetched or stored.
        if (!isOAuth && apiProps.get("RequestHeaders") == null)
        {
            return;
        }
        HashMap<String, Properties> proxyChecks = new HashMap<String, Properties>();
        proxyChecks.put("management.azure.com", ProxyUtil.proxyCheck("management.azure.com"));//No I18N
        String response = CloudUtility.getResponse("management.azure.com", "G", "/subscriptions/" + subscriptionId + "/resources?api-version=2020-10-01", isOAuth, providerId, proxyChecks, null, false, apiProps);//No I18N
        if (StringUtils.isBlank(response))
        {
            AMLog.debug("Azure::MicrosoftAzure::ResID::" + resourceId + "::updateAzureMETrackDetails()::" + apiProps.getProperty("error"));//No I18N
            return;
        }
        // For example, three resources typed A, B, A give {A=2, B=1}; a resource with no type
        // field counts under the empty string.
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        JSONArray resources = new JSONObject(response).optJSONArray("value");//No I18N
        // If the response has no value array, the counts stay empty, and an entry with no types is
        // still stored.
        for (int i = 0; resources != null && i < resources.length(); i++)
        {
            counts.merge(resources.getJSONObject(i).optString("type"), 1, Integer::sum);//No I18N
        }
        // The array holds every monitor's entry, so it is read and written back as a whole.
        JSONArray inventory = com.adventnet.appmanager.cloud.utils.CloudInventoryUtil.getInstance().getLastUpdatedData("AzureInventory", resourceId);//No I18N
        if (inventory == null)
        {
            // Throwing keeps a failed read from replacing every other monitor's entry with this
            // one alone.
            throw new Exception("the stored AzureInventory could not be read");//No I18N
        }
        JSONArray updated = new JSONArray();
        for (int i = 0; i < inventory.length(); i++)
        {
            // This monitor's old entry is dropped so that a rerun replaces it instead of adding a
            // duplicate; entries lacking ResourceId read as -1 and are kept.
            if (inventory.getJSONObject(i).optInt("ResourceId", -1) != resourceId)//No I18N
            {
                updated.put(inventory.getJSONObject(i));
            }
        }
        // The date uses English month abbreviations whatever the server locale is.
        updated.put(new JSONObject().put("ResourceId", resourceId).put("SubscriptionId", subscriptionId).put("DateCollected", new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.ENGLISH).format(new Date())).put("ResourceTypes", new JSONObject(counts)));//No I18N
        PreparedStatement ps = null;
        try
        {
            // Upsert keyed on NAME: the first run inserts the row, and later runs replace its
            // VALUE.
            ps = AMConnectionPool.getPreparedStatement("insert into METRACK_CLOUD (NAME, VALUE) values (?,?) on conflict (NAME) do update set VALUE=excluded.VALUE");//No I18N
            ps.setString(1, "AzureInventory");//No I18N
            ps.setString(2, updated.toString());
            ps.executeUpdate();
        }
        finally
        {
            // The statement is closed even when the update throws, and the exception still reaches
            // the caller.
            AMConnectionPool.closePreparedStatement(ps);
        }
    }
}
