/*
 * Collects SharePoint Online metrics for one resource and also serves as its discovery and
 * credential check. callMain runs one PowerShell metrics script with the tenant credentials and
 * writes a tenant name line. It then appends the script output and the shared service health
 * output, and turns the collected errors into status lines ending with script_availability.
 */
package com.me.apm.office365.sharepointonline.datacollection;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.CustomDCInf;
import com.adventnet.appmanager.server.framework.DiscoveryInterface;
import com.adventnet.appmanager.util.FormatUtil;
import com.me.apm.office365.constants.Office365Constants;
import com.me.apm.office365.util.Office365Util;
import com.me.apm.server.powershell.util.PowershellUtil;

import java.util.HashMap;
import java.util.Properties;

public class SharepointOnlineDataCollector implements CustomDCInf, DiscoveryInterface {

	Office365Util o365Util = null;
	
	public SharepointOnlineDataCollector() {
		o365Util = Office365Util.getInstance();
	}
	
	/*
	 * Discovery runs the authentication/connectivity check with the Office 365 account.
	 */
	@Override
	public Properties discover(Properties config) 
	{
		// Discovery returns the same authentication and error properties as the credential check,
		// so a failed login also fails discovery.
		return CheckAuthentication(config);
	}
	
	/*
	 * Check Authentication/Connectivity with Office 365 account.
	 */
	@Override
	public Properties CheckAuthentication(Properties props) {
		return o365Util.authCheck(props, "SharepointOnline");
	}

	/*
	 * Fetch Office 365 Sharepoint Online Properties Data
	 */
	@Override
	public String callMain(Properties props) {
		StringBuilder output = new StringBuilder();
		String resId = props.getProperty("resourceid");
	    String scriptAvailability = "0";
		// This is parsed outside the try, so a missing or non-numeric Timeout throws
		// NumberFormatException to the caller.
		int timeout = Integer.parseInt(props.getProperty("Timeout"));
		String tenantName = props.getProperty("Office365TenantName");
		String username = props.getProperty("Office365Useremail");
		String password = props.getProperty("Office365Password");
		StringBuilder errorMsg = new StringBuilder();
		// Property values which the script expects
		props.setProperty("HostName", tenantName);
		props.setProperty("UserName", username);
		props.setProperty("Password", password);
		try {
			String spOutput = PowershellUtil.getPSOutput(props, "SharepointOnlineMetrics.ps1", false, "", "", timeout);
			AMLog.info("SharepointOnline :: Data Collection :: resourceid :: " + resId + " Office 365 tenant :: " + tenantName + " :: " + "SharepointOnlineMetrics.ps1" + " script output :: " + spOutput);
			
			// Written as "SharepointOnlineTenant=", then the service's common name, a hyphen and
			// the tenant name. It comes before the output is inspected, so it is present whenever
			// the script call returns, even with an error.
			output.append("SharepointOnlineTenant").append("=").append(Office365Constants.servicesCommonNameMapping.get("SharepointOnline")).append("-").append(tenantName).append("\n");
			
			if(spOutput != null && !spOutput.trim().equals("")) {
				if(spOutput.indexOf("<--ErrorStarts-->") != -1) {
					// 17 is the length of "<--ErrorStarts-->". The text between the markers
					// becomes an error message, and only the output before the start marker is
					// kept.
					errorMsg.append(spOutput.substring(spOutput.indexOf("<--ErrorStarts-->") + 17, spOutput.indexOf("<--ErrorEnds-->"))).append("<br>");
					spOutput = spOutput.substring(0, spOutput.indexOf("<--ErrorStarts-->"));
				}
				if(spOutput != null && !spOutput.trim().equals("")) {
					output.append(spOutput).append("\n");
				}
			} else {
				errorMsg.append(FormatUtil.getString("am.webclient.office365.error.NoOutputForScript")).append("<br>");
			}
			
			// Get MS SharePoint Online service health details
			HashMap<String, String> serviceHealthData = o365Util.getServiceHealthData(props, "SharepointOnline", tenantName, resId, timeout);
			output.append(serviceHealthData.get("output"));
			String serviceHealthError = serviceHealthData.get("errorMsg");
			// Service health errors carry an "Error :" prefix, which is replaced by the localized
			// retrieval message.
			if(serviceHealthError.contains("Error :")) {
				serviceHealthError = serviceHealthError.replace("Error :", FormatUtil.getString("am.webclient.ms365.error.service.health.retrieval"));
			}
			errorMsg.append(serviceHealthError);
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg.append(FormatUtil.getString("am.webclient.office365.error.ExceptionInDC")).append("<br>");
			AMLog.debug("SharepointOnline :: Data Collection :: Exception occured for resourceid :: " + resId + " Office 365 tenant :: " + tenantName + " :: " + e.getMessage());
		}
		if(errorMsg != null && errorMsg.length() > 0) {
			// A SharePoint or service health connection failure gives script_availability=1 with
			// only the no-connectivity message. Any other error gives script_health=1 with every
			// collected message. Both cases add custom_dc_error_code=error and the message
			// followed by the knowledge base text.
			if(errorMsg.indexOf(FormatUtil.getString("am.webclient.ps.spo.connectionfailed")) < 0 && errorMsg.indexOf(FormatUtil.getString("am.webclient.ps.servicehealth.connectionfailed")) < 0) {
				output.append("script_health").append("=").append("1")
						.append("\n");
				output.append("script_health_message").append("=").append(errorMsg)
						.append("\n");
			}else{
				scriptAvailability = "1";
				errorMsg = new StringBuilder(FormatUtil.getString("am.webclient.ps.ms365.no.connectivity"));
				output.append("script_message").append("=").append(errorMsg)
						.append("\n");
			}
			output.append("custom_dc_error_code").append("=")
					.append("error").append("\n");
			output.append("custom_dc_error_message").append("=").append(errorMsg).append(FormatUtil.getString("am.webclient.office365.kb")).append("\n");
		}

		// This line is always last, with value 0 unless the connectivity branch ran.
		output.append("script_availability").append("=").append(scriptAvailability)
				.append("\n");
		return output.toString();
	}

}
