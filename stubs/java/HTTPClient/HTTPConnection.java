// Stand-in for the HTTPClient library's HTTPConnection, over java.net.
package HTTPClient;

public class HTTPConnection
{

    /** The host matches an entry of the non-proxy list (system property http.nonProxyHosts, '|'-separated, '*' wildcards). */
    public static boolean matchNonProxy(String host)
    {
        for (String pattern : System.getProperty("http.nonProxyHosts", "").split("\\|"))//No I18N
        {
            String p = pattern.trim().toLowerCase();
            if (!p.isEmpty() && host.toLowerCase().matches(java.util.regex.Pattern.quote(p).replace("*", "\\E.*\\Q")))
            {
                return true;
            }
        }
        return false;
    }
}
