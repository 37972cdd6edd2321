// Stand-in for a managed server's XML API as the admin server calls it (POST /AppManager/xml/AddMonitor,
// /AppManager/xml/UploadFile, /AppManager/xml/SyncMonitorGroup and the synced settings calls): it checks the API key
// (a wrong one gets HTTP 401), keeps each call it took, hands out resource ids from its block (index x 10000000) and
// answers in the XML form the admin server reads. Plain HTTP on 127.0.0.1; the admin
// server reaches it through the setting am.endpoint.<managed server host>=http://127.0.0.1:<port>.
// Run: mvn -q exec:java -Dexec.mainClass=standins.ManagedServerStandIn -Dexec.args="<port> <index> <apikey>"
package standins;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ManagedServerStandIn
{
    private final HttpServer server;
    private final String apiKey;
    private long nextId;
    private final Map<String, Long> monitors = new HashMap<String, Long>();
    /** Each call taken: its path and its form fields. */
    public final List<Properties> calls = Collections.synchronizedList(new ArrayList<Properties>());

    public ManagedServerStandIn(int port, int index, String apiKey) throws IOException
    {
        this.apiKey = apiKey;
        this.nextId = index * 10000000L + 1;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);//No I18N
        server.createContext("/AppManager/xml/", this::handle);//No I18N
        server.start();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException
    {
        Map<String, String> params = OpManagerStandIn.parse(ex.getRequestURI().getRawQuery());
        try (InputStream in = ex.getRequestBody())
        {
            params.putAll(OpManagerStandIn.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        String code;
        String message;
        long resourceId = -1;
        int status = 200;
        if (!apiKey.equals(params.get("apikey")))
        {
            status = 401;
            code = "4004";
            message = "Invalid API key";
        }
        else if (!ex.getRequestURI().getPath().endsWith("/AddMonitor"))
        {
            code = "4000";
            message = "Done";
        }
        else if (params.get("type") == null || params.get("host") == null)
        {
            code = "4001";
            message = "type and host are needed";
        }
        else
        {
            String key = params.get("type") + "\t" + params.get("host") + "\t" + params.get("port");
            Long existing = monitors.get(key);
            if (existing != null)
            {
                code = "4509";
                message = "Monitor already exists";
                resourceId = existing;
            }
            else
            {
                resourceId = nextId++;
                monitors.put(key, resourceId);
                code = "4000";
                message = "Monitor added successfully";
            }
        }
        if (status == 200)
        {
            Properties call = new Properties();
            call.putAll(params);
            call.setProperty("path", ex.getRequestURI().getPath());//No I18N
            calls.add(call);
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><AppManager-response uri=\"" + ex.getRequestURI().getPath() + "\"><result>"
            + "<response response-code=\"" + code + "\"" + (resourceId > 0 ? " resourceid=\"" + resourceId + "\"" : "") + "><message>" + message
            + "</message></response></result></AppManager-response>";
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        OpManagerStandIn.answer(ex, status, xml);
    }

    public static void main(String[] args) throws Exception
    {
        ManagedServerStandIn mas = new ManagedServerStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2]);
        System.out.println("Managed server stand-in on 127.0.0.1:" + mas.getPort());
    }
}
