// Stand-in for the help desks the CMDB sync talks to, over plain HTTP on 127.0.0.1 (JDK HttpServer): ServiceNow's
// Table API (/api/now/table/<CI class>[/<sys_id>], cmdb_rel_ci, incident; basic authentication) and SDP On-Demand's
// v3 API under a portal path (/app/<portal>/api/v3/cmdb/<CI type>[/<id>], cmdb/relationships, cmdb/import_jobs,
// requests; technician key or OAuth token). Point the product at it with am.endpoint.<desk host>.
package standin.helpdesk;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stores the CIs (each with its "id" and "ci_type"), relationships and tickets it is sent. An SDP On-Demand import
 * job stays in_progress until it is first asked for, and then runs.
 */
public class HelpDeskStandIn
{
    private final HttpServer server;
    private final String basicAuth;
    private final String sdpOdKey;
    private final AtomicLong ids = new AtomicLong(100000);
    private final Map<String, JSONObject> cis = new ConcurrentHashMap<String, JSONObject>();
    private final List<JSONObject> relationships = new CopyOnWriteArrayList<JSONObject>();
    private final List<JSONObject> tickets = new CopyOnWriteArrayList<JSONObject>();
    private final Map<Long, JSONObject> jobs = new ConcurrentHashMap<Long, JSONObject>();

