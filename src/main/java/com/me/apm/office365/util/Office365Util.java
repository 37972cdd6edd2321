/*
 * Shared Office 365 helpers: a credential check that runs a connectivity script, and a service
 * health fetch that runs a health script with app credentials. Both call the PowerShell runner and
 * strip the "<--ErrorStarts-->"/"<--ErrorEnds-->" markers from its text. Both also catch
 * exceptions and report failure in their results. authCheck also writes HostName, UserName and
 * Password into the caller's Properties.
 */
package com.me.apm.office365.util;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.FormatUtil;
import com.me.apm.office365.constants.Office365Constants;
import com.me.apm.server.powershell.util.PowershellUtil;

import java.util.HashMap;
import java.util.Properties;

public class Office365Util {
	
	/**
	 * Returns a new object on every call. The class has no fields, so any instance behaves the
	 * same.
	 */
	public static Office365Util getInstance() {
		return new Office365Util();
	}
	
	/*
	 * Check Authentication/Connectivity with Office 365 account.
	 */
	public Properties authCheck(Properties props, String monitorType) {
		Properties authresult = new Properties();
		
		String credtest = "";
		String tenantName = props.getProperty("Office365TenantName");
		String username = props.getProperty("Office365Useremail");
		String password = props.getProperty("Office365Password");
		// Property values which the script expects
		props.setProperty("HostName", tenantName);
		props.setProperty("UserName", username);
		props.setProperty("Password", password);
		String availmess = FormatUtil.getString("Authentication Passed");
		String authentication = FormatUtil.getString("passed");
		int timeout = 0;
			try {
				// A missing or unparsable Timeout is logged and leaves timeout at 0, which the
				// next check rejects.
				timeout = Integer.parseInt(props.getProperty("Timeout"));
			} catch (Exception e) {
				e.printStackTrace();
				AMLog.debug(monitorType + " :: CheckAuthentication :: ResourceId :: " + props.getProperty("resourceid") + " :: Invalid timeout value in check authentication : "+ props.getProperty("Timeout"));
			}
			// Timeouts below 120 fail without running the script. For example, 60 returns
			// authentication=failed with the invalid-timeout message, while 120 runs the
			// connectivity script.
			if (timeout < 120) {
				authentication = FormatUtil.getString("failed");			  
				availmess = FormatUtil.getString("am.powershell.invalid.timeout");
			} else {
				try {
					credtest = PowershellUtil.getPSOutput(props, "Office365CheckConnectivity.ps1", false, monitorType, "", timeout);
					// Empty output fails. Output containing "Error :" fails with the script's
					// text, stripped of the markers and the "Error : " prefix. Any other output
					// passes with the initial messages.
					if (credtest == null || "".equals(credtest)) {
						authentication = FormatUtil.getString("failed");
						availmess = FormatUtil.getString("am.webclient.office365.authfailed");
					} else if (credtest.indexOf("Error :") != -1) {
						authentication = FormatUtil.getString("failed");
						availmess = credtest.replace("<--ErrorStarts-->", "").replace("<--ErrorEnds-->", "").replace("Error : ", "");
					}
				} catch (Exception e) {
					e.printStackTrace();
					authentication = FormatUtil.getString("failed");
					availmess = FormatUtil.getString("am.webclient.office365.authfailed");
					AMLog.debug(monitorType + " :: CheckAuthentication :: Exception Occured for :: " + tenantName + " :: " + e.getMessage());
				}
			}
			// The result always has exactly two keys, authentication and error. On success, error
			// holds the pass message.
			authresult.setProperty("authentication", authentication);
			authresult.setProperty("error",availmess);
			AMLog.debug(monitorType + " :: CheckAuthentication :: for :: " + tenantName + " :: " + authresult);
			return authresult;
	}
	
	/*
	 * Fetch Office 365 account Service Health Data
	 */
	public HashMap<String, String> getServiceHealthData(Properties props, String monitorType, String tenantName, String resId, int timeout) {
		HashMap<String, String> toReturn = new HashMap<>();
		
		StringBuilder output = new StringBuilder();
		StringBuilder errorMsg = new StringBuilder();
		// The health script runs only when ServiceHealth is "true" in any case and TenantID,
		// ClientID and ClientSecret are all non-blank. Otherwise, only a not-enabled or
		// invalid-arguments message is returned.
		if(props.getProperty("ServiceHealth") != null && "True".equalsIgnoreCase(props.getProperty("ServiceHealth"))) {
			if((props.getProperty("TenantID") != null && !"".equals(props.getProperty("TenantID").trim())) &&
					(props.getProperty("ClientID") != null && !"".equals(props.getProperty("ClientID").trim())) &&
					(props.getProperty("ClientSecret") != null && !"".equals(props.getProperty("ClientSecret").trim()))) {
				try {
					Properties p = new Properties();

					p.setProperty("HostName", props.getProperty("TenantID"));
					p.setProperty("UserName", props.getProperty("ClientID"));
					p.setProperty("Password", props.getProperty("ClientSecret"));
					p.setProperty("resourceid", resId);
					String serviceHealth = "";
					if("MicrosoftTeams".equals(monitorType)){
						// For Teams, the service argument is the Teams display name and the
						// SkypeForBusinessOnline display name joined by a space.
						serviceHealth = PowershellUtil.getPSOutput(p, "Office365ServiceHealth.ps1", false, Office365Constants.servicesDisplayName.get(monitorType) + " " + Office365Constants.servicesDisplayName.get("SkypeForBusinessOnline"), "", timeout);
					}else{
						serviceHealth = PowershellUtil.getPSOutput(p, "Office365ServiceHealth.ps1", false, Office365Constants.servicesDisplayName.get(monitorType), "", timeout);
					}
					
					if(serviceHealth != null && serviceHealth.indexOf("<--ErrorStarts-->") != -1) {
						// 17 is the marker length. The message between the markers is collected,
						// and only the text before the start marker is kept as output.
						errorMsg.append(serviceHealth.substring(serviceHealth.indexOf("<--ErrorStarts-->") + 17, serviceHealth.indexOf("<--ErrorEnds-->"))).append("<br>");
						serviceHealth = serviceHealth.substring(0, serviceHealth.indexOf("<--ErrorStarts-->"));
					}
					if(serviceHealth != null) {
						output.append(serviceHealth).append("\n");
					}
				} catch (Exception e) {
					e.printStackTrace();
					AMLog.debug(monitorType + " :: Data Collection :: Exception occured while fetching service health details for resourceid :: " + resId + " Office 365 account :: " + tenantName + " :: " + e.getMessage());
					errorMsg.append(FormatUtil.getString("am.webclient.ps.servicehealth.error")).append("<br>");
				}
			}else{
				errorMsg.append(FormatUtil.getString("am.webclient.ps.servicehealth.invalidarguments")).append("<br>");
			}
		}else{
			errorMsg.append(FormatUtil.getString("am.webclient.ps.servicehealth.notenabled")).append("<br>");
		}
		// Both keys are always present. output is empty when the script did not run, and errorMsg
		// is empty when nothing failed, so callers can call contains on it directly.
		toReturn.put("output", output.toString());
		toReturn.put("errorMsg", errorMsg.toString());
		return toReturn;
	}	
}
