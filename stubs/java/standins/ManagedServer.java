// Stand-in for a managed server's HTTP API, as the admin server calls it (plain HTTP on 127.0.0.1; the admin server
// reaches it through the setting am.endpoint.<host>). It takes form posts under /AppManager/, checks the API key and
// keeps each call it took. Run: java standins.ManagedServer <port> <apikey>
package standins;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ManagedServer
{
    private final HttpServer server;
    private final String apiKey;
    /** Each call taken: its path and its form fields. */
    public final List<Properties> calls = Collections.synchronizedList(new ArrayList<Properties>());

    public ManagedServer(int port, String apiKey) throws IOException
    {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);//No I18N
        server.createContext("/AppManager/", this::handle);//No I18N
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

    private void handle(HttpExchange ex) throws IOException
    {
        Properties form = new Properties();
        try (InputStream in = ex.getRequestBody())
        {
            for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                {
                    form.setProperty(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));//No I18N
                }
            }
        }
        int status;
        String body;
        if (!"POST".equals(ex.getRequestMethod()))
        {
            status = 405;
            body = "<AppManager-response><result><response method=\"" + ex.getRequestMethod() + "\" status=\"405\"/></result></AppManager-response>";//No I18N
        }
        else if (!apiKey.equals(form.getProperty("apikey")))
        {
            status = 401;
            body = "<AppManager-response><result><response status=\"401\">Invalid API key</response></result></AppManager-response>";//No I18N
        }
        else
        {
            form.setProperty("path", ex.getRequestURI().getPath());//No I18N
            calls.add(form);
            status = 200;
            body = "<AppManager-response><result><response status=\"200\">Success</response></result></AppManager-response>";//No I18N
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");//No I18N
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception
    {
        new ManagedServer(Integer.parseInt(args[0]), args[1]);
    }
}
