package com.calvodex.appmanager.plugin;

import HTTPClient.NVPair;

import com.adventnet.appmanager.cloud.utils.CloudUtility;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The HTTP client of the plugin towards OpManager. The plugin runs two folders under the OpManager home (setting
 * am.opm.home); OpManager is reached on https://&lt;host&gt;:&lt;webserver.port of its startup file, 8060&gt;, or on
 * the base URL of the setting am.endpoint.&lt;host&gt;. Each request carries the OpManager auth token as apiKey.
 */
public class RequestUtil
{
    static final String OPM_HOME = System.getProperty("am.opm.home", NmsUtil.AIM_ROOT + "..");//No I18N
    public static final String OPMAN_STARTUP_FILE = OPM_HOME + File.separator + "conf" + File.separator + "OpManager" + File.separator + "opmstartup.properties";//No I18N
    public static final String OLD_OPMAN_STARTUP_FILE = OPM_HOME + File.separator + "conf" + File.separator + "opmstartup.properties";//No I18N
    public static final String OPM_DB_PARAMS_FILE = OPM_HOME + File.separator + "conf" + File.separator + "OpManager" + File.separator + "database_params.conf";//No I18N
    public static final String OPM_AUTH_TOKEN_EAR_PROPERTIES_FILE = OPM_HOME + File.separator + "conf" + File.separator + "OpManager" + File.separator + "apmplugin_ear.properties";//No I18N

    public static String opm_authtoken = null;
    public static String decryptionKeyForOpmApikey = null;

    public enum Method
    {
        GET, POST
    }

    /** respCode and response (the body) of a GET; respCode 500 and the error text when the call fails. */
    public static Properties getRequestResponse(String uri, String host)
    {
        Properties props = new Properties();
        try
        {
            HttpURLConnection con = send(uri, host, null, Method.GET);
            props.setProperty("respCode", String.valueOf(con.getResponseCode()));//No I18N
            props.setProperty("response", read(con));//No I18N
        }
        catch (Exception e)
        {
            AMLog.debug("RequestUtil.getRequestResponse " + host + uri + ": " + e.getMessage());//No I18N
            props.setProperty("respCode", "500");//No I18N
            props.setProperty("response", String.valueOf(e.getMessage()));//No I18N
        }
        return props;
    }

    /** The body of a GET read as properties (empty when the call fails). */
    public static Properties getRequestResult(String uri, String host)
    {
        Properties props = new Properties();
        try
        {
            HttpURLConnection con = send(uri, host, null, Method.GET);
            if (con.getResponseCode() < 400)
            {
                props.load(new StringReader(read(con)));
            }
        }
        catch (Exception e)
        {
            AMLog.debug("RequestUtil.getRequestResult " + host + uri + ": " + e.getMessage());//No I18N
        }
        return props;
    }

    public static JSONObject getJSONResponse(String uri, String host)
    {
        return getJSONResponse(uri, host, null, Method.GET);
    }

    /** The JSON body of the request (the form goes in the body of a POST); null when the call fails. */
    public static JSONObject getJSONResponse(String uri, String host, NVPair[] form, Method method)
    {
        try
        {
            HttpURLConnection con = send(uri, host, form, method);
            String body = read(con);
            if (con.getResponseCode() >= 300)
            {
                AMLog.debug("RequestUtil.getJSONResponse " + host + uri + ": " + con.getResponseCode() + " " + body);//No I18N
                return null;
            }
            return new JSONObject(body);
        }
        catch (Exception e)
        {
            AMLog.debug("RequestUtil.getJSONResponse " + host + uri + ": " + e.getMessage());//No I18N
            return null;
        }
    }

    /** Keeps the key OpManager sent for its API keys in DBPOLL (OPM_APIKEY_EARKEY), replacing an earlier one. */
    public static void insertEARKeyInDBPoll()
    {
        PreparedStatement del = null;
        PreparedStatement ps = null;
        try
        {
            del = AMConnectionPool.getPreparedStatement("DELETE FROM DBPOLL WHERE KEYSTRING=?");//No I18N
            del.setString(1, "OPM_APIKEY_EARKEY");//No I18N
            AMConnectionPool.executeUpdateStmt(del);
            ps = AMConnectionPool.getPreparedStatement("INSERT INTO DBPOLL VALUES(?, " + DBQueryUtil.encode("?") + ")");//No I18N
            ps.setString(1, "OPM_APIKEY_EARKEY");//No I18N
            ps.setString(2, decryptionKeyForOpmApikey);
            AMConnectionPool.executeUpdateStmt(ps);
        }
        catch (Exception e)
        {
            AMLog.debug("RequestUtil.insertEARKeyInDBPoll: " + e.getMessage());//No I18N
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(del);
            AMConnectionPool.closePreparedStatement(ps);
        }
    }

    static String getBaseURL(String host)
    {
        String base = CloudUtility.getEndpoint(host, null);
        if (base != null)
        {
            return base;
        }
        Properties startup = new Properties();
        String file = new File(OPMAN_STARTUP_FILE).exists() ? OPMAN_STARTUP_FILE : OLD_OPMAN_STARTUP_FILE;
        try (InputStream in = new FileInputStream(file))
        {
            startup.load(in);
        }
        catch (Exception e)
        {
            // no startup file: the default port
        }
        return "https://" + host + ":" + startup.getProperty("webserver.port", "8060");//No I18N
    }

    private static HttpURLConnection send(String uri, String host, NVPair[] form, Method method) throws Exception
    {
        StringBuilder params = new StringBuilder();
        if (opm_authtoken != null)
        {
            params.append("apiKey=").append(URLEncoder.encode(opm_authtoken, "UTF-8"));//No I18N
        }
        for (int i = 0; form != null && i < form.length; i++)
        {
            params.append(params.length() == 0 ? "" : "&").append(URLEncoder.encode(form[i].getName(), "UTF-8")).append('=').append(URLEncoder.encode(form[i].getValue(), "UTF-8"));//No I18N
        }
        String url = getBaseURL(host) + uri;
        if (method != Method.POST && params.length() > 0)
        {
            url += (uri.indexOf('?') < 0 ? "?" : "&") + params;//No I18N
        }
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(30000);
        con.setReadTimeout(60000);
        con.setRequestMethod(method.name());
        if (method == Method.POST)
        {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");//No I18N
            try (OutputStream out = con.getOutputStream())
            {
                out.write(params.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return con;
    }

    private static String read(HttpURLConnection con) throws Exception
    {
        return CloudUtility.readAll(con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream());
    }
}
