/*
 * Keeps one process-wide flag that says whether a ServiceDesk Plus integration row exists;
 * isSDPConfigured answers false until init has run.
 */
package com.adventnet.appmanager.server.framework.extprod;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;

public class SDPIntegConfig
{

    private static SDPIntegConfig sdpIntegConfig;
    private boolean sdpConfigured = false;

    public static synchronized SDPIntegConfig getInstance()
    {
        if (sdpIntegConfig == null)
        {
            sdpIntegConfig = new SDPIntegConfig();
        }
        return sdpIntegConfig;
    }

    /** Reads at start whether a ServiceDesk Plus integration is set up (AM_INTEGRATEDPRODUCTS). */
    public void init()
    {
        // Any AM_INTEGRATEDPRODUCTS row whose PRODUCT_NAME starts with 'ServiceDesk' sets the
        // flag, and calling init again re-reads it.
        sdpConfigured = !DBUtil.getRows("select PRODUCT_NAME from AM_INTEGRATEDPRODUCTS where PRODUCT_NAME like 'ServiceDesk%'").isEmpty();//No I18N
        AMLog.debug("SDPIntegConfig: ServiceDesk integration configured " + sdpConfigured);//No I18N
    }

    public boolean isSDPConfigured()
    {
        return sdpConfigured;
    }
}
