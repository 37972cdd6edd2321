// Stand-in for OpManager as the APM plugin calls it (RequestUtil): the connection check, the first-time user sync,
// and the OpManager-Plus element-licence calls. It checks the plugin's auth token (apiKey) on every call but the
// connection check. Its licence answers grant nothing: no element left, never "unlimited".
// Plain HTTP on 127.0.0.1; the plugin reaches it through the setting am.endpoint.<host>=http://127.0.0.1:<port>.
// Run: mvn -q exec:java -Dexec.mainClass=standins.OpManagerStandIn -Dexec.args="<port> <authtoken>"
package standins;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OpManagerStandIn
{
    private final HttpServer server;
    private final String authToken;
    private final String earKeyForAPIKey;
    private volatile int reportedSAMBundleCount = -1;

    public OpManagerStandIn(int port, String authToken, String earKeyForAPIKey) throws IOException
    {
        this.authToken = authToken;
        this.earKeyForAPIKey = earKeyForAPIKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);//No I18N
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception
    {
        new OpManagerStandIn(Integer.parseInt(args[0]), args[1], "opm-ear-key");//No I18N
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    /** The used count the plugin last reported (-1 before any report). */
    public int getReportedSAMBundleCount()
    {
        return reportedSAMBundleCount;
    }

    private void handle(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
        try (InputStream in = ex.getRequestBody())
        {
            params.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        if (path.equals("/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet"))//No I18N
        {
            answer(ex, 200, "success");//No I18N
        }
        else if (!authToken.equals(params.get("apiKey")))//No I18N
        {
            answer(ex, 401, "{\"error\":\"invalid apiKey\"}");//No I18N
        }
        else if (path.equals("/AppManagerServlet") && "initiateSync".equals(params.get("action")))//No I18N
        {
            answer(ex, 200, "SyncResult=true\nEARKeyForAPIKey=" + earKeyForAPIKey + "\n");//No I18N
        }
        else if (path.equals("/apmplugin/api/json/admin/isOPMPlusElementBasedLicense"))//No I18N
        {
            answer(ex, 200, "{\"isElementBasedLicense\":\"true\",\"isOPMPLUS\":true}");//No I18N
        }
        else if (path.equals("/apmplugin/api/json/admin/getLicenseElementsCount"))//No I18N
        {
            answer(ex, 200, "{\"MaxLicenseCount\":\"0\",\"UsedElementsCount\":0}");//No I18N
        }
        else if (path.equals("/apmplugin/api/json/admin/updateUsedSAMBundleCount") && params.get("Count") != null)//No I18N
        {
            reportedSAMBundleCount = Integer.parseInt(params.get("Count"));//No I18N
            answer(ex, 200, "{\"result\":\"success\"}");//No I18N
        }
        else
        {
            answer(ex, 404, "{\"error\":\"unknown\"}");//No I18N
        }
    }

    static Map<String, String> parse(String query)
    {
        Map<String, String> map = new HashMap<String, String>();
        if (query == null || query.isEmpty())
        {
            return map;
        }
        for (String pair : query.split("&"))
        {
            int i = pair.indexOf('=');
            if (i > 0)
            {
                map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static void answer(HttpExchange ex, int code, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