    /** ServiceNow accepts user/password; SDP On-Demand accepts sdpOdKey as technician key or OAuth token. */
    public HelpDeskStandIn(int port, String user, String password, String sdpOdKey) throws IOException
    {
        this.basicAuth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));//No I18N
        this.sdpOdKey = sdpOdKey;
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

    public List<JSONObject> getCIs()
    {
        return new ArrayList<JSONObject>(cis.values());
    }

    public List<JSONObject> getRelationships()
    {
        return relationships;
    }

    public List<JSONObject> getTickets()
    {
        return tickets;
    }

    private void handle(HttpExchange ex) throws IOException
    {
        try
        {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (path.startsWith("/api/now/table/"))//No I18N
            {
                serviceNow(ex, method, path.substring("/api/now/table/".length()).split("/"), body);//No I18N
            }
            else if (path.matches("/app/[^/]+/api/v3/.+"))//No I18N
            {
                sdpOd(ex, method, path.substring(path.indexOf("/api/v3/") + 8).split("/"), body);//No I18N
            }
            else
            {
                send(ex, 404, new JSONObject().put("error", "no such path " + path));//No I18N
            }
        }
        catch (Exception e)
        {
            send(ex, 400, new JSONObject().put("error", new JSONObject().put("message", String.valueOf(e.getMessage())).put("detail", "bad request")));//No I18N
        }
    }

    private void serviceNow(HttpExchange ex, String method, String[] parts, JSONObject body) throws IOException
    {
        if (!basicAuth.equals(ex.getRequestHeaders().getFirst("Authorization")))//No I18N
        {
            send(ex, 401, new JSONObject().put("error", new JSONObject().put("message", "User Not Authenticated").put("detail", "Required to provide Auth information")).put("status", "failure"));//No I18N
            return;
        }
        String table = parts[0];
        if ("cmdb_rel_ci".equals(table) || "incident".equals(table))//No I18N
        {
            body.put("sys_id", UUID.randomUUID().toString().replace("-", ""));//No I18N
            ("incident".equals(table) ? tickets : relationships).add(body);//No I18N
            send(ex, 201, new JSONObject().put("result", body));//No I18N
            return;
        }
        JSONObject ci = save(method, table, parts.length > 1 ? parts[1] : UUID.randomUUID().toString().replace("-", ""), body);//No I18N
        if (ci == null)
        {
            send(ex, 404, new JSONObject().put("error", new JSONObject().put("message", "No Record found").put("detail", "Record doesn't exist")).put("status", "failure"));//No I18N
            return;
        }
        send(ex, "POST".equals(method) ? 201 : 200, new JSONObject().put("result", new JSONObject(ci.toString()).put("sys_id", ci.getString("id"))));//No I18N
    }

    private void sdpOd(HttpExchange ex, String method, String[] parts, JSONObject body) throws IOException
    {
        String auth = ex.getRequestHeaders().getFirst("Authorization");//No I18N
        if (!sdpOdKey.equals(ex.getRequestHeaders().getFirst("TECHNICIAN_KEY")) && !("Bearer " + sdpOdKey).equals(auth))//No I18N
        {
            send(ex, 401, new JSONObject().put("response_status", new JSONObject().put("status", "failed").put("messages", new JSONArray().put(new JSONObject().put("status_code", 4001).put("message", "Invalid technician key or token")))));//No I18N
            return;
        }
        JSONObject ok = new JSONObject().put("response_status", new JSONObject().put("status", "success"));//No I18N
        if ("requests".equals(parts[0]))//No I18N
        {
            tickets.add(body.getJSONObject("request"));//No I18N
            send(ex, 201, ok.put("request", body.getJSONObject("request")));//No I18N
        }
        else if ("relationships".equals(parts[1]))//No I18N
        {
            relationships.add(body.getJSONObject("relationship"));//No I18N
            send(ex, 201, ok.put("relationship", body.getJSONObject("relationship")));//No I18N
        }
        else if ("import_jobs".equals(parts[1]) && "POST".equals(method))//No I18N
        {
            long id = ids.incrementAndGet();
            JSONObject job = body.getJSONObject("import_job").put("id", id).put("status", "in_progress");//No I18N
            jobs.put(id, job);
            send(ex, 201, ok.put("import_job", new JSONObject().put("id", id).put("status", "in_progress")));//No I18N
        }
        else if ("import_jobs".equals(parts[1]))//No I18N
        {
            JSONObject job = jobs.get(Long.parseLong(parts[2]));
            if ("in_progress".equals(job.getString("status")))//No I18N
            {
                runJob(job);
            }
            send(ex, 200, ok.put("import_job", job));//No I18N
        }
        else
        {
            String id = parts.length > 2 ? parts[2] : String.valueOf(ids.incrementAndGet());
            JSONObject ci = save(method, parts[1], id, body.getJSONObject(parts[1]));
            if (ci == null)
            {
                send(ex, 404, new JSONObject().put("response_status", new JSONObject().put("status", "failed").put("messages", new JSONArray().put(new JSONObject().put("status_code", 4007).put("message", "Invalid URL or resource id")))));//No I18N
                return;
            }
            send(ex, "POST".equals(method) ? 201 : 200, ok.put(parts[1], ci));
        }
    }

    /** Each item is added, or updates the CI of its "id"; the job's items then give each source_id its CI id. */
    private void runJob(JSONObject job)
    {
        JSONArray items = job.getJSONArray("items");//No I18N
        String status = "completed";//No I18N
        for (int i = 0; i < items.length(); i++)
        {
            JSONObject item = items.getJSONObject(i);
            boolean update = item.has("id");//No I18N
            JSONObject ci = save(update ? "PUT" : "POST", item.getString("ci_type"), update ? item.getString("id") : String.valueOf(ids.incrementAndGet()), item);//No I18N
            if (ci == null)
            {
                status = "failed";//No I18N
                job.put("message", "No CI " + item.getString("id"));//No I18N
                continue;
            }
            item.put("id", ci.getString("id"));//No I18N
        }
        job.put("status", status);//No I18N
    }

    /** Adds the CI under the id (POST), or updates the stored CI of that id (null when there is none). */
    private JSONObject save(String method, String type, String id, JSONObject fields)
    {
        JSONObject ci = "POST".equals(method) ? new JSONObject() : cis.get(id);//No I18N
        if (ci == null)
        {
            return null;
        }
        for (String key : fields.keySet())
        {
            ci.put(key, fields.get(key));
        }
        ci.put("id", id).put("ci_type", type);//No I18N
        cis.put(id, ci);
        return ci;
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException
    {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");//No I18N
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /** Serves on the port (args: port user password sdpOdKey) until stopped. */
    public static void main(String[] args) throws Exception
    {
        HelpDeskStandIn standIn = new HelpDeskStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("Help-desk stand-in on " + standIn.getBaseUrl());//No I18N
    }
}
