// Replacement for the usage-tracking client's record API: adds records to a form and reads a view, over HTTP.
package com.me.tools.zcutil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class ZCUtil
{
    private final Properties conf;

    ZCUtil(Properties conf)
    {
        this.conf = conf;
    }

    /** The client's settings (url, queryview). */
    public Properties getConfValue()
    {
        return conf;
    }

    private HttpURLConnection open(String path, Properties proxy) throws Exception
    {
        URL url = new URL(conf.getProperty("url") + path);
        if (proxy != null && proxy.getProperty("host") != null)//No I18N
        {
            return (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress(proxy.getProperty("host"), Integer.parseInt(proxy.getProperty("port", "80")))));//No I18N
        }
        return (HttpURLConnection) url.openConnection();
    }

    /** Posts the record to the form (form-encoded); false when the endpoint can't be reached or refuses it. */
    public boolean addRecord(String form, Properties record, Properties proxy)
    {
        try
        {
            StringBuilder body = new StringBuilder("form=").append(URLEncoder.encode(form, "UTF-8"));//No I18N
            for (String k : record.stringPropertyNames())
            {
                body.append('&').append(URLEncoder.encode(k, "UTF-8")).append('=').append(URLEncoder.encode(record.getProperty(k), "UTF-8"));//No I18N
            }
            HttpURLConnection c = open("/record", proxy);//No I18N
            c.setRequestMethod("POST");//No I18N
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");//No I18N
            try (OutputStream out = c.getOutputStream())
            {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return c.getResponseCode() == 200;
        }
        catch (Exception e)
        {
            System.err.println("ZCUtil: record of " + form + " not sent: " + e.getMessage());//No I18N
            return false;
        }
    }

    /** The records of the view, as <records><record><field name="...">value</field>...</record>...</records>. */
    public Document viewRecord(String view, Object criteria, Properties proxy) throws Exception
    {
        HttpURLConnection c = open("/view?name=" + URLEncoder.encode(view, "UTF-8"), proxy);//No I18N
        try (InputStream in = c.getInputStream())
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }
}
