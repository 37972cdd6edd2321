// Stand-in for the help-desk framework's SDPODConnectionSettings: the cloud help desk reached over its v3 API under
// the portal URL (https://<host>/app/<portal>), with an OAuth token or a technician key. Besides single CIs and
// relationships it takes CI import jobs, which it runs in the background and reports by job id.
package com.me.helpdesk.conf;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.me.helpdesk.object.ConfigurationItem;
import com.me.helpdesk.object.relationship.CIRelationShip;

public class SDPODConnectionSettings extends HelpDeskConnectionSettings
{
    private final String apiUrl;
    private final String accessToken;
    private final String technicianKey;

    public SDPODConnectionSettings(String url, String accessToken, boolean isOAuth)
    {
        this.apiUrl = apiUrl(url);
        this.accessToken = isOAuth ? accessToken : null;
        this.technicianKey = isOAuth ? null : accessToken;
    }

    public SDPODConnectionSettings(String url, String technicianKey)
    {
        this(url, technicianKey, false);
    }

    private static String apiUrl(String url)
    {
        URI uri = URI.create(url);
        String host = uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
        String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("/+$", "");//No I18N
        return endpoint(uri.getScheme(), host) + path + "/api/v3";//No I18N
    }

    @Override
    public void authorize(HttpURLConnection con)
    {
        if (accessToken != null)
        {
            con.setRequestProperty("Authorization", "Bearer " + accessToken);//No I18N
        }
        else
        {
            con.setRequestProperty("TECHNICIAN_KEY", technicianKey);//No I18N
        }
    }

    @Override
    public String getCIUrl(String ciType, String id)
    {
        return apiUrl + "/cmdb/" + ciType + (id == null ? "" : "/" + id);//No I18N
    }

    @Override
    public String getRelationShipUrl()
    {
        return apiUrl + "/cmdb/relationships";//No I18N
    }

    public String getImportJobUrl(Long jobId)
    {
        return apiUrl + "/cmdb/import_jobs" + (jobId == null ? "" : "/" + jobId);//No I18N
    }

    private static JSONObject ciObject(ConfigurationItem ci)
    {
        JSONObject item = new JSONObject();
        item.put("name", ci.getName());//No I18N
        item.put("source_id", String.valueOf(ci.getAttribute("SOURCEID")));//No I18N
        item.put("data_source", String.valueOf(ci.getAttribute("DATASOURCE")));//No I18N
        for (Map.Entry<String, String> field : ci.getFields().entrySet())
        {
            item.put(field.getKey(), field.getValue() == null ? "" : field.getValue());
        }
        return item;
    }

    @Override
    public JSONObject getCIBody(ConfigurationItem ci)
    {
        return new JSONObject().put(ci.getType(), ciObject(ci));
    }

    /** One import job of CIs; a CI with a CIID attribute updates that CI. */
    public JSONObject getImportJobBody(Iterable<ConfigurationItem> cis)
    {
        JSONArray items = new JSONArray();
        for (ConfigurationItem ci : cis)
        {
            JSONObject item = ciObject(ci).put("ci_type", ci.getType());//No I18N
            if (ci.getAttribute("CIID") != null)
            {
                item.put("id", String.valueOf(ci.getAttribute("CIID")));//No I18N
            }
            items.put(item);
        }
        return new JSONObject().put("import_job", new JSONObject().put("items", items));//No I18N
    }

    @Override
    public JSONObject getRelationShipBody(CIRelationShip rel)
    {
        return new JSONObject().put("relationship", new JSONObject().put("from", rel.getParentId()).put("to", rel.getChildId()).put("type", rel.getType()));//No I18N
    }

    @Override
    public String getId(JSONObject response, String ciType)
    {
        return response.getJSONObject(ciType).get("id").toString();//No I18N
    }

    @Override
    public String getErrorMessage(JSONObject response)
    {
        JSONObject status = response.optJSONObject("response_status");//No I18N
        JSONArray messages = status == null ? null : status.optJSONArray("messages");//No I18N
        return messages == null || messages.isEmpty() ? response.toString() : messages.getJSONObject(0).optString("message");//No I18N
    }

    @Override
    public String getTicketUrl()
    {
        return apiUrl + "/requests";//No I18N
    }

    @Override
    public JSONObject getTicketBody(java.util.Properties fields)
    {
        JSONObject request = new JSONObject();
        for (String key : fields.stringPropertyNames())
        {
            request.put(key, fields.getProperty(key));
        }
        return new JSONObject().put("request", request);//No I18N
    }
}
