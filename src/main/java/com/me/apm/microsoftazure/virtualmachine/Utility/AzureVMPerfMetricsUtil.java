package com.me.apm.microsoftazure.virtualmachine.Utility;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.appmanager.cloud.utils.CloudUtility;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.ProxyUtil;
import com.me.apm.microsoftazure.resources.constants.AzureResourcesConstants;
import com.me.apm.server.powershell.util.PowershellUtil;

/**
 * Guest OS counters of an Azure VM (Windows, through PowerShell against its public IP) and the counters its
 * diagnostics agent writes to the WADMetrics tables of its storage account (Azure Table storage, Shared Key Lite).
 */
public class AzureVMPerfMetricsUtil
{
    private static final long TICKS_AT_EPOCH = 621355968000000000L;
    private static final long TEN_DAYS_TICKS = 10L * 24 * 3600 * 10000000L;

    /** The guest OS counters script's output ("" off Windows). */
    public static String getAzureVMCountersScriptOutput(Properties props)
    {
        if (!System.getProperty("os.name", "").toLowerCase().startsWith("windows"))//No I18N
        {
            return "";
        }
        props.setProperty("HostName", props.getProperty("publicIP"));//No I18N
        String output = PowershellUtil.getPSOutput(props, "AzureVMCounters.ps1", true, props.getProperty("alreadyAddedServices", ""), props.getProperty("GetServices", "false"), 120);//No I18N
        return output == null ? "" : output;
    }

    /** The first key of the named storage account of the subscription; "" when the account or its keys can't be had. */
    public String getStorageAccountForVM(String subscriptionId, String resourceId, Properties apiProps, boolean isOAuth, long providerId, HashMap<String, Properties> proxyChecks, String storageAccountName)
    {
        try
        {
            String list = CloudUtility.getResponse("management.azure.com", "G", "/subscriptions/" + subscriptionId + "/providers/Microsoft.Storage/storageAccounts?api-version=2021-01-01", isOAuth, providerId, proxyChecks, null, false, apiProps);//No I18N
            JSONArray accounts = StringUtils.isBlank(list) ? null : new JSONObject(list).optJSONArray("value");//No I18N
            for (int i = 0; accounts != null && i < accounts.length(); i++)
            {
                JSONObject account = accounts.getJSONObject(i);
                if (storageAccountName.equalsIgnoreCase(account.optString("name")))//No I18N
                {
                    String keys = CloudUtility.getResponse("management.azure.com", "P", account.optString("id") + "/listKeys?api-version=2021-01-01", isOAuth, providerId, proxyChecks, "", true, apiProps);//No I18N
                    JSONArray keyList = StringUtils.isBlank(keys) ? null : new JSONObject(keys).optJSONArray("keys");//No I18N
                    return keyList != null && keyList.length() > 0 ? keyList.getJSONObject(0).optString("value") : "";//No I18N
                }
            }
        }
        catch (Exception e)
        {
            AMLog.debug("Azure::AzureVirtualMachine::ResID::" + resourceId + "::getStorageAccountForVM()::" + e.getMessage());//No I18N
        }
        return "";
    }

    /**
     * The latest average of each known counter the agent wrote for the VM in the last 30 minutes, by attribute name;
     * on failure storageAccProps "error" is set.
     */
    public Hashtable<String, Double> getDiagnosticMetrics(String resourceId, Properties storageAccProps, String vmName, String vmResIdInTable, String osType)
    {
        Hashtable<String, Double> metrics = new Hashtable<String, Double>();
        String account = storageAccProps.getProperty(AzureResourcesConstants.STORAGE_ACC);
        String host = account + "." + AzureResourcesConstants.HOST_TABLE_API;
        try
        {
            long ticks = System.currentTimeMillis() * 10000L + TICKS_AT_EPOCH;
            SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");//No I18N
            day.setTimeZone(TimeZone.getTimeZone("UTC"));//No I18N
            String table = "WADMetricsPT1MP10DV2S" + day.format(new Date(((ticks / TEN_DAYS_TICKS) * TEN_DAYS_TICKS - TICKS_AT_EPOCH) / 10000L));//No I18N
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");//No I18N
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));//No I18N
            String filter = "PartitionKey eq '" + escapeKey(vmResIdInTable) + "' and Timestamp ge datetime'" + iso.format(new Date(System.currentTimeMillis() - 30 * 60 * 1000L)) + "'";//No I18N
            String resource = "/" + table + "()";
            SimpleDateFormat rfc = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US);//No I18N
            rfc.setTimeZone(TimeZone.getTimeZone("GMT"));//No I18N
            String date = rfc.format(new Date());
            Mac mac = Mac.getInstance("HmacSHA256");//No I18N
            mac.init(new SecretKeySpec(Base64.getDecoder().decode(storageAccProps.getProperty(AzureResourcesConstants.STORAGE_KEY)), "HmacSHA256"));//No I18N
            String signature = Base64.getEncoder().encodeToString(mac.doFinal((date + "\n/" + account + resource).getBytes(StandardCharsets.UTF_8)));
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("x-ms-date", date);//No I18N
            headers.put("x-ms-version", "2019-02-02");//No I18N
            headers.put("Accept", "application/json;odata=nometadata");//No I18N
            headers.put("Authorization", "SharedKeyLite " + account + ":" + signature);//No I18N
            Properties apiProps = new Properties();
            apiProps.put("RequestHeaders", headers);//No I18N
            apiProps.put("toCheckResponseIfError", true);//No I18N
            HashMap<String, Properties> proxyChecks = new HashMap<String, Properties>();
            proxyChecks.put(host, ProxyUtil.proxyCheck(host));
            String response = CloudUtility.getResponse(host, "G", resource + "?$filter=" + java.net.URLEncoder.encode(filter, "UTF-8").replace("+", "%20"), false, -1, proxyChecks, null, false, apiProps);//No I18N
            if (StringUtils.isBlank(response))
            {
                storageAccProps.setProperty("error", apiProps.getProperty("error", "no answer from " + host));//No I18N
                return metrics;
            }
            Hashtable<String, String> names = "Windows".equalsIgnoreCase(osType) ? new AzureResourcesConstants().windowsMetricsMap() : new AzureResourcesConstants().linuxMetricsMap();//No I18N
            JSONArray rows = new JSONObject(response).optJSONArray("value");//No I18N
            for (int i = 0; rows != null && i < rows.length(); i++)
            {
                JSONObject row = rows.getJSONObject(i);
                String name = names.get(row.optString("CounterName"));//No I18N
                if (name != null && row.has("Average"))//No I18N
                {
                    metrics.put(name, row.getDouble("Average"));//No I18N
                }
            }
        }
        catch (Exception e)
        {
            storageAccProps.setProperty("error", String.valueOf(e.getMessage()));//No I18N
            AMLog.debug("Azure::AzureVirtualMachine::ResID::" + resourceId + "::getDiagnosticMetrics()::" + vmName + "::" + e);//No I18N
        }
        return metrics;
    }

    /** A table key as the agent writes it: every character but letters and digits as ":" + 4 hex digits. */
    static String escapeKey(String key)
    {
        StringBuilder out = new StringBuilder();
        for (char c : key.toCharArray())
        {
            out.append(Character.isLetterOrDigit(c) ? String.valueOf(c) : String.format(":%04X", (int) c));//No I18N
        }
        return out.toString();
    }
}
