// Stand-in for the admin server's JSON service that managed servers ask for the RUM page views of the other managed
// servers (POST /AppManager/json/ApmAdminServices/getRUMTotalPageViewsCount, form serverId): it keeps the page views of
// each managed server (set at run time) and answers {"pageViewsCount": <sum of the others>}, -1 without a serverId.
// Plain HTTP on 127.0.0.1; a managed server reaches it through the setting am.adminserver.url=http://127.0.0.1:<port>.
// Run: mvn -q exec:java -Dexec.mainClass=standins.AdminServerStandIn -Dexec.args="<port> [<serverId>=<pageViews> ...]"
package standins;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AdminServerStandIn
{
    private final HttpServer server;
    private final Map<Long, Long> pageViews = new ConcurrentHashMap<Long, Long>();

    public AdminServerStandIn(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);//No I18N
        server.createContext("/AppManager/json/ApmAdminServices/getRUMTotalPageViewsCount", this::handle);//No I18N
        server.start();
    }

    public static void main(String[] args) throws Exception
    {
        AdminServerStandIn admin = new AdminServerStandIn(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++)
        {
            String[] kv = args[i].split("=");
            admin.setPageViews(Long.parseLong(kv[0]), Long.parseLong(kv[1]));
        }
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    public void setPageViews(long serverId, long views)
    {
        pageViews.put(serverId, views);
    }

    private void handle(HttpExchange ex) throws IOException
    {
        Map<String, String> params;
        try (InputStream in = ex.getRequestBody())
        {
            params = OpManagerStandIn.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        long count = -1;
        try
        {
            long serverId = Long.parseLong(params.get("serverId"));//No I18N
            count = 0;
            for (Map.Entry<Long, Long> e : pageViews.entrySet())
            {
                if (e.getKey() != serverId)
                {
                    count += e.getValue();
                }
            }
        }
        catch (Exception e)
        {
            count = -1;
        }
        OpManagerStandIn.answer(ex, 200, "{\"pageViewsCount\":" + count + "}");//No I18N
    }
}
