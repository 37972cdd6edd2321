// Stand-in for the AdventNet SNMP API: the server's SNMP session, handed on to SNMP4J over UDP.
package com.adventnet.snmp.snmp2;

import java.io.IOException;

import org.snmp4j.Snmp;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpAPI
{
    private Snmp snmp;
    private String[] jdbcParams;

    /** Opens the SNMP session on a free UDP port. */
    public synchronized void start() throws IOException
    {
        if (snmp == null)
        {
            snmp = new Snmp(new DefaultUdpTransportMapping());
            snmp.listen();
        }
    }

    /** The database the SNMP API keeps its MIB data in. */
    public void initJdbcParams(String driver, String url, String user, String password)
    {
        jdbcParams = new String[] {driver, url, user, password};
    }
}
