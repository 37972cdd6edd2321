// Stand-in for the remote usage-tracking service: a plain HTTP endpoint (JDK HttpServer on 127.0.0.1) that keeps the
// records posted to /record (form + fields) and answers /view?name=<form> with the records of that form in XML.
// Run: mvn -q exec:java -Dexec.mainClass=com.me.tools.zcutil.TrackingEndpoint [-Dexec.args=<port>]   (default 9095, path /metrack)
package com.me.tools.zcutil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TrackingEndpoint
{
    private final HttpServer server;
    private final List<Map<String, String>> records = new ArrayList<Map<String, String>>();

    public TrackingEndpoint(int port) throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);//No I18N
        server.createContext("/metrack/record", this::record);//No I18N
        server.createContext("/metrack/view", this::view);//No I18N
        server.start();
    }

    public static void main(String[] args) throws Exception
    {
        new TrackingEndpoint(args.length > 0 ? Integer.parseInt(args[0]) : 9095);
        System.out.println("Tracking endpoint on http://127.0.0.1:" + (args.length > 0 ? args[0] : "9095") + "/metrack");//No I18N
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    /** The records received so far, each with its "form". */
    public synchronized List<Map<String, String>> getRecords()
    {
        return new ArrayList<Map<String, String>>(records);
    }

    private void record(HttpExchange ex) throws java.io.IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody())
        {
            in.transferTo(buf);
        }
        Map<String, String> rec = new LinkedHashMap<String, String>();
        for (String pair : buf.toString("UTF-8").split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                rec.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));//No I18N
            }
        }
        synchronized (this)
        {
            records.add(rec);
        }
        System.out.println("TrackingEndpoint: record of " + rec.get("form"));//No I18N
        reply(ex, 200, "ok");//No I18N
    }

    private void view(HttpExchange ex) throws java.io.IOException
    {
        String q = ex.getRequestURI().getRawQuery();
        String name = q != null && q.startsWith("name=") ? URLDecoder.decode(q.substring(5), "UTF-8") : "";//No I18N
        StringBuilder xml = new StringBuilder("<records>");//No I18N
        for (Map<String, String> rec : getRecords())
        {
            if (!name.equals(rec.get("form")))//No I18N
            {
                continue;
            }
            xml.append("<record>");//No I18N
            for (Map.Entry<String, String> f : rec.entrySet())
            {
                xml.append("<field name=\"").append(esc(f.getKey())).append("\">").append(esc(f.getValue())).append("</field>");//No I18N
            }
            xml.append("</record>");//No I18N
        }
        reply(ex, 200, xml.append("</records>").toString());//No I18N
    }

    private static String esc(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");//No I18N
    }

    private static void reply(HttpExchange ex, int code, String body) throws java.io.IOException
    {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(b);
        }
    }
}
