/*
 * Collects Microsoft Teams metrics for one resource as newline-separated key=value text. callMain
 * runs a PowerShell metrics script with the tenant credentials, then the shared service health
 * fetch, then an API metrics script with app credentials. It appends each output and collects the
 * error text. The static perfPollingCriticalStatus map carries per-resource state between calls
 * and decides whether the API script runs. The collected errors become status lines, and
 * script_availability is written last.
 */
package com.me.apm.office365.msteams.datacollection;

import com.adventnet.appmanager.cloud.utils.CloudUtility;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.CustomDCInf;
import com.adventnet.appmanager.util.FormatUtil;
import com.me.apm.office365.util.Office365Util;
import com.me.apm.server.powershell.util.PowershellUtil;

import java.util.HashMap;
import java.util.Properties;

public class MicrosoftTeamsDataCollector implements CustomDCInf {
	
	/**
	 * Keyed by resourceid and shared by every instance. It holds true after the API script
	 * reported an error or threw, and false after it returned output without an error marker.
	 */
	public static HashMap<String, Boolean> perfPollingCriticalStatus = new HashMap<String, Boolean>();
	
	Office365Util o365Util = null;
	
	public MicrosoftTeamsDataCollector() {
		o365Util = Office365Util.getInstance();
	}
	
	/*
	 * Check Authentication/Connectivity with Office 365 account.
	 */
	@Override
	public Properties CheckAuthentication(Properties props) {
		return o365Util.authCheck(props, "MicrosoftTeams");
	}

