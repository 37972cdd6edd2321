// Stand-in for the AdventNet SNMP beans' TrapListener: told of each trap that SnmpTrapReceiver receives.
package com.adventnet.snmp.beans;

import java.util.EventListener;

public interface TrapListener extends EventListener
{
    void receivedTrap(TrapEvent trap);
}
