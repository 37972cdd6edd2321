package com.adventnet.appmanager.cloud.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.EnterpriseUtil;
import com.me.apm.microsoftazure.resources.util.AzureResourcesUtil;

public class CloudUtility
{

    /** Configuration (tabular) structure of each framework XML, keyed by monitor type + "configKey". */
    public static Map<String, Object> configurationDataStructureMap = new ConcurrentHashMap<String, Object>();

    /**
     * Metric structure of each framework XML, keyed by monitor type + "metricKey": group name to a map that holds,
     * under the group's own name, URLPATH, HOSTNAME, GROUP and REPLACETAGS, and under each metric name its
     * MAPPINGNAME, STATISTIC, DECIMAL and RECENTDATAPOINT.
     */
    public static Map<String, Object> performanceMetricsStructureMap = new ConcurrentHashMap<String, Object>();

    public static CloudUtility getInstance()
    {
        return new CloudUtility();
    }

    /**
     * The base URL of a host: the setting am.endpoint.&lt;host&gt; (system property, or conf/AMServer.properties),
     * else https://&lt;host&gt;.
     */
    public static String getEndpoint(String host)
    {
        return getEndpoint(host, "https://" + host);//No I18N
    }

    /** The setting am.endpoint.&lt;host&gt; (system property, or conf/AMServer.properties), else otherwise (may be null). */
    public static String getEndpoint(String host, String otherwise)
    {
        String value = EnterpriseUtil.setting("am.endpoint." + host, null);//No I18N
        return value == null || value.trim().isEmpty() ? otherwise : value.trim();
    }

    /**
     * Sends one request to host + path and returns the answer's body on a 2xx answer. On any other answer or an
     * exception it returns null and sets apiProps "error" (and "errorResponse", the raw body, when apiProps holds
     * toCheckResponseIfError); both are cleared first. method: "G" GET, "P" POST (body: the form or JSON text).
     * Headers: apiProps "RequestHeaders" (a Map), or in OAuth mode a bearer token of the stored OAuth provider.
     */
    public static String getResponse(String host, String method, String path, boolean isOAuth, long providerId, HashMap<String, Properties> proxyChecks, Object body, boolean isJson, Properties apiProps)
    {
        apiProps.remove("error");//No I18N
        apiProps.remove("errorResponse");//No I18N
        HttpURLConnection con = null;
        try
        {
            Proxy proxy = Proxy.NO_PROXY;
            Properties proxyProps = proxyChecks == null ? null : proxyChecks.get(host);
            if (proxyProps != null && proxyProps.getProperty("host") != null)
            {
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyProps.getProperty("host"), Integer.parseInt(proxyProps.getProperty("port", "80"))));//No I18N
            }
            con = (HttpURLConnection) new URL(getEndpoint(host) + path).openConnection(proxy);
            con.setConnectTimeout(30000);
            con.setReadTimeout(60000);
            con.setRequestMethod("P".equals(method) ? "POST" : "GET");//No I18N
            con.setRequestProperty("Accept", "application/json");//No I18N
            if (isOAuth)
            {
                con.setRequestProperty("Authorization", "Bearer " + AzureResourcesUtil.getOAuthAccessToken(providerId));//No I18N
            }
            else if (apiProps.get("RequestHeaders") instanceof Map)
            {
                for (Map.Entry<?, ?> header : ((Map<?, ?>) apiProps.get("RequestHeaders")).entrySet())
                {
                    con.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
                }
            }
            if ("P".equals(method))
            {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", isJson ? "application/json" : "application/x-www-form-urlencoded");//No I18N
                try (OutputStream out = con.getOutputStream())
                {
                    out.write(body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = con.getResponseCode();
            InputStream in = code >= 200 && code < 300 ? con.getInputStream() : con.getErrorStream();
            String text = readAll(in);
            if (code >= 200 && code < 300)
            {
                return text;
            }
            apiProps.setProperty("error", code + " " + con.getResponseMessage());//No I18N
            if (apiProps.get("toCheckResponseIfError") != null)
            {
                apiProps.setProperty("errorResponse", text);//No I18N
            }
            AMLog.debug("CloudUtility.getResponse " + host + path + ": " + code + " " + text);//No I18N
        }
        catch (Exception e)
        {
            apiProps.setProperty("error", String.valueOf(e.getMessage() != null ? e.getMessage() : e));//No I18N
            AMLog.debug("CloudUtility.getResponse " + host + path + ": " + e);//No I18N
        }
        finally
        {
            if (con != null)
            {
                con.disconnect();
            }
        }
        return null;
    }

    /** The whole stream as UTF-8 text, closed after; "" for no stream. */
    public static String readAll(InputStream in) throws java.io.IOException
    {
        if (in == null)
        {
            return "";
        }
        try (InputStream is = in)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            is.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Loads a framework XML: &lt;Groups&gt;&lt;Group ID="..." GROUP="SCALAR" HOSTNAME="..." URLPATH="..."
     * REPLACETAGS="##a##,##b##"&gt;&lt;Metric NAME="..." MAPPINGNAME="..." STATISTIC="average" DECIMAL="TRUE"
     * RECENTDATAPOINT="NO"/&gt;...&lt;/Group&gt;...&lt;/Groups&gt;.
     */
    public static synchronized void getFromXML(String monitorType, String filePath)
    {
        try
        {
            NodeList groups = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filePath)).getElementsByTagName("Group");//No I18N
            HashMap<String, Object> metricGroups = new LinkedHashMap<String, Object>();
            for (int i = 0; i < groups.getLength(); i++)
            {
                Element group = (Element) groups.item(i);
                String groupId = group.getAttribute("ID");//No I18N
                HashMap<String, HashMap<String, String>> groupData = new HashMap<String, HashMap<String, String>>();
                groupData.put(groupId, attributes(group, "URLPATH", "HOSTNAME", "GROUP", "REPLACETAGS"));//No I18N
                NodeList metrics = group.getElementsByTagName("Metric");//No I18N
                for (int j = 0; j < metrics.getLength(); j++)
                {
                    Element metric = (Element) metrics.item(j);
                    groupData.put(metric.getAttribute("NAME"), attributes(metric, "MAPPINGNAME", "STATISTIC", "DECIMAL", "RECENTDATAPOINT"));//No I18N
                }
                metricGroups.put(groupId, groupData);
            }
            performanceMetricsStructureMap.put(monitorType + "metricKey", metricGroups);//No I18N
            configurationDataStructureMap.put(monitorType + "configKey", new HashMap<String, Object>());//No I18N
        }
        catch (Exception e)
        {
            AMLog.debug("CloudUtility.getFromXML " + monitorType + " " + filePath + ": " + e);//No I18N
        }
    }

