// Stand-in for Microsoft Azure: the login host's token endpoint (client credentials and refresh tokens) and the
// Resource Manager / Monitor calls the Azure collectors make, over plain HTTP on 127.0.0.1 (JDK HttpServer).
// Point the product at it with am.endpoint.login.microsoftonline.com and am.endpoint.management.azure.com.
package standin.azure;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Holds applications (tenant, client id, secret), subscriptions and resources (ARM JSON keyed by id) and answers
 * from them. Resources and metric values are added or dropped at run time; a metric without stored values answers
 * two data points of 0.
 */
public class AzureStandIn
{
    private final HttpServer server;
    private final Map<String, String> secrets = new ConcurrentHashMap<String, String>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final Map<String, String> subscriptions = new ConcurrentHashMap<String, String>();
    private final Map<String, JSONObject> resources = new ConcurrentHashMap<String, JSONObject>();
    private final Map<String, double[]> metrics = new ConcurrentHashMap<String, double[]>();

    public AzureStandIn(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);//No I18N
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();//No I18N
    }

    public void stop()
    {
        server.stop(0);
    }

    public void addApplication(String tenantId, String clientId, String secret)
    {
        secrets.put(tenantId + "/" + clientId, secret);
    }

    /** A refresh token of an OAuth consent for the application. */
    public void addRefreshToken(String tenantId, String clientId, String refreshToken)
    {
        refreshTokens.put(refreshToken, tenantId + "/" + clientId);
    }

    public void addSubscription(String subscriptionId, String tenantId)
    {
        subscriptions.put(subscriptionId.toLowerCase(), tenantId);
    }

    /** Adds or replaces a resource; its "id" names it (and gives its "type" when it has none). */
    public void addResource(JSONObject resource)
    {
        if (!resource.has("type"))//No I18N
        {
            resource.put("type", typeOf(resource.getString("id")));//No I18N
        }
        resources.put(resource.getString("id").toLowerCase(), resource);//No I18N
    }

    public void removeResource(String id)
    {
        resources.remove(id.toLowerCase());
    }

    /** The data points of a resource's metric. */
    public void setMetric(String resourceId, String metricName, double... points)
    {
        metrics.put((resourceId + "|" + metricName).toLowerCase(), points);
    }

    private void handle(HttpExchange ex) throws IOException
    {
        try
        {
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
            Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
            String body;
            try (InputStream in = ex.getRequestBody())
            {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if ("POST".equals(ex.getRequestMethod()) && path.endsWith("/oauth2/token"))//No I18N
            {
                token(ex, path.substring(1, path.indexOf("/oauth2/token")), parse(body));//No I18N
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");//No I18N
            String tenant = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;//No I18N
            if (tenant == null)
            {
                error(ex, 401, "InvalidAuthenticationToken", "The access token is invalid.");//No I18N
                return;
            }
            String[] segments = path.split("/");
            if (segments.length < 3 || !"subscriptions".equalsIgnoreCase(segments[1]) || !tenant.equals(subscriptions.get(segments[2].toLowerCase())))//No I18N
            {
                error(ex, 404, "SubscriptionNotFound", "The subscription '" + (segments.length > 2 ? segments[2] : "") + "' could not be found.");//No I18N
                return;
            }
            answer(ex, path, segments, query);
        }
        catch (Exception e)
        {
            error(ex, 500, "InternalServerError", String.valueOf(e));//No I18N
        }
    }

    private void answer(HttpExchange ex, String path, String[] segments, Map<String, String> query) throws IOException
    {
        String sub = segments[2];
        String lower = path.toLowerCase();
        if (segments.length == 3)
        {
            send(ex, 200, new JSONObject().put("id", "/subscriptions/" + sub).put("subscriptionId", sub).put("tenantId", subscriptions.get(sub.toLowerCase())).put("state", "Enabled").toString());//No I18N
            return;
        }
        if (segments.length == 4 && "resources".equalsIgnoreCase(segments[3]))//No I18N
        {
            // Every match comes back in one "value" array with no nextLink, whereas Azure pages
            // long lists.
            send(ex, 200, list(r -> r.getString("id").toLowerCase().startsWith(("/subscriptions/" + sub + "/").toLowerCase())));//No I18N
            return;
        }
        if (segments.length == 6 && "providers".equalsIgnoreCase(segments[3]))//No I18N
        {
            String type = segments[4] + "/" + segments[5];
            send(ex, 200, list(r -> r.getString("id").toLowerCase().startsWith(("/subscriptions/" + sub + "/").toLowerCase()) && typeOf(r.getString("id")).equalsIgnoreCase(type)));//No I18N
            return;
        }
        int metricsAt = lower.indexOf("/providers/microsoft.insights/metrics");//No I18N
        if (metricsAt > 0)
        {
            metrics(ex, path.substring(0, metricsAt), query);
            return;
        }
        JSONObject resource = resources.get(lower);
        if (resource != null)
        {
            send(ex, 200, resource.toString());
            return;
        }
        String parent = path.substring(0, path.lastIndexOf('/'));
        String last = path.substring(path.lastIndexOf('/') + 1);
        JSONObject parentResource = resources.get(parent.toLowerCase());
        if (parentResource != null && "instanceView".equalsIgnoreCase(last))//No I18N
        {
            JSONObject properties = parentResource.optJSONObject("properties");//No I18N
            send(ex, 200, (properties != null && properties.has("instanceView") ? properties.getJSONObject("instanceView") : new JSONObject()).toString());//No I18N
            return;
        }
        if (parentResource != null && "listKeys".equalsIgnoreCase(last) && "POST".equals(ex.getRequestMethod()))//No I18N
        {
            // The key is the Base64 of the resource id, so it is fixed and can be worked out from
            // the id, and only key1 is listed, unlike Azure, which returns generated keys (two of
            // them for a storage account).
            String key = Base64.getEncoder().encodeToString(parentResource.getString("id").getBytes(StandardCharsets.UTF_8));//No I18N
            send(ex, 200, new JSONObject().put("keys", new JSONArray().put(new JSONObject().put("keyName", "key1").put("value", key))).toString());//No I18N
            return;
        }
        if (parentResource != null)
        {
            String prefix = lower + "/";
            send(ex, 200, list(r -> r.getString("id").toLowerCase().startsWith(prefix) && r.getString("id").indexOf('/', prefix.length()) < 0));//No I18N
            return;
        }
        error(ex, 404, "ResourceNotFound", "The Resource '" + path + "' was not found.");//No I18N
    }

    private void metrics(HttpExchange ex, String resourcePath, Map<String, String> query) throws IOException
    {
        String owner = resourcePath;
        while (owner.contains("/providers/") && !resources.containsKey(owner.toLowerCase()))//No I18N
        {
            owner = owner.substring(0, owner.lastIndexOf('/'));
        }
        if (!resources.containsKey(owner.toLowerCase()))
        {
            error(ex, 404, "ResourceNotFound", "The Resource '" + resourcePath + "' was not found.");//No I18N
            return;
        }
        JSONArray value = new JSONArray();
        String names = query.get("metricnames");//No I18N
        for (String name : names == null ? new String[0] : names.split(","))
        {
            double[] points = metrics.getOrDefault((resourcePath + "|" + name).toLowerCase(), new double[] { 0, 0 });
            JSONArray data = new JSONArray();
            // Points are laid one minute apart, ending at the time of the request; the timespan
            // and interval of the query are only echoed in the reply and do not choose the range
            // or grain as they do in Azure Monitor.
            long now = System.currentTimeMillis();
            for (int i = 0; i < points.length; i++)
            {
                data.put(new JSONObject().put("timeStamp", java.time.Instant.ofEpochMilli(now - (points.length - i) * 60000L).toString()).put("average", points[i]).put("total", points[i]).put("maximum", points[i]).put("minimum", points[i]));//No I18N
            }
            value.put(new JSONObject().put("name", new JSONObject().put("value", name)).put("unit", "Count").put("timeseries", new JSONArray().put(new JSONObject().put("data", data))));//No I18N
        }
        send(ex, 200, new JSONObject().put("timespan", query.getOrDefault("timespan", "")).put("interval", query.getOrDefault("interval", "")).put("value", value).toString());//No I18N
    }

    private void token(HttpExchange ex, String tenant, Map<String, String> form) throws IOException
    {
        String app = null;
        if ("client_credentials".equals(form.get("grant_type")))//No I18N
        {
            String secret = secrets.get(tenant + "/" + form.get("client_id"));//No I18N
            app = secret != null && secret.equals(form.get("client_secret")) ? tenant : null;//No I18N
        }
        else if ("refresh_token".equals(form.get("grant_type")))//No I18N
        {
            String owner = refreshTokens.get(String.valueOf(form.get("refresh_token")));//No I18N
            app = owner != null && owner.equals(tenant + "/" + form.get("client_id")) && form.get("client_secret") != null && form.get("client_secret").equals(secrets.get(owner)) ? tenant : null;//No I18N
        }
        if (app == null)
        {
            // Every refused request gets this same invalid-client-secret answer, including an
            // unknown client, an unknown grant type and an unknown refresh token, where Azure
            // answers a bad refresh token with invalid_grant instead.
            send(ex, 401, new JSONObject().put("error", "invalid_client").put("error_description", "AADSTS7000215: Invalid client secret provided.").toString());//No I18N
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, tenant);
        // The reply carries no refresh token, even for a refresh_token grant, whereas Azure
        // returns a new refresh token with that grant.
        send(ex, 200, new JSONObject().put("token_type", "Bearer").put("expires_in", "3599").put("resource", form.getOrDefault("resource", "")).put("access_token", token).toString());//No I18N
    }

    /** The resource type of an ARM id: the provider namespace and each type segment after /providers/. */
    static String typeOf(String id)
    {
        String[] parts = id.substring(id.toLowerCase().lastIndexOf("/providers/") + 11).split("/");//No I18N
        StringBuilder type = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i += 2)
        {
            type.append('/').append(parts[i]);
        }
        return type.toString();
    }

    private String list(java.util.function.Predicate<JSONObject> filter)
    {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject r : resources.values())
        {
            if (filter.test(r))
            {
                found.add(r);
            }
        }
        found.sort((a, b) -> a.getString("id").compareTo(b.getString("id")));//No I18N
        return new JSONObject().put("value", new JSONArray(found)).toString();//No I18N
    }

    private static Map<String, String> parse(String text)
    {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : text == null ? new String[0] : text.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void error(HttpExchange ex, int code, String errorCode, String message) throws IOException
    {
        send(ex, code, new JSONObject().put("error", new JSONObject().put("code", errorCode).put("message", message)).toString());//No I18N
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");//No I18N
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /**
     * Runs the stand-in: port, then a JSON file {"applications":[{tenantId, clientId, secret}], "subscriptions":
     * [{subscriptionId, tenantId}], "resources":[ARM JSON...]}.
     */
    public static void main(String[] args) throws Exception
    {
        AzureStandIn standIn = new AzureStandIn(Integer.parseInt(args[0]));
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8));
        for (Object o : data.optJSONArray("applications"))//No I18N
        {
            JSONObject a = (JSONObject) o;
            standIn.addApplication(a.getString("tenantId"), a.getString("clientId"), a.getString("secret"));//No I18N
        }
        for (Object o : data.optJSONArray("subscriptions"))//No I18N
        {
            JSONObject s = (JSONObject) o;
            standIn.addSubscription(s.getString("subscriptionId"), s.getString("tenantId"));//No I18N
        }
        for (Object o : data.optJSONArray("resources"))//No I18N
        {
            standIn.addResource((JSONObject) o);
        }
        System.out.println("Azure stand-in at " + standIn.getBaseUrl());//No I18N
    }
}
