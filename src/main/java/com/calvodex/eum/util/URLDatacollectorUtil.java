/*
 * Fetches one HTTP or HTTPS URL and returns a map of its status code and body. Headers and form
 * data set on the instance apply to every later getData call. Any failure still returns a map,
 * with code "-1".
 */
package com.calvodex.eum.util;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

import com.adventnet.appmanager.cloud.utils.CloudUtility;
import com.adventnet.appmanager.logging.AMLog;

/**
 * Fetches one URL: the headers and form set before, then getData. The result holds "responsecode" and
 * "htmlresponse" (the body). A host whose endpoint setting am.endpoint.&lt;host&gt; is given is reached there.
 */
public class URLDatacollectorUtil
{
    private final boolean followRedirects;
    private HashMap<String, String> headers = new HashMap<String, String>();
    private String formMethod = null;
    private JSONObject formData = null;

    public URLDatacollectorUtil(boolean followRedirects)
    {
        this.followRedirects = followRedirects;
    }

    public void setHeaders(HashMap<String, String> headers)
    {
        this.headers = headers;
    }

    /** method "P" posts the JSON as the body; anything else sends a GET. */
    public void setFormSubmissionData(String method, JSONObject data)
    {
        this.formMethod = method;
        this.formData = data;
    }

    public HashMap getData(String host, int port, boolean ssl, String user, String password, String path)
    {
        return getData(host, port, ssl, user, password, path, false, null);
    }

    public HashMap getData(String host, int port, boolean ssl, String user, String password, String path, boolean useProxy, Properties proxyProps)
    {
        HashMap<String, String> result = new HashMap<String, String>();
        try
        {
            String base = CloudUtility.getEndpoint(host, (ssl ? "https://" : "http://") + host + (port > 0 ? ":" + port : ""));//No I18N
            URL url = new URL(base + path);
            Proxy proxy = Proxy.NO_PROXY;
            // A proxy is used only when asked for and when a "host" property exists; a missing
            // "port" means 80, and a non-numeric port throws, which ends in the "-1" result.
            if (useProxy && proxyProps != null && proxyProps.getProperty("host") != null)//No I18N
            {
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyProps.getProperty("host"), Integer.parseInt(proxyProps.getProperty("port", "80"))));//No I18N
            }
            HttpURLConnection con = (HttpURLConnection) url.openConnection(proxy);
            con.setInstanceFollowRedirects(followRedirects);
            con.setConnectTimeout(30000);
            con.setReadTimeout(60000);
            // Passing null to setHeaders makes this loop throw, which ends in the "-1" result.
            for (Map.Entry<String, String> h : headers.entrySet())
            {
                con.setRequestProperty(h.getKey(), h.getValue());
            }
            if (user != null)
            {
                // This is set after the custom headers, so it replaces any Authorization header
                // given there; user "a" with password "b" sends "Basic " plus the Base64 of "a:b".
                con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));//No I18N
            }
            // Only method "P" with non-null data posts the JSON; anything else leaves the
            // connection's default GET.
            if ("P".equals(formMethod) && formData != null)//No I18N
            {
                con.setRequestMethod("POST");//No I18N
                con.setDoOutput(true);
                try (OutputStream out = con.getOutputStream())
                {
                    out.write(formData.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = con.getResponseCode();
            // For codes of 400 and up, getInputStream throws, so the body is read from the error
            // stream instead.
            String body = CloudUtility.readAll(code >= 400 ? con.getErrorStream() : con.getInputStream());
            result.put("responsecode", String.valueOf(code));//No I18N
            result.put("htmlresponse", body);//No I18N
        }
        catch (Exception e)
        {
            // Every failure, from a malformed URL to a timeout, is logged at debug level and
            // reported as code "-1" with the message as the body, so callers always get a map and
            // never an exception.
            AMLog.debug("URLDatacollectorUtil.getData " + host + path + ": " + e.getMessage());//No I18N
            result.put("responsecode", "-1");//No I18N
            result.put("htmlresponse", String.valueOf(e.getMessage()));//No I18N
        }
        return result;
    }
}
