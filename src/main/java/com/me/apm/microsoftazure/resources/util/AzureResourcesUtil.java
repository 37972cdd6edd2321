package com.me.apm.microsoftazure.resources.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import com.adventnet.appmanager.cloud.utils.CloudUtility;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.ProxyUtil;

/**
 * Azure helpers: access tokens from the login host (client credentials of an Azure AD application, or a stored OAuth
 * provider), the credential check of the child monitors, and the error texts of failed Azure calls.
 */
public class AzureResourcesUtil
{
    static final String LOGIN_HOST = "login.microsoftonline.com";//No I18N
    static final String MANAGEMENT_HOST = "management.azure.com";//No I18N
    static final String RESOURCE = "https://management.azure.com/";//No I18N

    /** Tokens by tenant/client/key: {token, expiry millis}. */
    private static final Map<String, Object[]> tokens = new ConcurrentHashMap<String, Object[]>();

    public static long parseResourceID(Properties props)
    {
        try
        {
            return Long.parseLong(props.getProperty("resourceid").trim());//No I18N
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /** The text between the start marker and the end marker (or the end of the text when the end marker is ""). */
    public static String getResourceName(String text, String startMarker, String endMarker)
    {
        if (text == null || !text.contains(startMarker))
        {
            return null;
        }
        String rest = text.substring(text.indexOf(startMarker) + startMarker.length());
        if (endMarker == null || endMarker.isEmpty() || !rest.contains(endMarker))
        {
            return endMarker == null || endMarker.isEmpty() ? rest : null;
        }
        return rest.substring(0, rest.indexOf(endMarker));
    }

    public static int getMaxThreadCount()
    {
        return 4;
    }

    /**
     * A token for the application of props (TenantID, ClientID, AppKey) from the login host; blank on failure, with
     * props "error" set.
     */
    public static String getAccessToken(Properties props, String resourceId)
    {
        String tenant = props.getProperty("TenantID");//No I18N
        String client = props.getProperty("ClientID");//No I18N
        String key = props.getProperty("AppKey");//No I18N
        if (StringUtils.isBlank(tenant) || StringUtils.isBlank(client) || StringUtils.isBlank(key))
        {
            props.setProperty("error", FormatUtil.getString("am.webclient.azure.discovery.errormsg.manual.authfailed"));//No I18N
            return "";
        }
        String cacheKey = tenant + "/" + client + "/" + Integer.toHexString(key.hashCode());
        Object[] cached = tokens.get(cacheKey);
        if (cached != null && (Long) cached[1] > System.currentTimeMillis())
        {
            return (String) cached[0];
        }
        String form = "grant_type=client_credentials&client_id=" + EnterpriseUtil.encodeString(client) + "&client_secret=" + EnterpriseUtil.encodeString(key) + "&resource=" + EnterpriseUtil.encodeString(RESOURCE);//No I18N
        String token = requestToken(tenant, form, props, resourceId);
        if (!StringUtils.isBlank(token))
        {
            tokens.put(cacheKey, new Object[] { token, System.currentTimeMillis() + 50 * 60 * 1000L });
        }
        return token;
    }

    /** POSTs the form to the tenant's token URL; the access token, or "" with props "error" set. */
    private static String requestToken(String tenant, String form, Properties props, String resourceId)
    {
        Properties apiProps = new Properties();
        apiProps.put("toCheckResponseIfError", true);//No I18N
        HashMap<String, Properties> proxyChecks = new HashMap<String, Properties>();
        proxyChecks.put(LOGIN_HOST, ProxyUtil.proxyCheck(LOGIN_HOST));
        String response = CloudUtility.getResponse(LOGIN_HOST, "P", "/" + EnterpriseUtil.encodeString(tenant) + "/oauth2/token", false, -1, proxyChecks, form, false, apiProps);//No I18N
        try
        {
            if (!StringUtils.isBlank(response))
            {
                String token = new JSONObject(response).optString("access_token");//No I18N
                if (!StringUtils.isBlank(token))
                {
                    return token;
                }
            }
            AMLog.debug("Azure::ResID::" + resourceId + "::requestToken()::token refused::" + apiProps.getProperty("error") + "::" + apiProps.getProperty("errorResponse"));//No I18N
        }
        catch (Exception e)
        {
            AMLog.debug("Azure::ResID::" + resourceId + "::requestToken()::" + e.getMessage());//No I18N
        }
        props.setProperty("error", FormatUtil.getString("am.webclient.azure.discovery.errormsg.manual.authfailed"));//No I18N
        return "";
    }

    /** Request properties holding the bearer header ("RequestHeaders"), or "invalidAccessToken" with the reason. */
    public static Properties getAccessTokenProps(String resourceid, String monitorType, Properties props)
    {
        Properties apiProps = new Properties();
        Properties args = new Properties();
        args.putAll(props);
        args.remove("error");//No I18N
        String token = getAccessToken(args, resourceid);
        if (StringUtils.isBlank(token))
        {
            apiProps.setProperty("invalidAccessToken", args.getProperty("error"));//No I18N
            AMLog.debug("Azure::" + monitorType + "::ResID::" + resourceid + "::getAccessTokenProps()::no token");//No I18N
        }
        else
        {
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", "Bearer " + token);//No I18N
            apiProps.put("RequestHeaders", headers);//No I18N
        }
        return apiProps;
    }

    /**
     * The credential check of a child monitor on each poll: "authentication" (passed/failed), "error", "isOAuthMode"
     * (Boolean), "providerId" (Long) and, outside OAuth mode, "RequestHeaders".
     */
    public static Properties DcCheckAuthentication(Properties props, String monitorType)
    {
        Properties result = new Properties();
        boolean isOAuth = "AzureOAuth".equalsIgnoreCase(props.getProperty("DiscoveryMode"));//No I18N
        long providerId = -1;
        result.put("isOAuthMode", isOAuth);//No I18N
        result.setProperty("authentication", "failed");//No I18N
        String resourceId = props.getProperty("resourceid");//No I18N
        if (isOAuth)
        {
            try
            {
                providerId = Long.parseLong(props.getProperty("OAuthVal"));//No I18N
            }
            catch (Exception e)
            {
                providerId = -1;
            }
            result.put("providerId", providerId);//No I18N
            if (StringUtils.isBlank(getOAuthAccessToken(providerId)))
            {
                result.setProperty("error", FormatUtil.getString("am.webclient.azure.failed.accesstoken"));//No I18N
                return result;
            }
        }
        else
        {
            result.put("providerId", providerId);//No I18N
            Properties apiProps = getAccessTokenProps(resourceId, monitorType, props);
            if (apiProps.get("RequestHeaders") == null)
            {
                result.setProperty("error", apiProps.getProperty("invalidAccessToken", FormatUtil.getString("am.webclient.azure.failed.accesstoken")));//No I18N
                return result;
            }
            result.put("RequestHeaders", apiProps.get("RequestHeaders"));//No I18N
        }
        result.setProperty("authentication", "passed");//No I18N
        result.setProperty("error", "");//No I18N
        return result;
    }

    /**
     * OAuth mode check of a MicrosoftAzure monitor: the stored provider (OAuthVal) gives a token and the
     * subscription answers with the same subscription id.
     */
    public static Properties performOAuthAuthentication(Properties props)
    {
        Properties result = new Properties();
        result.setProperty("authentication", "failed");//No I18N
        String subscriptionId = props.getProperty("SubscriptionID");//No I18N
        long providerId = -1;
        try
        {
            providerId = Long.parseLong(props.getProperty("OAuthVal"));//No I18N
        }
        catch (Exception e)
        {
            providerId = -1;
        }
        if (StringUtils.isBlank(getOAuthAccessToken(providerId)))
        {
            result.setProperty("error", FormatUtil.getString("am.webclient.azure.failed.accesstoken"));//No I18N
            return result;
        }
        Properties apiProps = new Properties();
        apiProps.put("toCheckResponseIfError", true);//No I18N
        HashMap<String, Properties> proxyChecks = new HashMap<String, Properties>();
        proxyChecks.put(MANAGEMENT_HOST, ProxyUtil.proxyCheck(MANAGEMENT_HOST));
        String response = CloudUtility.getResponse(MANAGEMENT_HOST, "G", "/subscriptions/" + subscriptionId + "?api-version=2019-11-01", true, providerId, proxyChecks, null, false, apiProps);//No I18N
        if (!StringUtils.isBlank(response) && subscriptionId != null && subscriptionId.equals(optJSONString(response, "subscriptionId")))//No I18N
        {
            result.setProperty("authentication", "passed");//No I18N
            result.setProperty("error", FormatUtil.getString("am.webclient.azure.discovery.passed"));//No I18N
        }
        else if (!StringUtils.isBlank(apiProps.getProperty("error")))
        {
            String error = setAPIErrorMessage(apiProps, parseResourceID(props), "", "", subscriptionId, "", "MicrosoftAzure");//No I18N
            result.setProperty("error", FormatUtil.getString("am.webclient.azure.discovery.failed", new String[] { error }));//No I18N
        }
        else
        {
            result.setProperty("error", FormatUtil.getString("am.webclient.azure.discovery.errormsg.invalidsubscription", new String[] { subscriptionId }));//No I18N
        }
        return result;
    }

    /**
     * The access token of a stored OAuth provider (AM_AZURE_OAUTHPROVIDER); an expired one is renewed from the login
     * host with the provider's refresh token. Blank when there is no such provider or it can't be renewed.
     */
    public static synchronized String getOAuthAccessToken(long providerId)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select TENANTID, CLIENTID, CLIENTSECRET, REFRESHTOKEN, ACCESSTOKEN, EXPIRYTIME from AM_AZURE_OAUTHPROVIDER where PROVIDERID=?");//No I18N
            ps.setLong(1, providerId);
            rs = ps.executeQuery();
            if (!rs.next())
            {
                return "";
            }
            if (rs.getString(5) != null && rs.getLong(6) > System.currentTimeMillis())
            {
                return rs.getString(5);
            }
            String form = "grant_type=refresh_token&client_id=" + EnterpriseUtil.encodeString(rs.getString(2)) + "&client_secret=" + EnterpriseUtil.encodeString(rs.getString(3)) + "&refresh_token=" + EnterpriseUtil.encodeString(String.valueOf(rs.getString(4))) + "&resource=" + EnterpriseUtil.encodeString(RESOURCE);//No I18N
            String token = requestToken(rs.getString(1), form, new Properties(), String.valueOf(providerId));
            if (!StringUtils.isBlank(token))
            {
                PreparedStatement update = AMConnectionPool.getPreparedStatement("update AM_AZURE_OAUTHPROVIDER set ACCESSTOKEN=?, EXPIRYTIME=? where PROVIDERID=?");//No I18N
                try
                {
                    update.setString(1, token);
                    update.setLong(2, System.currentTimeMillis() + 50 * 60 * 1000L);
                    update.setLong(3, providerId);
                    update.executeUpdate();
                }
                finally
                {
                    AMConnectionPool.closePreparedStatement(update);
                }
            }
            return token;
        }
        catch (Exception e)
        {
            AMLog.debug("Azure::getOAuthAccessToken()::provider " + providerId + "::" + e.getMessage());//No I18N
            return "";
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }

    /**
     * The message for a failed Azure call from apiProps "error"/"errorResponse"; sets apiProps "availability" to
     * "1" when Azure says the resource or subscription is gone, else "0".
     */
    public static String setAPIErrorMessage(Properties apiProps, long resourceId, String name, String resourceGroup, String subscriptionId, String armId, String monitorType)
    {
        String message = apiProps.getProperty("error", "");//No I18N
        apiProps.setProperty("availability", "0");//No I18N
        HashMap<String, String> error = getErrorCodeAndMessageFromResponse(apiProps.getProperty("errorResponse"));//No I18N
        String code = error.get("Code");//No I18N
        if (code != null)
        {
            if ("ResourceNotFound".equalsIgnoreCase(code) || "ResourceGroupNotFound".equalsIgnoreCase(code))//No I18N
            {
                apiProps.setProperty("availability", "1");//No I18N
                message = FormatUtil.getString("am.azure.resource.not.found", new String[] { name, resourceGroup });//No I18N
            }
            else if ("SubscriptionNotFound".equalsIgnoreCase(code) || "InvalidSubscriptionId".equalsIgnoreCase(code))//No I18N
            {
                apiProps.setProperty("availability", "1");//No I18N
                message = FormatUtil.getString("am.webclient.azure.discovery.errormsg.invalidsubscription", new String[] { subscriptionId });//No I18N
            }
            else if (code.startsWith("InvalidAuthentication") || "AuthenticationFailed".equalsIgnoreCase(code) || "ExpiredAuthenticationToken".equalsIgnoreCase(code))//No I18N
            {
                message = FormatUtil.getString("am.webclient.azure.discovery.errormsg.manual.authfailed");//No I18N
            }
            else if (error.get("Message") != null)//No I18N
            {
                message = code + ": " + error.get("Message");//No I18N
            }
        }
        AMLog.debug("Azure::" + monitorType + "::ResID::" + resourceId + "::setAPIErrorMessage()::" + armId + "::" + message);//No I18N
        return message;
    }

    /** "Code" and "Message" of an Azure error body ({"error":{"code","message"}} or a flat {"code","message"}). */
    public static HashMap<String, String> getErrorCodeAndMessageFromResponse(String errorJson)
    {
        HashMap<String, String> result = new HashMap<String, String>();
        try
        {
            if (!StringUtils.isBlank(errorJson))
            {
                JSONObject json = new JSONObject(errorJson);
                JSONObject error = json.optJSONObject("error") != null ? json.optJSONObject("error") : json;//No I18N
                if (!StringUtils.isBlank(error.optString("code")))//No I18N
                {
                    result.put("Code", error.optString("code"));//No I18N
                }
                if (!StringUtils.isBlank(error.optString("message")))//No I18N
                {
                    result.put("Message", error.optString("message"));//No I18N
                }
            }
        }
        catch (Exception e)
        {
            AMLog.debug("Azure::getErrorCodeAndMessageFromResponse()::not JSON::" + errorJson);//No I18N
        }
        return result;
    }

    /** The string value of key in the JSON text, or "" when the text is not JSON. */
    private static String optJSONString(String json, String key)
    {
        try
        {
            return new JSONObject(json).optString(key);
        }
        catch (Exception e)
        {
            return "";
        }
    }

    public static String hashToString(Hashtable<String, Double> values)
    {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, Double> e : values.entrySet())
        {
            out.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        return out.toString();
    }

    /**
     * TenantID, ClientID and SubscriptionID from the org-account script's output ("Name : value" or "Name=value"
     * lines); the subscription line must name the given subscription.
     */
    public static HashMap<String, String> getAzureSubscriptionDetails(String psOutput, String subscriptionId, String userEmail)
    {
        HashMap<String, String> details = new HashMap<String, String>();
        if (psOutput == null)
        {
            return details;
        }
        for (String line : psOutput.split("\\r?\\n"))
        {
            String[] kv = line.split("\\s*[:=]\\s*", 2);
            if (kv.length == 2 && ("TenantID".equalsIgnoreCase(kv[0].trim()) || "ClientID".equalsIgnoreCase(kv[0].trim()) || "SubscriptionID".equalsIgnoreCase(kv[0].trim())))//No I18N
            {
                String name = kv[0].trim();
                details.put(name.substring(0, name.length() - 2) + "ID", kv[1].trim());//No I18N
            }
        }
        AMLog.debug("Azure::getAzureSubscriptionDetails()::" + userEmail + "::" + subscriptionId + "::" + details.keySet());//No I18N
        return details;
    }
}
