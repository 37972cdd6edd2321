/*
 * Adapts the help desk handler framework to a ServiceNow integration. It builds connection
 * settings from the stored instance, protocol and credentials, and adds proxy settings only when
 * needed. On down and up events it persists alerts or replays them as tickets, and it also sends a
 * status-change mail. The up path stops the mailer task before that mail is sent. Every CI
 * callback returns null or false.
 */
package com.me.apm.cmdb;

import HTTPClient.HTTPConnection;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.extprod.ServiceNowIntegConfig;
import com.adventnet.appmanager.server.framework.extprod.notification.AddOnsNotificationUtil;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.ProxyUtil;
import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.conf.HelpDeskConnectionSettings;
import com.me.helpdesk.conf.ServiceNowConnectionSettings;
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

public class ServiceNowAPMMediator extends AbstractHelpDeskHandler implements Mediator,
		HelpDeskConstants {

	/**
	 * Starts false, is set by hdSettingsChanged, and is never reset in this class.
	 */
	private boolean hdSettingsChanged;

	public ServiceNowAPMMediator(HandlerConf handlerConf) {
		super(handlerConf, null);

	}

	public ServiceNowAPMMediator(HandlerConf handlerConf, HelpDeskFactory hdFactory) {
		super(handlerConf, hdFactory);
	}

	@Override
	public TicketSettings getTicketSettings() {
		return APMHDSettingsUtil.getTicketSettingsCache();
	}

	@Override
	public void hdDown() {
		APMHDSettingsUtil.persistAlertDetails();
		AMLog.debug("CMDB NOTIFICATION:SERVICENOW IS DOWN"
				+ APMHDSettingsUtil.getAlertDetailsDuringHDDown());
		// The flag passed with HD_PRODUCT_STATUS is true here for down and false in hdUp for up.
		APMHelpDeskUtil.sendMailForHdStatusChange(AddOnsNotificationUtil.NotificationType.HD_PRODUCT_STATUS, true);
	}

	@Override
	public void hdUp() {
		Map<Integer, List<String>> alertDetails = APMHDSettingsUtil.getAlertDetailsDuringHDDown();
		AMLog.debug("CMDB NOTIFICATION:SERVICENOW IS RUNNING" + alertDetails);
		// Tickets are raised before the stored alerts are deleted, so alerts recorded during the
		// outage are not lost.
		APMHelpDeskUtil.raiseTicketsForAlertsRaisedDuringHDDown(alertDetails);
		APMHDSettingsUtil.deleteSettings(APMHDSettingsUtil.ALERTS_DURING_HD_DOWN);
		APMHelpDeskUtil.stopMailerTask();
		APMHelpDeskUtil.sendMailForHdStatusChange(AddOnsNotificationUtil.NotificationType.HD_PRODUCT_STATUS, false);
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
	public HelpDeskConnectionSettings getHelpDeskConnectionSettings() {
		ServiceNowIntegConfig sNowIntegConfig = new ServiceNowIntegConfig();
		Properties prop = sNowIntegConfig.getServiceNowConfig();
		String instance = prop.getProperty("instance");
		String protocol = prop.getProperty("protocol");
		String userName = prop.getProperty("username");
		String password = prop.getProperty("password");
		ServiceNowConnectionSettings helpDeskConnectionSettings = new ServiceNowConnectionSettings(
				protocol, instance, userName, password);

		boolean isProxyRequired = DBUtil.getGlobalConfigValueasBoolean("useproxy");
		String proxyHost = "";
		int proxyPort = 80;
		String proxyUser = "";
		String proxyPassword = "";
		// The configured instance is used directly as the host name, with no url parsing; if
		// resolution fails, it is kept unchanged for the proxy check.
		String fqdnHostName = instance;
		try {
			fqdnHostName = InetAddress.getByName(instance).getCanonicalHostName();
		} catch (Exception ee) {
			ee.printStackTrace();

		}
		// A proxy is applied only when useproxy is on and neither the instance nor its canonical
		// name, trimmed and lowercased, matches the non-proxy list.
		if (isProxyRequired
				&& !HTTPConnection.matchNonProxy(instance.trim().toLowerCase())
				&& !HTTPConnection.matchNonProxy(fqdnHostName.trim().toLowerCase())) {
			Properties proxyprop = ProxyUtil.getProxyProps(true);
			helpDeskConnectionSettings.setProxyProperties(isProxyRequired, proxyprop);
		}
		return helpDeskConnectionSettings;
	}

	@Override
	public CISettings getCISettings() {
		return null;
	}

	@Override
	public ConfigurationItemType getConfigurationItemType(ConfigurationItemComposite ciComposite) {
		// Returns null for every composite, whereas the SDPOD mediator maps the type through
		// TypeUtil.
		return null;
	}

	@Override
	public List<CIRelationShip> getDeleteRelationShips(ConfigurationItemComposite cicomposite) {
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
	public boolean isAllowed(ConfigurationItemComposite ciComposite) {
		// Rejects every composite.
		return false;
	}

	@Override
	public void setAdditionalMap(Map<String,String> additionalMap){

    }
    
    @Override
    public Map<String, String> getAdditionalMap() {
        return null;
    }
    
}
