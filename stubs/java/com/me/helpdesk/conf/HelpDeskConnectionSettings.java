// Stand-in for the help-desk framework's HelpDeskConnectionSettings: where a desk is reached and how (proxy, auth,
// the desk's paths and JSON forms, given by the subclass of each desk).
package com.me.helpdesk.conf;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Properties;

import com.adventnet.appmanager.cloud.utils.CloudUtility;
import org.json.JSONObject;

import com.me.helpdesk.object.ConfigurationItem;
import com.me.helpdesk.object.relationship.CIRelationShip;

public abstract class HelpDeskConnectionSettings
{
    private boolean useProxy;
    private Properties proxyProps;

    /** The proxy's "host" and "port" (and optional "username"/"password"), used when useProxy is true. */
    public void setProxyProperties(boolean useProxy, Properties proxy)
    {
        this.useProxy = useProxy;
        this.proxyProps = proxy;
    }

    public Proxy getProxy()
    {
        if (!useProxy || proxyProps == null || proxyProps.getProperty("host") == null)//No I18N
        {
            return Proxy.NO_PROXY;
        }
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyProps.getProperty("host"), Integer.parseInt(proxyProps.getProperty("port", "80"))));//No I18N
    }

    /** The base URL of a host: the setting am.endpoint.&lt;host&gt; (see CloudUtility.getEndpoint), else protocol://host. */
    protected static String endpoint(String protocol, String host)
    {
        return CloudUtility.getEndpoint(host, protocol + "://" + host);//No I18N
    }

    /** Sets the desk's authentication on the request. */
    public abstract void authorize(HttpURLConnection con);

    /** The URL of a CI type's collection (id null) or of one CI. */
    public abstract String getCIUrl(String ciType, String id);

    public abstract String getRelationShipUrl();

    public abstract JSONObject getCIBody(ConfigurationItem ci);

    public abstract JSONObject getRelationShipBody(CIRelationShip rel);

    /** The desk's id of the CI in its answer to an add or update. */
    public abstract String getId(JSONObject response, String ciType);

    /** The desk's error text in an answer that failed. */
    public abstract String getErrorMessage(JSONObject response);

    public abstract String getTicketUrl();

    /** A ticket of the fields: subject, description and the ticket settings' fields. */
    public abstract JSONObject getTicketBody(java.util.Properties fields);
}
