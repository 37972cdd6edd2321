package com.adventnet.appmanager.server.oracle.datacollection;

import java.util.Hashtable;

/**
 * The Oracle pluggable database monitor (OraclePDB), the child resource an Oracle container database's polls add.
 */
public class OraclePDBMonitoring
{
    /** Resource id (Integer) to "true" (collect the static query groups in this poll) or "false" (skip them). */
    public static Hashtable collectstaticdata = new Hashtable();
}
