/*
 * Serves the parent MS365 monitor. CheckAuthentication validates the timeout and the rule that
 * Teams needs service health, runs the connectivity script for Office365 plus the chosen services,
 * then checks service health. That last step can switch service health off in the caller's props.
 * callMain runs the main metrics script, appends a child-resource block for each selected service,
 * adds service-health output and ends with the same status lines as the Exchange collector.
 */
package com.me.apm.office365.main.datacollection;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.CustomDCInf;
import com.adventnet.appmanager.server.framework.DiscoveryInterface;
import com.adventnet.appmanager.util.FormatUtil;
import com.me.apm.office365.constants.Office365Constants;
import com.me.apm.office365.util.Office365Util;
import com.me.apm.server.powershell.util.PowershellUtil;

import java.util.HashMap;
import java.util.Properties;

public class Office365MainDataCollector implements CustomDCInf, DiscoveryInterface {

	Office365Util o365Util = null;
	
	public Office365MainDataCollector() {
		o365Util = Office365Util.getInstance(); 
	}
	
	@Override
	public Properties discover(Properties props) {
		return CheckAuthentication(props);
	}

	@Override
	public Properties CheckAuthentication(Properties props) {
		// This value is used only for logging, so it defaults to "" when missing.
		String resId = props.getProperty("resourceid","");
		String tenantName = props.getProperty("Office365TenantName");
		String username = props.getProperty("Office365Useremail");
		String password = props.getProperty("Office365Password");
		// Office365 is always first; for example, "ExchangeOnline,MicrosoftTeams" becomes
		// "Office365,ExchangeOnline,MicrosoftTeams".
		String services = Office365Constants.OFFICE365+","+ props.getProperty("Office365Services");
		props.setProperty("HostName", tenantName);
		props.setProperty("UserName", username);
		props.setProperty("Password", password);
		Properties authresult = new Properties();
		// The result starts as passed, and each later step can only set it to failed.
		String availmess = FormatUtil.getString("Authentication Passed");
		String authentication = FormatUtil.getString("passed");
		String credtest = "";
		// If Timeout cannot be parsed, the value stays 0 and fails the 120-second minimum below.
		int timeout = 0;
		try {
			timeout = Integer.parseInt(props.getProperty("Timeout"));
		} catch (Exception e) {
			e.printStackTrace();
			AMLog.debug("Office365 :: CheckAuthentication :: ResourceId :: " + resId + " :: Invalid timeout value in check authentication : "+props.getProperty("Timeout"));
		}
		// The checks run in order: timeout first, then the Teams rule (ServiceHealth must be
		// "True", ignoring case), and the script runs only when both pass.
		if (timeout < 120) {
			authentication = FormatUtil.getString("failed");
	        availmess = FormatUtil.getString("am.powershell.invalid.timeout");
		} else if (services.contains(Office365Constants.MICROSOFTTEAMS) && (props.getProperty("ServiceHealth") == null || !"True".equalsIgnoreCase(props.getProperty("ServiceHealth")))) {
			authentication = FormatUtil.getString("failed");
			availmess = FormatUtil.getString("am.webclient.office365.error.ServiceHealthMandatoryForTeams");
		} else {
			try {
				// The whole service list goes as one single-quoted argument, with any single
				// quotes doubled.
				credtest = PowershellUtil.getPSOutput(props, Office365Constants.CHECKAUTH_OFFICE365, false, "'"+services.replace("'", "''")+"'", "", timeout);
				// Any "Error :" in the output fails authentication. The message is then the output
				// with the markers and the "Error : " prefix stripped.
				if (credtest.indexOf("Error :") != -1) {
					authentication = FormatUtil.getString("failed");
					availmess = credtest.replace("<--ErrorStarts-->", "").replace("<--ErrorEnds-->", "").replace("Error : ", "");
		        }
				// Empty output also fails, and the authfailed text is appended to the current
				// message.
				if (credtest == null || "".equals(credtest)) {
					authentication = FormatUtil.getString("failed");
					availmess = availmess + FormatUtil.getString("am.webclient.office365.authfailed"); 
				}
				// On failure, each "<service> : Connection Successful." fragment is removed,
				// leaving only the failing services plus prerequisite and KB text.
				if ("failed".equalsIgnoreCase(authentication)) {
		        	availmess = availmess + FormatUtil.getString("am.webclient.office365.prerequisites") + FormatUtil.getString("am.webclient.office365.kb");
		        	availmess = availmess.replace(Office365Constants.OFFICE365+ " : Connection Successful.", "");
		        	availmess = availmess.replace(Office365Constants.EXCHANGEONLINE+ " : Connection Successful.", "");
		        	availmess = availmess.replace(Office365Constants.SHAREPOINTONLINE+ " : Connection Successful.", "");
		        	availmess = availmess.replace(Office365Constants.MICROSOFTTEAMS+ " : Connection Successful.", "");
		        }
			} catch (Exception e) {
				e.printStackTrace();
				authentication = FormatUtil.getString("failed");
				availmess = FormatUtil.getString("am.webclient.office365.authfailed");
				AMLog.debug("Office365 :: CheckAuthentication :: Exception Occured for :: " + tenantName + " :: " + e.getMessage());
			}
		}
		// When service health reports not enabled, authentication still passes. ServiceHealth is
		// set to False and the tenant/client credentials are blanked in the caller's props. Any
		// other service-health error fails authentication with that text.
		if(authentication.equals(FormatUtil.getString("passed"))) {
			HashMap <String, String> serviceHealthData = o365Util.getServiceHealthData(props, Office365Constants.OFFICE365, username, resId, timeout);
			String errMsg = serviceHealthData.get("errorMsg");
			if(errMsg != null && !errMsg.trim().isEmpty()) {
				if(errMsg.contains(FormatUtil.getString("am.webclient.ps.servicehealth.notenabled"))) {
					props.setProperty("ServiceHealth", "False");
					props.setProperty("TenantID", "");
					props.setProperty("ClientID", "");
					props.setProperty("ClientSecret", "");
				} else {
					authentication = FormatUtil.getString("failed");
					availmess = errMsg;
				}
			} 
		}
		// The caller reads the keys "authentication" and "error".
		authresult.setProperty("authentication", authentication);
		authresult.setProperty("error", availmess);
		AMLog.debug("Office365 :: CheckAuthentication :: for :: " + tenantName+" :: "+authresult);
		return authresult;
	}

