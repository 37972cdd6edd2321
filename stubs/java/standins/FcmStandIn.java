// Stand-in for Firebase Cloud Messaging's legacy send endpoint (POST /fcm/send) as AMFcmDispatcher calls it: it needs
// an "Authorization: Key=..." header and a JSON body with registration_ids, and answers the legacy result with one
// success per non-empty token. Plain HTTP on 127.0.0.1; the server reaches it through the setting
// am.endpoint.fcm.googleapis.com=http://127.0.0.1:<port>.  Run: mvn -q exec:java -Dexec.mainClass=standins.FcmStandIn -Dexec.args=<port>
package standins;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FcmStandIn
{
    private final HttpServer server;
    private final List<JSONObject> received = new ArrayList<JSONObject>();

    public FcmStandIn(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);//No I18N
        server.createContext("/fcm/send", this::handle);//No I18N
        server.start();
    }

    public static void main(String[] args) throws Exception
    {
        new FcmStandIn(Integer.parseInt(args[0]));
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    /** The messages accepted so far. */
    public synchronized List<JSONObject> getReceived()
    {
        return new ArrayList<JSONObject>(received);
    }

    private synchronized void handle(HttpExchange ex) throws IOException
    {
        String body;
        try (InputStream in = ex.getRequestBody())
        {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");//No I18N
        if (!"POST".equals(ex.getRequestMethod()) || auth == null || !auth.startsWith("Key=") || auth.length() == 4)//No I18N
        {
            OpManagerStandIn.answer(ex, 401, "Unauthorized");//No I18N
            return;
        }
        JSONObject msg;
        try
        {
            msg = new JSONObject(body);
        }
        catch (Exception e)
        {
            OpManagerStandIn.answer(ex, 400, "JSON_PARSING_ERROR");//No I18N
            return;
        }
        JSONArray ids = msg.optJSONArray("registration_ids");//No I18N
        if (ids == null || ids.length() == 0)
        {
            OpManagerStandIn.answer(ex, 400, "\"registration_ids\" field is missing or empty");//No I18N
            return;
        }
        received.add(msg);
        int success = 0;
        JSONArray results = new JSONArray();
        for (int i = 0; i < ids.length(); i++)
        {
            String token = ids.optString(i, "");
            if (token.isEmpty())
            {
                results.put(new JSONObject().put("error", "InvalidRegistration"));//No I18N
            }
            else
            {
                success++;
                results.put(new JSONObject().put("message_id", "0:" + System.nanoTime()));//No I18N
            }
        }
        JSONObject rsp = new JSONObject().put("multicast_id", System.currentTimeMillis()).put("success", success)//No I18N
                .put("failure", ids.length() - success).put("canonical_ids", 0).put("results", results);//No I18N
        ex.getResponseHeaders().set("Content-Type", "application/json");//No I18N
        OpManagerStandIn.answer(ex, 200, rsp.toString());
    }
}