	/*
	 * Fetch Office 365 Microsoft Teams Properties Data
	 */
	@Override
	public String callMain(Properties props) {
		StringBuilder output = new StringBuilder();
		String resId = props.getProperty("resourceid");
	    String scriptAvailability = "0";
		// This is parsed outside the try, so a missing or non-numeric Timeout throws
		// NumberFormatException to the caller instead of becoming an error line.
		int timeout = Integer.parseInt(props.getProperty("Timeout"));
		String tenantName = props.getProperty("Office365TenantName");
		String username = props.getProperty("Office365Useremail");
		String password = props.getProperty("Office365Password");
		StringBuilder errorMsg = new StringBuilder();
		// The script runner reads credentials under HostName, UserName and Password, so the tenant
		// values are copied into those keys on the caller's own Properties.
		props.setProperty("HostName", tenantName);
		props.setProperty("UserName", username);
		props.setProperty("Password", password);
		try {
			String teamsPowershellOutput = PowershellUtil.getPSOutput(props, "MicrosoftTeamsPowershellMetrics.ps1", false, "", "", timeout);
			
			AMLog.info("MicrosoftTeams :: Data Collection :: resourceid :: " + resId + " Office 365 tenant :: " + tenantName + " :: " + "MicrosoftTeamsPowershellMetrics.ps1" + " script output :: " + teamsPowershellOutput);

			if(teamsPowershellOutput != null && !teamsPowershellOutput.trim().equals("")) {
				if(teamsPowershellOutput.indexOf("<--ErrorStarts-->") != -1) {
					// 17 is the length of "<--ErrorStarts-->", so the substring is the text
					// between the two markers. If the end marker is missing, indexOf gives -1,
					// substring throws, and the outer catch handles it.
					errorMsg.append(teamsPowershellOutput.substring(teamsPowershellOutput.indexOf("<--ErrorStarts-->") + 17, teamsPowershellOutput.indexOf("<--ErrorEnds-->"))).append("<br>");
					teamsPowershellOutput = teamsPowershellOutput.substring(0, teamsPowershellOutput.indexOf("<--ErrorStarts-->"));
				}
				if(!teamsPowershellOutput.trim().equals("")) {
					output.append(teamsPowershellOutput).append("\n");
				}
			} else {
				errorMsg.append(FormatUtil.getString("am.webclient.office365.error.NoOutputForScript")).append("<br>");
			}
			
			// Get MS Teams service health details
			HashMap<String, String> serviceHealthData = o365Util.getServiceHealthData(props, "MicrosoftTeams", tenantName, resId, timeout);
			output.append(serviceHealthData.get("output"));
			String serviceHealthError = serviceHealthData.get("errorMsg");
			// The service health error text carries an "Error :" prefix, which is swapped for the
			// localized retrieval message.
			if(serviceHealthError.contains("Error :")) {
				serviceHealthError = serviceHealthError.replace("Error :", FormatUtil.getString("am.webclient.ms365.error.service.health.retrieval"));
			}
			errorMsg.append(serviceHealthError);
			
			// Data collection based on configuration & settings of perf polling
			if(CloudUtility.isDcComponentEnabled(props, "MSTeamsUsageDATA", Long.parseLong(resId), "MicrosoftTeams") 
				|| !perfPollingCriticalStatus.containsKey(resId) 
				|| perfPollingCriticalStatus.get(resId)) {
				// Reached when the usage component is enabled, when the resource has no recorded
				// status, or when the last API poll was critical. A disabled component after a
				// clean poll skips this block. App credentials go into a fresh Properties, so the
				// caller's keys keep the tenant account.
				try {
					Properties p = new Properties();
	
					p.setProperty("HostName", props.getProperty("TenantID"));
					p.setProperty("UserName", props.getProperty("ClientID"));
					p.setProperty("Password", props.getProperty("ClientSecret"));
					p.setProperty("resourceid", resId);
					
					String teamsApiOutput = PowershellUtil.getPSOutput(p, "MicrosoftTeamsAPIMetrics.ps1", false, "", "", timeout);
					AMLog.info("MicrosoftTeams :: Data Collection :: resourceid :: " + resId + " Office 365 tenant :: " + tenantName + " :: " + "MicrosoftTeamsAPIMetrics.ps1" + " script output :: " + teamsApiOutput);
					if(teamsApiOutput != null && !teamsApiOutput.trim().equals("")) {
						if(teamsApiOutput.indexOf("<--ErrorStarts-->") != -1) {
							perfPollingCriticalStatus.put(resId, true);
							String teamsApiError = teamsApiOutput.substring(teamsApiOutput.indexOf("<--ErrorStarts-->") + 17, teamsApiOutput.indexOf("<--ErrorEnds-->"));
							// The message is skipped when the same text was already collected, so
							// it appears only once.
							if(errorMsg.indexOf(teamsApiError) < 0) {
								errorMsg.append(teamsApiError).append("<br>");
							}
							// The markers and error text are removed in place, so metric lines on
							// both sides of the error block are kept.
							teamsApiOutput = teamsApiOutput.replace("<--ErrorStarts-->", "").replace(teamsApiError, "").replace("<--ErrorEnds-->", "");
						} else {
							perfPollingCriticalStatus.put(resId, false);
						}
						if(!teamsApiOutput.trim().equals("")) {
							output.append(teamsApiOutput.trim()).append("\n");
						}
					} else {
						if(errorMsg.indexOf(FormatUtil.getString("am.webclient.office365.error.NoOutputForScript")) < 0) {
							errorMsg.append(FormatUtil.getString("am.webclient.office365.error.NoOutputForScript")).append("<br>");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A thrown exception also marks the resource critical, which forces the API
					// poll on the next call.
					perfPollingCriticalStatus.put(resId, true);
					if(errorMsg.indexOf(FormatUtil.getString("am.webclient.office365.error.ExceptionInDC")) < 0) {
						errorMsg.append(FormatUtil.getString("am.webclient.office365.error.ExceptionInDC")).append("<br>");
					}
					AMLog.debug("MicrosoftTeams :: Data Collection :: Exception occured while fetching API data for resourceid :: " + resId + " Office 365 tenant :: " + tenantName + " :: " + e.getMessage());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg.append(FormatUtil.getString("am.webclient.office365.error.ExceptionInDC")).append("<br>");
			AMLog.debug("MicrosoftTeams :: Data Collection :: Exception occured for resourceid :: " + resId + " Office 365 tenant :: " + tenantName + " :: " + e.getMessage());
		}
		if(errorMsg != null && errorMsg.length() > 0) {
			// A Teams or service health connection-failure message switches to the no-connectivity
			// path. Any other error gives script_health=1 with all collected messages. Example:
			// errorMsg "X<br>" yields script_health=1, script_health_message=X<br>,
			// custom_dc_error_code=error, and custom_dc_error_message=X<br> plus the knowledge
			// base text.
			if(errorMsg.indexOf(FormatUtil.getString("am.webclient.ps.msteams.connectionfailed")) < 0 && errorMsg.indexOf(FormatUtil.getString("am.webclient.ps.servicehealth.connectionfailed")) < 0) {
				output.append("script_health").append("=").append("1")
						.append("\n");
				output.append("script_health_message").append("=").append(errorMsg)
						.append("\n");
			}else{
				// Availability becomes 1, and the collected text is replaced by the single
				// no-connectivity message, which custom_dc_error_message then also carries.
				scriptAvailability = "1";
				errorMsg = new StringBuilder(FormatUtil.getString("am.webclient.ps.ms365.no.connectivity"));
				output.append("script_message").append("=").append(errorMsg)
						.append("\n");
			}
			output.append("custom_dc_error_code").append("=")
					.append("error").append("\n");
			output.append("custom_dc_error_message").append("=").append(errorMsg).append(FormatUtil.getString("am.webclient.office365.kb")).append("\n");
		}

		// This line is written on every call, even after a caught exception. Its value is 0 unless
		// the connectivity branch set 1.
		output.append("script_availability").append("=").append(scriptAvailability)
				.append("\n");

		return output.toString();
	}
}
