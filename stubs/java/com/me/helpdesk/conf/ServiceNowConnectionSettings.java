// Stand-in for the help-desk framework's ServiceNowConnectionSettings: a ServiceNow instance reached over its Table
// API (basic authentication; a CI is a row of its CI class's table, a relationship a row of cmdb_rel_ci).
package com.me.helpdesk.conf;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;

import com.me.helpdesk.object.ConfigurationItem;
import com.me.helpdesk.object.relationship.CIRelationShip;

public class ServiceNowConnectionSettings extends HelpDeskConnectionSettings
{
    private final String baseUrl;
    private final String user;
    private final String password;

    public ServiceNowConnectionSettings(String protocol, String instance, String user, String password)
    {
        this.baseUrl = endpoint(protocol, instance);
        this.user = user;
        this.password = password;
    }

    @Override
    public void authorize(HttpURLConnection con)
    {
        String token = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        con.setRequestProperty("Authorization", "Basic " + token);//No I18N
    }

    @Override
    public String getCIUrl(String ciType, String id)
    {
        return baseUrl + "/api/now/table/" + ciType + (id == null ? "" : "/" + id);//No I18N
    }

    @Override
    public String getRelationShipUrl()
    {
        return baseUrl + "/api/now/table/cmdb_rel_ci";//No I18N
    }

    @Override
    public JSONObject getCIBody(ConfigurationItem ci)
    {
        JSONObject body = new JSONObject();
        body.put("name", ci.getName());//No I18N
        body.put("correlation_id", String.valueOf(ci.getAttribute("SOURCEID")));//No I18N
        body.put("discovery_source", String.valueOf(ci.getAttribute("DATASOURCE")));//No I18N
        for (Map.Entry<String, String> field : ci.getFields().entrySet())
        {
            body.put(field.getKey(), field.getValue() == null ? "" : field.getValue());
        }
        return body;
    }

    @Override
    public JSONObject getRelationShipBody(CIRelationShip rel)
    {
        return new JSONObject().put("parent", rel.getParentId()).put("child", rel.getChildId()).put("type", rel.getType());//No I18N
    }

    @Override
    public String getId(JSONObject response, String ciType)
    {
        return response.getJSONObject("result").getString("sys_id");//No I18N
    }

    @Override
    public String getErrorMessage(JSONObject response)
    {
        JSONObject error = response.optJSONObject("error");//No I18N
        return error == null ? response.toString() : error.optString("message") + ": " + error.optString("detail");//No I18N
    }

    @Override
    public String getTicketUrl()
    {
        return baseUrl + "/api/now/table/incident";//No I18N
    }

    @Override
    public JSONObject getTicketBody(java.util.Properties fields)
    {
        JSONObject body = new JSONObject();
        for (String key : fields.stringPropertyNames())
        {
            body.put("subject".equals(key) ? "short_description" : key, fields.getProperty(key));//No I18N
        }
        return body;
    }
}
