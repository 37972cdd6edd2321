// Stand-in for the AdventNet SNMP beans' SnmpTrapReceiver: listens for traps on a UDP port through SNMP4J and
// tells each listener of each trap.
package com.adventnet.snmp.beans;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpTrapReceiver implements CommandResponder
{
    private final List<TrapListener> listeners = new CopyOnWriteArrayList<TrapListener>();
    private Snmp snmp;
    private boolean authEnable = true;

    /** Binds the UDP port (on every interface) and starts listening; a receiver listens on one port at a time. */
    public synchronized void setPort(int port) throws IOException
    {
        if (snmp != null)
        {
            snmp.close();
        }
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("0.0.0.0/" + port));//No I18N
        snmp = new Snmp(transport);
        snmp.addCommandResponder(this);
        transport.listen();
    }

    /** With authentication off, traps of every community are taken. */
    public void setTrapAuthEnable(boolean enable)
    {
        authEnable = enable;
    }

    public void addTrapListener(TrapListener listener)
    {
        listeners.add(listener);
    }

    public void processPdu(CommandResponderEvent event)
    {
        PDU pdu = event.getPDU();
        if (pdu == null || (pdu.getType() != PDU.TRAP && pdu.getType() != PDU.V1TRAP && pdu.getType() != PDU.NOTIFICATION))
        {
            return;
        }
        if (authEnable && !"public".equals(new String(event.getSecurityName())))//No I18N
        {
            return;
        }
        String host = event.getPeerAddress() instanceof IpAddress
            ? ((IpAddress) event.getPeerAddress()).getInetAddress().getHostAddress() : String.valueOf(event.getPeerAddress());
        TrapEvent trap = new TrapEvent(this, pdu, host);
        for (TrapListener l : listeners)
        {
            l.receivedTrap(trap);
        }
        event.setProcessed(true);
    }
}
