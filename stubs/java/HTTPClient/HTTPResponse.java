// Stand-in for the HTTPClient library's HTTPResponse, over java.net: the status and body of one request.
package HTTPClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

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

    /** The whole body (the error body for an error status). */
    public byte[] getData() throws IOException
    {
        try (InputStream in = getInputStream())
        {
            return in.readAllBytes();
        }
    }

    /** The body as a stream (the error body for an error status). */
    public InputStream getInputStream() throws IOException
    {
        InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
        return in != null ? in : InputStream.nullInputStream();
    }
}
