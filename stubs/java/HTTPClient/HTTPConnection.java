// Stand-in for the HTTPClient library's HTTPConnection, over java.net.
package HTTPClient;

public class HTTPConnection
{
}
