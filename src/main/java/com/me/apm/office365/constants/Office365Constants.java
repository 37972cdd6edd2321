/*
 * Holds the names the Office 365 monitors share: service keys, PowerShell script file names,
 * quoted display labels, the list of child services, and two lookup maps filled once when the
 * class loads. The collectors read these maps to build resource names and to choose which child
 * blocks to emit.
 */
package com.me.apm.office365.constants;

import com.adventnet.appmanager.util.FormatUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Office365Constants {

	//Application Names
	public static final String OFFICE365 = "Office365";
	public static final String EXCHANGEONLINE = "ExchangeOnline";
	public static final String SHAREPOINTONLINE = "SharepointOnline";
	public static final String SKYPEFORBUSINESSONLINE = "SkypeForBusinessOnline";
	public static final String MICROSOFTTEAMS = "MicrosoftTeams";
	
	//Powershell Scripts
	public static final String CHECKAUTH_OFFICE365 = "Office365CheckConnectivity.ps1";
	public static final String GETDATA_OFFICE365 = "Office365Metrics.ps1";
	public static final String GETDATA_EXCHANGEONLINE = "ExchangeOnlineMetrics.ps1";
	public static final String GETDATA_SFBONLINE = "SkypeForBusinessOnlineMetrics.ps1";
	public static final String GETDATA_SHAREPOINTONLINE = "SharepointOnlineMetrics.ps1";
	public static final String GETDATA_SERVICEHEALTH = "Office365ServiceHealth.ps1";
	public static final String GETDATA_MICROSOFTTEAMS_POWERSHELL = "MicrosoftTeamsPowershellMetrics.ps1";
	public static final String GETDATA_MICROSOFTTEAMS_API = "MicrosoftTeamsAPIMetrics.ps1";
	
	//Display Names
	public static final String MS365_DISPLAYNAME = "'MS365'";
	public static final String EXCHANGEONLINE_DISPLAYNAME = "'Exchange Online'";
	public static final String SHAREPOINTONLINE_DISPLAYNAME = "'Sharepoint Online'";
	public static final String MICROSOFTTEAMS_DISPLAYNAME = "'Microsoft Teams'";
	public static final String SKYPEFORBUSINESSONLINE_DISPLAYNAME = "'Skype for Business'";
	
	/**
	 * Skype for Business is left out of this list. The main collector walks this list to emit
	 * child resource blocks, so a service missing here gets no block even when it is selected.
	 */
	public static final ArrayList<String> SERVICES = new ArrayList<String>(Arrays.asList(new String[] {EXCHANGEONLINE, SHAREPOINTONLINE, MICROSOFTTEAMS}));
	
	/**
	 * Both maps are keyed by the service constants above and filled in the static block below. The
	 * common name is joined to the tenant as "<common name>-<tenant>" to form resource names.
	 */
	public static HashMap<String,String> servicesCommonNameMapping = new HashMap<String, String>();
	public static HashMap<String,String> servicesDisplayName = new HashMap<String, String>();
	
	static {
		// The names are resolved through FormatUtil when the class is initialised, so each value
		// is fixed for the life of the class.
		servicesCommonNameMapping.put(EXCHANGEONLINE, FormatUtil.getString("am.webclient.discovery.office365.services.exchangeonline"));
		servicesCommonNameMapping.put(SHAREPOINTONLINE, FormatUtil.getString("am.webclient.discovery.office365.services.sharepointonline"));
		servicesCommonNameMapping.put(MICROSOFTTEAMS, FormatUtil.getString("am.webclient.discovery.office365.services.microsoftteams"));
		
		// This map also covers Office365 and Skype for Business, unlike the common-name map.
		servicesDisplayName.put(OFFICE365, MS365_DISPLAYNAME);
		servicesDisplayName.put(EXCHANGEONLINE, EXCHANGEONLINE_DISPLAYNAME);
		servicesDisplayName.put(SHAREPOINTONLINE, SHAREPOINTONLINE_DISPLAYNAME);
		servicesDisplayName.put(SKYPEFORBUSINESSONLINE, SKYPEFORBUSINESSONLINE_DISPLAYNAME);
		servicesDisplayName.put(MICROSOFTTEAMS, MICROSOFTTEAMS_DISPLAYNAME);
	}
}