    private static HashMap<String, String> attributes(Element e, String... names)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        for (String name : names)
        {
            if (e.hasAttribute(name))
            {
                map.put(name, e.getAttribute(name));
            }
        }
        return map;
    }

    /** The collected values as output text: the SCALAR lines ("NAME=value\n") in order. */
    public String outputParser(HashMap<String, Object> values, String resourceId, String monitorType)
    {
        StringBuilder out = new StringBuilder();
        Object scalar = values.get("SCALAR");//No I18N
        if (scalar instanceof List)
        {
            for (Object line : (List<?>) scalar)
            {
                out.append(line);
            }
        }
        return out.toString();
    }

    /**
     * Replaces each tag of replaceTags (comma-separated) in path with its value; "allReplaced" is false when a tag
     * has no value. ##MetricNames## is left for the caller.
     */
    public static HashMap<String, Object> URLReplacer(String replaceTags, HashMap<String, String> tagValues, String path)
    {
        HashMap<String, Object> result = new HashMap<String, Object>();
        boolean allReplaced = true;
        if (replaceTags != null && !replaceTags.trim().isEmpty())
        {
            for (String tag : replaceTags.split(","))
            {
                tag = tag.trim();
                if (tag.isEmpty() || "##MetricNames##".equals(tag))//No I18N
                {
                    continue;
                }
                String value = tagValues == null ? null : tagValues.get(tag);
                if (value == null)
                {
                    allReplaced = false;
                }
                else
                {
                    path = path.replace(tag, value);
                }
            }
        }
        result.put("allReplaced", allReplaced);//No I18N
        result.put("urlpath", path);//No I18N
        return result;
    }

    /** A metric value as output text: "-" for the no-data value -1. */
    public static String checkMetricResult(double value)
    {
        return value == -1 ? "-" : String.valueOf(value);
    }

    /** A UTC time such as 2021-03-15T14:37:05.123Z as a Date; null when it can't be read. */
    public Date convertZuluToLocalDate(String zulu)
    {
        try
        {
            return Date.from(java.time.Instant.parse(zulu));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** Display names of the rows of the given type added under the monitor. */
    public static List<String> getDisplayNamesBasedOnTypeAndResourceId(String resourceId, String type) throws Exception
    {
        List<String> names = new ArrayList<String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select AM_ManagedObject.DISPLAYNAME from AM_ManagedObject join AM_PARENTCHILDMAPPER on AM_ManagedObject.RESOURCEID=AM_PARENTCHILDMAPPER.CHILDID where AM_PARENTCHILDMAPPER.PARENTID=? and AM_ManagedObject.TYPE=?");//No I18N
            ps.setLong(1, Long.parseLong(resourceId));
            ps.setString(2, type);
            rs = ps.executeQuery();
            while (rs.next())
            {
                names.add(rs.getString(1));
            }
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
        return names;
    }

    /** Whether the monitor's data-collection component is switched on (AM_DCCOMPONENTS; off when it has no row). */
    public static boolean isDcComponentEnabled(Properties props, String component, long resourceId, String monitorType)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = AMConnectionPool.getPreparedStatement("select ENABLED from AM_DCCOMPONENTS where RESOURCEID=? and COMPONENTNAME=?");//No I18N
            ps.setLong(1, resourceId);
            ps.setString(2, component);
            rs = ps.executeQuery();
            return rs.next() && rs.getBoolean(1);
        }
        catch (Exception e)
        {
            AMLog.debug("CloudUtility.isDcComponentEnabled " + monitorType + " " + resourceId + " " + component + ": " + e.getMessage());//No I18N
            return false;
        }
        finally
        {
            AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
        }
    }
}
