package com.calvodex.appmanager.comm;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/** The response of a request sent to another server: status, headers and body of one connection. */
public class HTTPResponse
{
    private final HttpURLConnection con;

    public HTTPResponse(HttpURLConnection con)
    {
        this.con = con;
    }

    public int getStatusCode() throws IOException
    {
        return con.getResponseCode();
    }

    public String getResponseHeaderValue(String name)
    {
        return con.getHeaderField(name);
    }

    /** The body; for an error status the error body. */
    public InputStream getInputStream() throws IOException
    {
        return con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
    }

    public void releaseConnection()
    {
        con.disconnect();
    }
}
