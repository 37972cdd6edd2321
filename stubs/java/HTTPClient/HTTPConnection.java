// Stand-in for the HTTPClient library's HTTPConnection, over java.net.
package HTTPClient;

public class HTTPConnection
{

    /** True when the host is one that no proxy is used for: a pattern of http.nonProxyHosts ("a.com|*.b.com"), case-insensitive. */
    public static boolean matchNonProxy(String host)
    {
        for (String pattern : System.getProperty("http.nonProxyHosts", "").split("\\|"))
        {
            pattern = pattern.trim().toLowerCase();
            if (!pattern.isEmpty() && host.toLowerCase().matches(java.util.regex.Pattern.quote(pattern).replace("*", "\\E.*\\Q")))
            {
                return true;
            }
        }
        return false;
    }
}
