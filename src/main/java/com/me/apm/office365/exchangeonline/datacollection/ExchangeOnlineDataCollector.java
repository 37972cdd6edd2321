/*
 * Collects Exchange Online metrics for one tenant and returns them as newline-separated key=value
 * text. Discovery and authentication both go to Office365Util.authCheck with the Exchange key.
 * callMain runs the Exchange script with the mailbox components selected in DCComponents, then the
 * shared service-health query. Errors from both steps build up in one buffer, which is turned into
 * status lines at the end.
 */
package com.me.apm.office365.exchangeonline.datacollection;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.CustomDCInf;
import com.adventnet.appmanager.server.framework.DiscoveryInterface;
import com.adventnet.appmanager.util.FormatUtil;
import com.me.apm.office365.constants.Office365Constants;
import com.me.apm.office365.util.Office365Util;
import com.me.apm.server.powershell.util.PowershellUtil;

import java.util.HashMap;
import java.util.Properties;

public class ExchangeOnlineDataCollector implements CustomDCInf, DiscoveryInterface {

	/**
	 * Shared helper, taken from Office365Util.getInstance in the constructor.
	 */
	Office365Util o365Util = null;
	
	public ExchangeOnlineDataCollector() {
		o365Util = Office365Util.getInstance();
	}
	
	@Override
	public Properties discover(Properties props) {
		return CheckAuthentication(props);
	}

	@Override
	public Properties CheckAuthentication(Properties props) {
		return o365Util.authCheck(props, Office365Constants.EXCHANGEONLINE);
	}