	@Override
	public String callMain(Properties props) {
		StringBuilder output = new StringBuilder();
		String resId = props.getProperty("resourceid");
		String scriptAvailability = "0";
		// As in the Exchange collector, this parse is outside the try block, so a bad Timeout
		// throws to the caller.
		int timeout = Integer.parseInt(props.getProperty("Timeout"));
		String tenantName = props.getProperty("Office365TenantName");
		String username = props.getProperty("Office365Useremail");
		String password = props.getProperty("Office365Password");
		String services = props.getProperty("Office365Services");
		StringBuilder errorMsg = new StringBuilder();
		props.setProperty("HostName", tenantName);
		props.setProperty("UserName", username);
		props.setProperty("Password", password);
		try {
			String officePsOutput = PowershellUtil.getPSOutput(props, Office365Constants.GETDATA_OFFICE365, false, "", "", timeout);

			AMLog.info(new StringBuilder().append("Office365 :: Data Collection :: resourceid :: ").append(resId).append(" Office 365 tenant :: ").append(tenantName).append(" :: ")
					.append(Office365Constants.GETDATA_OFFICE365).append(" script output :: ").append(officePsOutput).toString());
			if(officePsOutput != null && !officePsOutput.trim().equals("")) {
				// Error markers are split the same way as in the Exchange collector, and a "<br>"
				// separator is added at once.
				if(officePsOutput.indexOf("<--ErrorStarts-->")!=-1) {
					errorMsg.append(officePsOutput.substring(officePsOutput.indexOf("<--ErrorStarts-->")+"<--ErrorStarts-->".length(),officePsOutput.indexOf("<--ErrorEnds-->"))).append("<br>");
					officePsOutput = officePsOutput.substring(0, officePsOutput.indexOf("<--ErrorStarts-->"));
				}
				// Child blocks are emitted only when the script returned some data before any
				// error marker.
				if(!officePsOutput.trim().equals("")) {
					output.append(officePsOutput);
					// Each SERVICES entry is matched with contains on the configured string. For
					// example, with services "ExchangeOnline,MicrosoftTeams", tenant t1 and
					// timeout 300, two blocks are written. The Exchange row reads
					// "<name>-t1\t|<name>-t1\t|t1\t|300\t|true".
					for (String service	: Office365Constants.SERVICES) {
						if(services.contains(service)) {
							output.append("<--childresource ").append(service).append(" starts-->").append("\n");
							// The header columns are separated by "|", while data values are
							// followed by a tab and then "|".
							output.append("Resource Name|Display Name|@Argument-TenantName|@Argument-Timeout|@Argument-allowEdit").append("\n");
							output.append(Office365Constants.servicesCommonNameMapping.get(service)).append("-").append(tenantName).append("\t|")
													.append(Office365Constants.servicesCommonNameMapping.get(service)).append("-").append(tenantName).append("\t|")
													.append(tenantName).append("\t|").append(String.valueOf(timeout)).append("\t|").append("true").append("\n");
							output.append("<--childresource ").append(service).append(" ends-->").append("\n");
						}
					}
				}
			} else {
				errorMsg.append(FormatUtil.getString("am.webclient.office365.error.NoOutputForScript")).append("<br>");
			}
			// Service health is queried even after the metrics script fails, and its errors join
			// the same buffer.
			HashMap<String, String> serviceHealthData = o365Util.getServiceHealthData(props, Office365Constants.OFFICE365, tenantName, resId, timeout);
			output.append(serviceHealthData.get("output"));
			String serviceHealthError = serviceHealthData.get("errorMsg");
			if(serviceHealthError.contains("Error :")) {
				serviceHealthError = serviceHealthError.replace("Error :", FormatUtil.getString("am.webclient.ms365.error.service.health.retrieval"));
			}
			errorMsg.append(serviceHealthError);
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg.append(FormatUtil.getString("am.webclient.office365.error.ExceptionInDC")).append("<br>");
			AMLog.debug("Office365 :: Data Collection :: Exception occured for resourceid :: " + resId+" Office 365 tenant :: " + tenantName +" :: " + e.getMessage());
		}
		if (errorMsg != null && errorMsg.length()>0) {
			// This matches the Exchange collector's mapping, except that it checks the Office365
			// connection-failure text rather than the Exchange one.
			if (errorMsg.indexOf(FormatUtil.getString("am.webclient.ps.office365.connectionfailed")) >= 0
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
		// script_availability stays 0 unless a connectivity failure was detected above.
		output.append("script_availability").append("=").append(scriptAvailability).append("\n");
		return output.toString();
	}

}
