/*
 * Adapts the help desk handler framework to an SDPOD integration. It builds connection settings
 * from the stored SDPOD config, choosing OAuth or a technician key and adding proxy settings only
 * when needed. It supplies cached ticket settings. On down and up events it persists pending alert
 * details, or raises tickets for them and then clears them. Of the CI callbacks, only
 * getConfigurationItemType does any work, mapping the CI type through TypeUtil; the others return
 * null or false.
 */
package com.me.apm.cmdb;

import HTTPClient.HTTPConnection;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.extprod.SDPODIntegConfig;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.ProxyUtil;
import com.me.apm.cmdb.cisync.TypeUtil;
import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.conf.HelpDeskConnectionSettings;
import com.me.helpdesk.conf.SDPODConnectionSettings;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.factory.handler.defaults.AbstractHelpDeskHandler;
import com.me.helpdesk.factory.handler.interfaces.Mediator;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.object.CISettings;
import com.me.helpdesk.object.ConfigurationItem;
import com.me.helpdesk.object.ConfigurationItemComposite;
import com.me.helpdesk.object.ConfigurationItemType;
import com.me.helpdesk.object.TicketSettings;
import com.me.helpdesk.object.relationship.CIRelationShip;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SDPODAPMMediator extends AbstractHelpDeskHandler implements Mediator, HelpDeskConstants {
	/**
	 * Starts false, is set by hdSettingsChanged, and is never reset in this class.
	 */
	private boolean hdSettingsChanged;

    public SDPODAPMMediator(HandlerConf handlerConf) {
        super(handlerConf,null);
    }

    public SDPODAPMMediator(HandlerConf handlerConf, HelpDeskFactory hdFactory) {
        super(handlerConf, hdFactory);

    }

    @Override
    public HelpDeskConnectionSettings getHelpDeskConnectionSettings() {
        SDPODIntegConfig sdpOdIntegConfig = new SDPODIntegConfig();
        Properties prop = sdpOdIntegConfig.getSdpOdConfig();
        SDPODConnectionSettings helpDeskConnectionSettings = null;
        String url = prop.getProperty("url");
        // Boolean.valueOf returns false for a missing or non-"true" value, so the technician-key
        // constructor is used by default.
        boolean isOAuth = Boolean.valueOf(prop.getProperty("isOAuth"));
        if(isOAuth){
            helpDeskConnectionSettings = new SDPODConnectionSettings(url, prop.getProperty("accessToken"), true);
        }else{
            helpDeskConnectionSettings = new SDPODConnectionSettings(url, prop.getProperty("technKey"));
        }

        boolean isProxyRequired = DBUtil.getGlobalConfigValueasBoolean("useproxy");
        // host part of the url, without protocol and "/app" path
        String instance = url.substring(url.indexOf("://")+3);
        if(url.indexOf("/app") != -1) {
            instance = url.substring(url.indexOf("://")+3 , url.indexOf("/app"));
        }
        String fqdnHostName  = instance;
        try {
            // If resolution fails, fqdnHostName keeps the raw instance, so the proxy check below
            // still runs on that value.
            fqdnHostName = InetAddress.getByName(instance).getCanonicalHostName();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        // A proxy is applied only when the global useproxy flag is on and neither the raw host nor
        // its canonical name, trimmed and lowercased, matches the non-proxy list.
        if(isProxyRequired && !HTTPConnection.matchNonProxy(instance.trim().toLowerCase()) && !HTTPConnection.matchNonProxy(fqdnHostName.trim().toLowerCase())) {
            Properties proxyprop = ProxyUtil.getProxyProps(true);
            helpDeskConnectionSettings.setProxyProperties(isProxyRequired, proxyprop);
        }
        return helpDeskConnectionSettings;
    }
    @Override
    public TicketSettings getTicketSettings() {
        return APMHDSettingsUtil.getTicketSettingsCache();
    }

    @Override
    public void hdDown() {
        // Alerts are persisted before logging, and no tickets are raised while the help desk is
        // unreachable.
        APMHDSettingsUtil.persistAlertDetails();
        AMLog.debug("CMDB NOTIFICATION:SDPOD IS NOT REACHABLE "+APMHDSettingsUtil.getAlertDetailsDuringHDDown());
    }

    @Override
    public void hdUp() {    
        Map<Integer, List<String>> alertDetails = APMHDSettingsUtil.getAlertDetailsDuringHDDown();
        AMLog.debug("CMDB NOTIFICATION:SDPOD IS REACHABLE "+alertDetails);
        // Tickets are raised before the stored alerts are deleted; reversing this order would lose
        // the alerts collected while the help desk was down.
        APMHelpDeskUtil.raiseTicketsForAlertsRaisedDuringHDDown(alertDetails);
        APMHDSettingsUtil.deleteSettings(APMHDSettingsUtil.ALERTS_DURING_HD_DOWN);
    }

    @Override
        public void hdSettingsChanged() {
                hdSettingsChanged = true;
        }

    @Override
    public boolean isHDSettingsChanged() {
                return hdSettingsChanged;
    }

    @Override
    public boolean isAllowed(ConfigurationItemComposite ciComp) {
       // Rejects every composite.
       return false;
    }

    @Override
    public CISettings getCISettings() {
       return null;
    }

    @Override
    public ConfigurationItemType getConfigurationItemType(ConfigurationItemComposite ciComp) {
        // ciComp must be non-null; its CI type is mapped through TypeUtil.
        return TypeUtil.getConfigurationItemType(ciComp.getCiType());
    }

    @Override
    public List<CIRelationShip> getDeleteRelationShips(ConfigurationItemComposite ciComp) {
       return null;
    }

    @Override
    public ConfigurationItemType getParentConfigurationItemType(ConfigurationItemType ciType) {
       return null;
    }

    @Override
    public List<CIRelationShip> getRelationShips(ConfigurationItem ci) {
       return null;
    }
    
    @Override
    public void setAdditionalMap(Map<String,String> additionalMap){

    }
    
    @Override
    public Map<String, String> getAdditionalMap() {
        return null;
    }
    
}