	@Override
	public String callMain(Properties props) {
		StringBuilder output = new StringBuilder();
		String resId = props.getProperty("resourceid");
		String scriptAvailability = "0";
		// This parse sits outside the try block, so a missing or non-numeric Timeout throws to the
		// caller instead of being reported in the output.
		int timeout = Integer.parseInt(props.getProperty("Timeout"));
		String tenantName = props.getProperty("Office365TenantName");
		String username = props.getProperty("Office365Useremail");
		String password = props.getProperty("Office365Password");
		String useEXO = props.getProperty("EXOModule");
		StringBuilder errorMsg = new StringBuilder();
		// The tenant, email and password are copied into the HostName/UserName/Password keys
		// before any script runs. Properties rejects null values, so all three source properties
		// must be present.
		props.setProperty("HostName", tenantName);
		props.setProperty("UserName", username);
		props.setProperty("Password", password);
		try {
			Properties dcComponents = (Properties)props.get("DCComponents");
			// Each flag is false when DCComponents is absent. When DCComponents is present, the
			// key must hold a Boolean.
			Boolean collectMailboxData = dcComponents != null && (Boolean) dcComponents.get("EXOTOPMAILBOXESBYSIZE");
			Boolean collectInactiveUsersData = dcComponents != null && (Boolean) dcComponents.get("EXOINACTIVEMAILBOXUSERS");
			String metricsList = "";
			if (collectMailboxData) {
				metricsList = "TopMailboxes";
			}
			// When both components are selected, the list becomes
			// "TopMailboxes,InactiveMailboxes".
			if (collectInactiveUsersData) {
				metricsList = "".equals(metricsList) ? "InactiveMailboxes"
						: metricsList + ",InactiveMailboxes";
			}
			String exoPsOutput = "";
			if(!"".equals(metricsList)) {
				// The script gets two single-quoted arguments, and quotes inside EXOModule are
				// doubled as PowerShell requires. For example, metrics "TopMailboxes" with
				// EXOModule null gives 'TopMailboxes' ''.
				String arg = "'"+metricsList+"' '"+ (useEXO != null ? useEXO.replace("'", "''") : "")+"'";
				exoPsOutput = PowershellUtil.getPSOutput(props, Office365Constants.GETDATA_EXCHANGEONLINE, false, arg, "", timeout);
			} else {
				// When no component is selected, the script runs with no arguments, and EXOModule
				// is not passed.
				exoPsOutput = PowershellUtil.getPSOutput(props, Office365Constants.GETDATA_EXCHANGEONLINE, false, "", "", timeout);
			}
			AMLog.info(new StringBuilder().append("ExchangeOnline :: Data Collection :: resourceid :: ").append(resId).append(" Office 365 tenant :: ").append(tenantName).append(" :: ")
					.append(Office365Constants.GETDATA_EXCHANGEONLINE).append(" script output :: ").append(exoPsOutput).toString());
			// The tenant line is written before the script output is checked, so it appears even
			// when the script fails. For tenant t1 it reads ExchangeOnlineTenant=<common name>-t1.
			output.append("ExchangeOnlineTenant=").append(Office365Constants.servicesCommonNameMapping.get(Office365Constants.EXCHANGEONLINE)).append("-").append(tenantName).append("\n");
			if(exoPsOutput !=null && !exoPsOutput.trim().equals("")) {
				// Text between the start and end markers becomes the error, and text before the
				// start marker is kept as metric data. If the end marker is missing, substring
				// throws and the catch block reports a generic exception.
				if(exoPsOutput.indexOf("<--ErrorStarts-->")!=-1) {
					errorMsg.append(exoPsOutput.substring(exoPsOutput.indexOf("<--ErrorStarts-->")+"<--ErrorStarts-->".length(),exoPsOutput.indexOf("<--ErrorEnds-->")));
					// A timeout error gets an extra hint about the EXO module appended.
					if( errorMsg.indexOf(FormatUtil.getString("am.webclient.ps.timeoutexceeded")) >= 0){
						errorMsg.append(FormatUtil.getString("am.webclient.exonline.timeout.error.useexomodule"));
					}
					errorMsg.append("<br>");
					exoPsOutput = exoPsOutput.substring(0, exoPsOutput.indexOf("<--ErrorStarts-->"));
				}
				if(!exoPsOutput.trim().equals("")) {
					output.append(exoPsOutput).append("\n");
				}
			} else {
				errorMsg.append(FormatUtil.getString("am.webclient.office365.error.NoOutputForScript")).append("<br>");
			}

			// Service health is always queried, even after the script fails. Its output is
			// appended as-is, and its errorMsg must be non-null.
			HashMap<String, String> serviceHealthData = o365Util.getServiceHealthData(props, Office365Constants.EXCHANGEONLINE, tenantName, resId, timeout);
			output.append(serviceHealthData.get("output"));
			String serviceHealthError = serviceHealthData.get("errorMsg");
			if(serviceHealthError.contains("Error :")) {
				serviceHealthError = serviceHealthError.replace("Error :", FormatUtil.getString("am.webclient.ms365.error.service.health.retrieval"));
			}
			errorMsg.append(serviceHealthError);
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg.append(FormatUtil.getString("am.webclient.office365.error.ExceptionInDC")).append("<br>");
			AMLog.debug("ExchangeOnline :: Data Collection :: Exception occured for resourceid :: " + resId+" Office 365 tenant :: " + tenantName +" :: " + e.getMessage());
		}
		if (errorMsg != null && errorMsg.length()>0) {
			// A connectivity failure from either step replaces all collected errors with one
			// no-connectivity message and sets availability to 1. Any other error keeps the full
			// text under script_health_message, with availability left at 0.
			if (errorMsg.indexOf(FormatUtil.getString("am.webclient.ps.exo.connectionfailed")) >= 0
					|| errorMsg.indexOf(FormatUtil.getString("am.webclient.ps.servicehealth.connectionfailed")) >= 0) {
				scriptAvailability = "1";
				errorMsg = new StringBuilder(FormatUtil.getString("am.webclient.ps.ms365.no.connectivity"));
				output.append("script_message").append("=").append(errorMsg).append("\n");
			} else {
				output.append("script_health").append("=").append("1").append("\n");
				output.append("script_health_message").append("=").append(errorMsg).append("\n");
			}
			output.append("custom_dc_error_code").append("=").append("error").append("\n");
			output.append("custom_dc_error_message").append("=").append(errorMsg).append(FormatUtil.getString("am.webclient.office365.kb")).append("\n");
		}
		// script_availability is always the last line written.
		output.append("script_availability").append("=").append(scriptAvailability).append("\n");
		return output.toString();
	}

}
