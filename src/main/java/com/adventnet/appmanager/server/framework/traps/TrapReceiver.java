package com.adventnet.appmanager.server.framework.traps;

import java.sql.PreparedStatement;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.snmp.beans.TrapEvent;
import com.adventnet.snmp.beans.TrapListener;

/**
 * Records each SNMP trap received on the trap port as an Event row (CATEGORY 'Trap', the sender as NODE and SOURCE,
 * the trap OID as ENTITY, the variable bindings in TEXT), with the next Event id.
 */
public class TrapReceiver implements TrapListener
{
    public synchronized void receivedTrap(TrapEvent trap)
    {
        PreparedStatement ps = null;
        try
        {
            long id = DBQueryUtil.getIncrementedID("ID", "Event");//No I18N
            ps = AMConnectionPool.getPreparedStatement("insert into Event (ID,TEXT,CATEGORY,DDOMAIN,NETWORK,NODE,ENTITY,SEVERITY,TTIME,SOURCE,HELPURL,WEBNMS,GROUPNAME,OWNERNAME) values (?,?,'Trap','DDOMAIN','NETWORK',?,?,5,?,?,'','','Traps','NULL')");//No I18N
            ps.setLong(1, id);
            ps.setString(2, "v" + (trap.getVersion() == 0 ? "1" : trap.getVersion() == 1 ? "2c" : "3") + " trap " + trap.getTrapOID() + "\n" + trap.getVariables());//No I18N
            ps.setString(3, trap.getRemoteHost());
            ps.setString(4, trap.getTrapOID());
            ps.setLong(5, System.currentTimeMillis());
            ps.setString(6, trap.getRemoteHost());
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            AMLog.fatal("TrapReceiver: trap from " + trap.getRemoteHost() + " not recorded", e);//No I18N
        }
        finally
        {
            AMConnectionPool.closePreparedStatement(ps);
            AMConnectionPool.releaseConnection();
        }
    }
}
