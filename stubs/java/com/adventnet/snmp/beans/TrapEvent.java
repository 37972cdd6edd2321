// Stand-in for the AdventNet SNMP beans' TrapEvent: one received trap, taken from the SNMP4J PDU.
package com.adventnet.snmp.beans;

import java.util.EventObject;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class TrapEvent extends EventObject
{
    private final PDU pdu;
    private final String remoteHost;

    public TrapEvent(Object source, PDU pdu, String remoteHost)
    {
        super(source);
        this.pdu = pdu;
        this.remoteHost = remoteHost;
    }

    /** The sender's address (without the port). */
    public String getRemoteHost()
    {
        return remoteHost;
    }

    /** 0 for an SNMPv1 trap, 1 for v2c and 3 for v3 (the PDU's message version). */
    public int getVersion()
    {
        return pdu instanceof PDUv1 ? SnmpConstants.version1 : (pdu.getType() == PDU.TRAP ? SnmpConstants.version2c : SnmpConstants.version3);
    }

    /** The trap's OID: snmpTrapOID.0 of a v2c/v3 trap, enterprise.0.specific (or the generic trap) of a v1 trap. */
    public String getTrapOID()
    {
        if (pdu instanceof PDUv1)
        {
            PDUv1 v1 = (PDUv1) pdu;
            if (v1.getGenericTrap() == PDUv1.ENTERPRISE_SPECIFIC)
            {
                return v1.getEnterprise() + ".0." + v1.getSpecificTrap();//No I18N
            }
            return SnmpConstants.snmpTraps + "." + (v1.getGenericTrap() + 1);
        }
        Variable oid = pdu.getVariable(SnmpConstants.snmpTrapOID);
        return oid == null ? "" : oid.toString();
    }

    /** The variable bindings as "oid=value" lines. */
    public String getVariables()
    {
        StringBuilder sb = new StringBuilder();
        for (VariableBinding vb : pdu.getVariableBindings())
        {
            sb.append(vb.getOid()).append('=').append(vb.getVariable()).append('\n');
        }
        return sb.toString().trim();
    }
}
