// Stand-in for the help-desk framework's AbstractHelpDeskHandler: sends CIs, relationships and CI import jobs to
// the desk with the mediator's connection settings, and tells the mediator when the desk stops or starts answering.
package com.me.helpdesk.factory.handler.defaults;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.conf.HelpDeskConnectionSettings;
import com.me.helpdesk.conf.SDPODConnectionSettings;
import com.me.helpdesk.factory.handler.interfaces.Mediator;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.object.ConfigurationItem;
import com.me.helpdesk.object.relationship.CIRelationShip;

public abstract class AbstractHelpDeskHandler implements Mediator
{
    private final HandlerConf handlerConf;
    private boolean down = false;

    public AbstractHelpDeskHandler(HandlerConf handlerConf, HelpDeskFactory hdFactory)
    {
        this.handlerConf = handlerConf;
    }

    public HandlerConf getHandlerConf()
    {
        return handlerConf;
    }

    /** Adds the CI, or updates the desk's CI when the CI has a CIID attribute; returns the desk's id of it. */
    public String addOrUpdateCI(ConfigurationItem ci) throws Exception
    {
        HelpDeskConnectionSettings settings = getHelpDeskConnectionSettings();
        Object id = ci.getAttribute("CIID");//No I18N
        String url = settings.getCIUrl(ci.getType(), id == null ? null : id.toString());
        return settings.getId(send(settings, id == null ? "POST" : "PUT", url, settings.getCIBody(ci)), ci.getType());//No I18N
    }

    public void addRelationShip(CIRelationShip rel) throws Exception
    {
        HelpDeskConnectionSettings settings = getHelpDeskConnectionSettings();
        send(settings, "POST", settings.getRelationShipUrl(), settings.getRelationShipBody(rel));//No I18N
    }

    /** Submits the CIs as one import job (SDP On-Demand); returns the job's id. */
    public long submitImportJob(List<ConfigurationItem> cis) throws Exception
    {
        SDPODConnectionSettings settings = (SDPODConnectionSettings) getHelpDeskConnectionSettings();
        return send(settings, "POST", settings.getImportJobUrl(null), settings.getImportJobBody(cis)).getJSONObject("import_job").getLong("id");//No I18N
    }

    /** The import job: its "status" (in_progress, completed, failed) and, once done, its "items" (source_id, id). */
    public JSONObject getImportJob(long jobId) throws Exception
    {
        SDPODConnectionSettings settings = (SDPODConnectionSettings) getHelpDeskConnectionSettings();
        return send(settings, "GET", settings.getImportJobUrl(jobId), null).getJSONObject("import_job");//No I18N
    }

    /** Raises a ticket of the fields (subject, description, and the ticket settings' fields). */
    public void raiseTicket(java.util.Properties fields) throws Exception
    {
        HelpDeskConnectionSettings settings = getHelpDeskConnectionSettings();
        send(settings, "POST", settings.getTicketUrl(), settings.getTicketBody(fields));//No I18N
    }

    private JSONObject send(HelpDeskConnectionSettings settings, String method, String url, JSONObject body) throws Exception
    {
        int status;
        String answer;
        try
        {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection(settings.getProxy());
            con.setConnectTimeout(30000);
            con.setReadTimeout(60000);
            con.setRequestMethod(method);
            con.setRequestProperty("Accept", "application/json");//No I18N
            settings.authorize(con);
            if (body != null)
            {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");//No I18N
                try (OutputStream out = con.getOutputStream())
                {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            status = con.getResponseCode();
            try (InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream())
            {
                answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        catch (IOException e)
        {
            if (!down)
            {
                down = true;
                hdDown();
            }
            throw e;
        }
        if (down)
        {
            down = false;
            hdUp();
        }
        JSONObject json = answer.trim().startsWith("{") ? new JSONObject(answer) : new JSONObject().put("text", answer);//No I18N
        if (status >= 400)
        {
            throw new Exception("Help desk answered " + status + ": " + settings.getErrorMessage(json));//No I18N
        }
        return json;
    }
}
