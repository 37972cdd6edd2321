/*
 * Collects availability, configuration and performance data for one Azure virtual machine and
 * returns it as newline-separated key=value text with embedded table blocks. callMain checks
 * authentication, fetches the VM with its instance view, and hands the JSON to
 * collectConfigMetrics. That method fills instance fields such as vmStatus, provisioningState,
 * osType, publicIP, diskSpaceTable and diagnosticsExtension, which callMain then reads to choose
 * availability and messages. So collectConfigMetrics must run before the other collectors. For a
 * running VM, callMain appends the disk table, then guest OS, Azure Monitor and diagnostic agent
 * output, and the last two may add non-fatal messages to dcErrors, which end up as the custom
 * error message.
 */
package com.me.apm.microsoftazure.virtualmachine.datacollection;

import com.adventnet.appmanager.cloud.utils.CloudConstants;
import com.adventnet.appmanager.cloud.utils.CloudUtility;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.CustomDCInf;
import com.adventnet.appmanager.server.framework.NewMonitorUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.ProxyUtil;
import com.me.apm.microsoftazure.resources.constants.AzureResourcesConstants;
import com.me.apm.microsoftazure.resources.util.AzureFrameworkUtil;
import com.me.apm.microsoftazure.resources.util.AzureResourcesUtil;
import com.me.apm.microsoftazure.virtualmachine.Utility.AzureVMPerfMetricsUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AzureVMMainDataCollector implements CustomDCInf {

    String resourceId = null;
    String subscriptionId = null;
    String vmName = null;
    String resourceGrpName = null;
    String vmResourceId = null;
    String provisioningState = null;
    String vmStatus = null;
    String publicIP = null;
    String osType = null;
    /**
     * Rows of the form name|sizeGB plus a newline, OS disk first and then each data disk, appended
     * by collectConfigMetrics; callMain prints them between the DiskSpace table markers only when
     * the VM is running.
     */
    StringBuilder diskSpaceTable = new StringBuilder();

    boolean isOAuthMode;
    /**
     * Stays -1 unless callMain runs in OAuth mode, where it takes the OAuthVal value; it is passed
     * to every CloudUtility and framework call here.
     */
    long providerId = -1l;
    /**
     * Request options shared by every management API call in this class: RequestHeaders in
     * non-OAuth mode and the toCheckResponseIfError flag; callMain and getAzureMonitorMetrics read
     * its error and errorResponse keys after calls.
     */
    Properties virtualMachineProps = new Properties();
    /**
     * Proxy settings keyed by host name, filled once in callMain for the management host and
     * passed to each request.
     */
    HashMap<String, Properties> proxyChecks = new HashMap<>();

    JSONObject virtualMachine = null;
    /**
     * First entry of the VM resources array whose name matches one of the three diagnostics
     * extension names; null when none matches, which getDiagnosticAgentMetrics reports as agent
     * not enabled.
     */
    JSONObject diagnosticsExtension = null;

    /**
     * Non-fatal messages from the Azure Monitor and diagnostic agent steps; callMain joins them
     * with <br> into the custom error message for a running VM.
     */
    ArrayList<String> dcErrors = new ArrayList<>();

    @Override
    public Properties CheckAuthentication(Properties props) {
        String authenticated = "";
        String errMsg = "";
        Properties authresult = new Properties();

        String os = System.getProperty("os.name");
        // Guest OS collection is refused when the monitoring server itself is not Windows; the
        // os.name prefix is checked in both capitalisations.
        if ("YES".equalsIgnoreCase(props.getProperty("EnableGuestOS")) && !os.startsWith("Windows") && !os.startsWith("windows")) { //No I18n
            AMLog.debug("Azure::AzureVirtualMachine::ResID::" + props.getProperty("resourceid") + "::CheckAuthentication():: Enable Guest OS is given for LINUX platform. This is not supported"); //No I18n 
            authenticated = "failed";
            errMsg = FormatUtil.getString("am.webclient.azure.virtualmachine.guestOS.Linux.build");
        }
        else if("YES".equalsIgnoreCase(props.getProperty("EnableGuestOS")) && (StringUtils.isBlank(props.getProperty("UserName")) || StringUtils.isBlank(props.getProperty("Password")) || "-".equals(props.getProperty("UserName")) || "-".equals(props.getProperty("Password")))) { //No I18n 
            AMLog.debug("Azure::AzureVirtualMachine::ResID::" + props.getProperty("resourceid") + "::CheckAuthentication():: Guest OS monitoring cannot be enabled as UserName or Password is empty"); //No I18n 
            authenticated = "failed";
            errMsg = FormatUtil.getString("am.webclient.azure.virtualmachine.guestOS.UserName.Password.Empty");
        }

        // Only the two checks above set failed, so this early return skips the remote
        // authentication call entirely.
        if ("failed".equals(authenticated)) {
            authresult.setProperty("authentication", authenticated);
            authresult.setProperty("error", errMsg);
            return authresult;
        }

        // The remote check uses the arguments stored for the resource id rather than the props
        // passed in, so it sees the saved parent account settings.
        Properties withParentProps = NewMonitorUtil.getArgsasProps("AzureVirtualMachine", props.getProperty("resourceid"));
        return AzureResourcesUtil.DcCheckAuthentication(withParentProps, "AzureVirtualMachine");
    }

    @Override
    public String callMain(Properties props) {
        StringBuilder output = new StringBuilder();
        resourceId = props.getProperty("resourceid");
        subscriptionId = props.getProperty("SubscriptionID"); //No I18n
        // Defaults describe a healthy run: availability "0" and scriptCode "information"; each
        // failure branch below overwrites them.
        String availability = "0";
        String availmess = "";
        String custom_dc_error_message = null;
        String scriptCode = "information";

        try {
            Properties authProperties = AzureResourcesUtil.DcCheckAuthentication(props, "AzureVirtualMachine"); //check authentication

            if ("passed".equalsIgnoreCase(authProperties.getProperty("authentication"))) {

                vmName = props.getProperty("VMName");
                resourceGrpName = props.getProperty("ResourceGroupName");
                vmResourceId = props.getProperty("VMResourceID");
                // Integer.parseInt throws when pollintervalinmin is missing or not numeric, and
                // the outer catch then reports the generic data collection exception.
                int pollInterval = Integer.parseInt(props.getProperty("pollintervalinmin"));

                String discoveryMode = props.getProperty("DiscoveryMode");
                // Only the exact text AzureOAuth, in any case, selects OAuth; any other or missing
                // DiscoveryMode uses the request headers from the authentication result.
                isOAuthMode = (discoveryMode != null && "AzureOAuth".equalsIgnoreCase(discoveryMode));

                if (isOAuthMode) {
                    // Long.valueOf throws for a missing or non-numeric OAuthVal, which also ends
                    // in the outer catch.
                    providerId = Long.valueOf((String) props.get("OAuthVal")); //No I18n
                } else {
                    virtualMachineProps.put("RequestHeaders", authProperties.get("RequestHeaders"));
                }

                // Asks CloudUtility to inspect error responses; the branches below rely on the
                // error and errorResponse keys it leaves in virtualMachineProps.
                virtualMachineProps.put("toCheckResponseIfError", true); //No I18n

                proxyChecks.put("management.azure.com", ProxyUtil.proxyCheck("management.azure.com")); //No I18n

                // Both names point to the same Properties object as virtualMachineProps, so error
                // keys set by the VM, network interface or public IP calls are still present when
                // getAzureMonitorMetrics checks them.
                Properties azureMonitorProps = virtualMachineProps;
                Properties diagnosticMonitorProps = virtualMachineProps;

                // Without both a VM resource id and a VM name, no API call is made and the monitor
                // is marked down with the no-resource-id message.
                if(!StringUtils.isBlank(vmResourceId) && !StringUtils.isBlank(vmName)) {

                    // The instanceView expansion is what supplies the statuses array from which
                    // collectConfigMetrics takes the power and provisioning states.
                    String vmResponse = CloudUtility.getResponse("management.azure.com", "G", MessageFormat.format("{0}?$expand=instanceView&api-version=2021-03-01", vmResourceId), isOAuthMode, providerId, proxyChecks, null, false, virtualMachineProps); //No I18n

                    if (!StringUtils.isBlank(vmResponse)) {
                        // Must run before the status checks below, because it is what sets
                        // vmStatus, provisioningState, osType, publicIP and the disk table.
                        output.append(collectConfigMetrics(props, vmResponse));

                        // A response with no PowerState entry leaves vmStatus blank, which is
                        // treated as down rather than as running.
                        if (StringUtils.isBlank(vmStatus)) {
                            scriptCode = "error";
                            availability = "1";
                            availmess = FormatUtil.getString("am.webclient.azure.virtualmachine.noVMstatus"); //No I18n
                            custom_dc_error_message = FormatUtil.getString("am.webclient.azure.virtualmachine.noVMstatus"); //No I18n
                        } else if (!"PowerState/starting".equalsIgnoreCase(vmStatus) && !"PowerState/running".equalsIgnoreCase(vmStatus)) { //VM should be in running/starting state
                            scriptCode = "error";
                            availability = "1";

                            // A deleting provisioning state takes priority over whatever power
                            // state is reported, so a stopped VM that is being deleted shows the
                            // deleting message.
                            if ("ProvisioningState/deleting".equalsIgnoreCase(provisioningState)) {
                                availmess = FormatUtil.getString("am.webclient.azure.virtualmachine.availmessDown.deletingVM"); //No I18n
                                custom_dc_error_message = FormatUtil.getString("am.webclient.azure.virtualmachine.customDCErrorMessageFailure.deletingVM"); //No I18n
                            } else if ("PowerState/deallocating".equalsIgnoreCase(vmStatus)) {
                                availmess = FormatUtil.getString("am.webclient.azure.virtualmachine.availmessDown.deallocatingVM"); //No I18n
                                custom_dc_error_message = FormatUtil.getString("am.webclient.azure.virtualmachine.customDCErrorMessageFailure.deallocatingVM"); //No I18n
                            } else if ("PowerState/deallocated".equalsIgnoreCase(vmStatus)) {
                                availmess = FormatUtil.getString("am.webclient.azure.virtualmachine.availmessDown.deallocatedVM"); //No I18n
                                custom_dc_error_message = FormatUtil.getString("am.webclient.azure.virtualmachine.customDCErrorMessageFailure.deallocatedVM"); //No I18n
                            } else {
                                // Unrecognised states such as PowerState/stopped fall here, and
                                // the raw status text is put into the message.
                                availmess = FormatUtil.getString("am.webclient.azure.virtualmachine.unknownStatus", new String[]{vmStatus}); //No I18n
                                custom_dc_error_message = FormatUtil.getString("am.webclient.azure.virtualmachine.unknownStatus", new String[]{vmStatus}); //No I18n
                            }
                        } else if ("PowerState/starting".equalsIgnoreCase(vmStatus)) {
                            availmess = FormatUtil.getString("am.webclient.azure.virtualmachine.availmessUp.startingVM"); //No I18n
                            custom_dc_error_message = FormatUtil.getString("am.webclient.azure.virtualmachine.customDCErrorMessageSuccess.startingVM"); //No I18n
                        } else {
                            // Running VM: the header row of the disk table uses a tab before the
                            // pipe while the rows from collectConfigMetrics use only a pipe.
                            output.append("<--table DiskSpace starts-->\n"); //No I18n
                            output.append("DiskName\t|DiskSize\n"); //No I18n
                            output.append(diskSpaceTable.toString());
                            output.append("<--table DiskSpace ends-->\n"); //No I18n

                            output.append(getGuestOSmetrics(props));
                            output.append(getAzureMonitorMetrics(pollInterval, azureMonitorProps));
                            output.append(getDiagnosticAgentMetrics(diagnosticMonitorProps)); 

                            // With no dcErrors the custom message stays null, so the trailer below
                            // adds no error lines for a fully healthy running VM.
                            if(dcErrors.size() > 0) {
                                custom_dc_error_message = String.join("<br>", dcErrors);
                            }
                        }
                    } else if (StringUtils.isBlank(virtualMachineProps.getProperty("error")) && StringUtils.isBlank(virtualMachineProps.getProperty("errorResponse"))) { //No response from cloud but no error returned from CloudUtility
                        output.append("VMStatus").append("=").append("-").append("\n"); //No I18n
                        scriptCode = "error";
                        availability = "1";
                        custom_dc_error_message = FormatUtil.getString("am.webclient.azure.virtualmachine.unableToConnect", new String[]{FormatUtil.getString("am.webclient.azure.virtualmachine.noApiResponse")}); //No I18n
                        availmess = FormatUtil.getString("am.webclient.azure.virtualmachine.unableToConnect", new String[]{FormatUtil.getString("am.webclient.azure.virtualmachine.noApiResponse")}); //No I18n
                    } else { //Error occurred when getting Virtual Machines

                        AMLog.debug("Azure::AzureVirtualMachine::ResID::"+resourceId+"::callMain:: Error in fetching Azure VM GET API. Error : "+virtualMachineProps.getProperty("error")); //No I18n 

                        // In this branch availability stays "0" unless Azure reports
                        // ResourceNotFound; the trailer then writes script_health=1 instead of a
                        // script_message.
                        vmStatus = "-"; //No I18n
                        scriptCode = "error";
                        custom_dc_error_message = FormatUtil.getString("am.webclient.azure.virtualmachine.unableToConnect", new String[]{virtualMachineProps.getProperty("error")}); //No I18n
                        availmess = FormatUtil.getString("am.webclient.azure.virtualmachine.unableToConnect", new String[]{virtualMachineProps.getProperty("error")}); //No I18n

                        if (!StringUtils.isBlank(virtualMachineProps.getProperty("errorResponse"))) {
                            String errorResponse = virtualMachineProps.getProperty("errorResponse");

                            AMLog.debug("Azure::AzureVirtualMachine::ResID::"+resourceId+"::callMain:: Error in fetching Azure VM GET API. Error Response : " + errorResponse); //No I18n 

                            try {
                                HashMap<String, String> parsedError = AzureResourcesUtil.getErrorCodeAndMessageFromResponse(errorResponse);

                                // ResourceNotFound marks the VM as DELETED and down, naming the VM
                                // and resource group; any other parsed Message replaces only the
                                // custom message, not availmess.
                                if (parsedError.containsKey("Code") && "ResourceNotFound".equalsIgnoreCase(parsedError.get("Code"))) { //Code and message returned by Azure when the resource with the provided resource id is not found 
                                    vmStatus = "DELETED"; //No I18n
                                    availability = "1";
                                    custom_dc_error_message = FormatUtil.getString("am.webclient.azure.virtualmachine.resource.not.found", new String[]{vmName, resourceGrpName}); //No I18n
                                    availmess = FormatUtil.getString("am.webclient.azure.virtualmachine.resource.not.found", new String[]{vmName, resourceGrpName}); //No I18n
                                } else if (parsedError.containsKey("Message")) {
                                    custom_dc_error_message = parsedError.get("Message");
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Written last so that the status reflects a DELETED override when the
                        // error response shows the resource is gone.
                        output.append("VMStatus").append("=").append(vmStatus).append("\n"); //No I18n
                    }
                } else {
                    scriptCode = "error";
                    availability = "1";
                    custom_dc_error_message = FormatUtil.getString("am.webclient.azure.virtualmachine.noVMResourceID"); //No I18n
                    availmess = FormatUtil.getString("am.webclient.azure.virtualmachine.noVMResourceID"); //No I18n
                }
            } else {
                // Failed authentication marks the monitor down, and the error text from the
                // authentication result is used as both messages.
                AMLog.debug("Azure::AzureVirtualMachine::ResID::"+resourceId+"::callMain:: Check Authetication Failed. Check Auth Props : " + authProperties); //No I18n 
                scriptCode = "error";
                availability = "1";
                custom_dc_error_message = authProperties.getProperty("error");
                availmess = authProperties.getProperty("error");
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure::AzureVirtualMachine::ResID::"+resourceId+"::callMain:: Exception occurred during data collection. Exception : " + e.getMessage()); //No I18n
            scriptCode = "error";
            availability = "1";
            custom_dc_error_message = FormatUtil.getString("am.webclient.office365.error.ExceptionInDC"); //No I18n
            availmess = FormatUtil.getString("am.webclient.office365.error.ExceptionInDC"); //No I18n
        }

        // Error lines are written only when some branch set a custom message; a running VM with no
        // dcErrors ends with just script_availability.
        if (!StringUtils.isBlank(custom_dc_error_message)) {
            //for vms in starting state - script is success and availablity is up
            if ("PowerState/starting".equalsIgnoreCase(vmStatus)) {
                // For a starting VM scriptCode is still information, so the reported error code is
                // information rather than error.
                output.append("custom_dc_error_code").append("=").append(scriptCode).append("\n"); //No I18n
            } else { // for all other states and errors in call main it is error
                // A running VM whose only messages come from dcErrors also lands here, so partial
                // metric failures are reported with error code error while availability stays "0".
                output.append("custom_dc_error_code").append("=").append("error").append("\n"); //No I18n
            }

            output.append("custom_dc_error_message").append("=").append(custom_dc_error_message).append("\n"); //No I18n

            // Down states get a script_message; script_health is written only when the monitor is
            // still up but scriptCode is error, as in the non-ResourceNotFound API error branch.
            if ("1".equals(availability)) { //No I18n
                output.append("script_message").append("=").append(availmess).append("\n"); //No I18n
            } else if ("error".equals(scriptCode)) { // script_health will be only set for scripts in error state and not for VM availability down
                output.append("script_health").append("=").append("1").append("\n"); //No I18n
                output.append("script_health_message").append("=").append(custom_dc_error_message).append("\n"); //No I18n
            }
        }

        output.append("script_availability").append("=").append(availability).append("\n"); //No I18n

        return output.toString();
    }

    /**
     * Parses the VM JSON into key=value configuration lines and, as side effects, sets vmStatus,
     * provisioningState, osType, publicIP, diskSpaceTable and diagnosticsExtension for callMain
     * and the collectors that follow. It may make two more GET calls, first for the network
     * interface and then for the public IP address that the interface points to. Each stage has
     * its own try block, so a failure in one stage leaves later stages running with whatever
     * values were already found.
     */
    public String collectConfigMetrics(Properties props, String vmResponse) {

        StringBuilder toReturn = new StringBuilder();
        String name = "";
        String location = "";
        String computerName = "";
        String vmId = "";
        String vmSize = "";
        String publisher = "";
        String sku = "";
        String netInterfaceName = "";
        String netInterfaceID = "";
        String privateIP = "";
        String publicIPAddressID = "";
        String macAddress = "";
        String netSecurityGroupID = "";

        try {
            // The full response is logged only at log level 4, the level this file treats as full
            // debug output.
            if(AMLog.getLogLevel() == 4) {
                AMLog.debug("Azure::AzureVirtualMachine::ResID::"+resourceId+"::collectConfigMetrics:: VM GET API full response : "+vmResponse);
            }

            virtualMachine = new JSONObject(vmResponse);
            if (virtualMachine != null) {
                name = virtualMachine.optString("name"); //No I18n
                vmId = virtualMachine.optString("id"); //No I18n
                location = virtualMachine.optString("location"); //No I18n

                JSONObject vmProperties = virtualMachine.optJSONObject("properties");
                if (vmProperties != null) {

                    JSONObject hardwareProfile = vmProperties.optJSONObject("hardwareProfile");
                    if (hardwareProfile != null) {
                        vmSize = hardwareProfile.optString("vmSize"); //No I18n
                    }

                    JSONObject storageProfile = vmProperties.optJSONObject("storageProfile"); //No I18n
                    if (storageProfile != null) {

                        JSONObject imageRef = storageProfile.optJSONObject("imageReference"); //No I18n
                        if (imageRef != null) {
                            publisher = imageRef.optString("publisher"); //No I18n
                            sku = imageRef.optString("sku"); //No I18n
                        }

                        JSONObject osDisk = storageProfile.optJSONObject("osDisk"); //No I18n
                        if (osDisk != null) {
                            osType = osDisk.optString("osType"); //No I18n
                            // optString returns an empty string for a missing name or diskSizeGB,
                            // so such a disk still adds a row with an empty column.
                            diskSpaceTable.append(osDisk.optString("name")).append("|").append(osDisk.optString("diskSizeGB")).append("\n"); //No I18n
                        }

                        JSONArray dataDisks = storageProfile.optJSONArray("dataDisks"); //No I18n
                        if (dataDisks != null) {
                            for (int i = 0; i < dataDisks.length(); i++) {
                                JSONObject eachDataDisk = dataDisks.optJSONObject(i);
                                if (eachDataDisk != null) {
                                    diskSpaceTable.append(eachDataDisk.optString("name")).append("|").append(eachDataDisk.optString("diskSizeGB")).append("\n"); //No I18n
                                }
                            }
                        }
                    }

                    JSONObject osProfile = vmProperties.optJSONObject("osProfile"); //No I18n

                    if (osProfile != null) {
                        computerName = osProfile.optString("computerName"); //No I18n
                    }

                    JSONObject netProfile = vmProperties.optJSONObject("networkProfile"); //No I18n
                    if (netProfile != null) {
                        JSONArray netInt = netProfile.optJSONArray("networkInterfaces"); //No I18n
                        // Only the first network interface is used; further interfaces do not show
                        // up in the output.
                        if (netInt != null && netInt.length() > 0) {
                            JSONObject firstNetInt = netInt.optJSONObject(0);
                            if (firstNetInt != null) {
                                netInterfaceID = firstNetInt.optString("id");
                            }
                        }
                    }

                    JSONObject instanceView = vmProperties.optJSONObject("instanceView"); //No I18n
                    if (instanceView != null) {
                        // Every status is scanned, so if several ProvisioningState or PowerState
                        // codes appear, the last of each kind wins.
                        JSONArray statuses = instanceView.optJSONArray("statuses"); //No I18n
                        if (statuses != null) {
                            for (int i = 0; i < statuses.length(); i++) {
                                JSONObject eachStatus = statuses.optJSONObject(i);
                                if (eachStatus != null) {
                                    String state = eachStatus.optString("code");
                                    if (state.startsWith("ProvisioningState")) {
                                        provisioningState = state;
                                    } else if (state.startsWith("PowerState")) {
                                        vmStatus = state;
                                    }
                                }
                            }
                        }
                    }
                }

                JSONArray vmResourceList = virtualMachine.optJSONArray("resources"); //No I18n

                if (vmResourceList != null) {
                    for (int i = 0; i < vmResourceList.length(); i++) {
                        JSONObject vmResource = vmResourceList.optJSONObject(i);
                        if (vmResource != null) {
                            String vmResourceName = vmResource.optString("name");

                            // The extension name match ignores case, and the loop stops at the
                            // first match.
                            if (vmResourceName.equalsIgnoreCase("IaaSDiagnostics") || vmResourceName.equalsIgnoreCase("Microsoft.Insights.VMDiagnosticsSettings") || vmResourceName.equalsIgnoreCase("LinuxDiagnostic")) {
                                diagnosticsExtension = vmResource;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if(!StringUtils.isBlank(netInterfaceID)) {
                // The network interface id from the VM is a full resource path, so only the
                // api-version query is added to form the request.
                String netIntResponse = CloudUtility.getResponse("management.azure.com", "G", MessageFormat.format("{0}?api-version=2020-11-01" , netInterfaceID), isOAuthMode, providerId, proxyChecks, null, false, virtualMachineProps); //No I18n
                if (AMLog.getLogLevel() == 4) {
                    AMLog.debug("Azure::AzureVirtualMachine::ResID::"+resourceId+"::collectConfigMetrics:: Network Interface GET API full response : "+netIntResponse);
                }

                if (!StringUtils.isBlank(netIntResponse)) {
                    JSONObject netInterface = new JSONObject(netIntResponse);
                    if (netInterface != null) {
                        netInterfaceName = netInterface.optString("name"); //No I18n

                        JSONObject netInterfaceProps = netInterface.optJSONObject("properties"); //No I18n
                        if (netInterfaceProps != null) {

                            JSONArray ipConfigurations = netInterfaceProps.optJSONArray("ipConfigurations"); //No I18n

                            // Only the first IP configuration supplies the private IP and the
                            // public IP reference.
                            if (ipConfigurations != null && ipConfigurations.length() > 0) {
                                JSONObject firstIpConfiguration = ipConfigurations.optJSONObject(0);

                                if (firstIpConfiguration != null) {
                                    JSONObject firstIpConfigurationProps = firstIpConfiguration.optJSONObject("properties"); //No I18n

                                    if (firstIpConfigurationProps != null) {
                                        privateIP = firstIpConfigurationProps.optString("privateIPAddress"); //No I18n

                                        JSONObject publicIPAddress = firstIpConfigurationProps.optJSONObject("publicIPAddress"); //No I18n
                                        if (publicIPAddress != null) {
                                            publicIPAddressID = publicIPAddress.optString("id");
                                        }
                                    }
                                }
                            }

                            macAddress = netInterfaceProps.optString("macAddress"); //No I18n

                            JSONObject networkSecurityGroup = netInterfaceProps.optJSONObject("networkSecurityGroup"); //No I18n
                            if (networkSecurityGroup != null) {
                                netSecurityGroupID = networkSecurityGroup.optString("id");
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The public IP call runs only when the first IP configuration links to a public IP
            // resource, so a VM with only a private address reports IP as a dash.
            if(!StringUtils.isBlank(publicIPAddressID)) {
                String publicIPAddressResponse = CloudUtility.getResponse("management.azure.com", "G", MessageFormat.format("{0}?api-version=2020-11-01" , publicIPAddressID), isOAuthMode, providerId, proxyChecks, null, false, virtualMachineProps); //No I18n
                if (AMLog.getLogLevel() == 4) {
                    AMLog.debug("Azure::AzureVirtualMachine::ResID::"+resourceId+"::collectConfigMetrics:: Public IP Address GET API full response : "+publicIPAddressResponse);
                }

                if (!StringUtils.isBlank(publicIPAddressResponse)) {
                    JSONObject publicIPAddressObj = new JSONObject(publicIPAddressResponse);
                    if (publicIPAddressObj != null) {
                        JSONObject publicIPAddressProps = publicIPAddressObj.optJSONObject("properties");
                        if (publicIPAddressProps != null) {
                            publicIP = publicIPAddressProps.optString("ipAddress");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Every key is always written, with a dash in place of any missing value; fields that
            // can be null are tested with isBlank, while local strings that start as empty are
            // compared with the empty string.
            toReturn.append("VMStatus").append("=").append(!StringUtils.isBlank(vmStatus) ? vmStatus : "-").append("\n"); //No I18n
            toReturn.append("ResourceName").append("=").append(!"".equals(name) ? name : "-").append("\n"); //No I18n
            toReturn.append("ResourceId").append("=").append(!"".equals(vmId) ? vmId : "-").append("\n"); //No I18n
            toReturn.append("ResourceGroupName").append("=").append(!StringUtils.isBlank(resourceGrpName) ? resourceGrpName : "-").append("\n"); //No I18n
            toReturn.append("VMSize").append("=").append(!"".equals(vmSize) ? vmSize : "-").append("\n"); //No I18n
            toReturn.append("Location").append("=").append(!"".equals(location) ? location : "-").append("\n"); //No I18n
            toReturn.append("ComputerName").append("=").append(!"".equals(computerName) ? computerName : "-").append("\n"); //No I18n
            toReturn.append("IP").append("=").append(!StringUtils.isBlank(publicIP) ? publicIP : "-").append("\n"); //No I18n
            toReturn.append("OSType").append("=").append(!StringUtils.isBlank(osType) ? osType : "-").append("\n"); //No I18n
            // Publisher and sku are joined with a space, so an image with neither reads as "- -"
            // and one with only a publisher reads as that publisher followed by " -".
            toReturn.append("VMImage").append("=").append(!"".equals(publisher) ? publisher : "-").append(" ").append(!"".equals(sku) ? sku : "-").append("\n"); //No I18n
            toReturn.append("NetInterfaceName").append("=").append(!"".equals(netInterfaceName) ? netInterfaceName : "-").append("\n"); //No I18n
            toReturn.append("NetInterfaceID").append("=").append(!"".equals(netInterfaceID) ? netInterfaceID : "-").append("\n"); //No I18n
            toReturn.append("PrivateIP").append("=").append(!"".equals(privateIP) ? privateIP : "-").append("\n"); //No I18n
            toReturn.append("MACAddress").append("=").append(!"".equals(macAddress) ? macAddress : "-").append("\n"); //No I18n
            toReturn.append("NetSecurityGroupID").append("=").append(!"".equals(netSecurityGroupID) ? netSecurityGroupID : "-").append("\n"); //No I18n
            // The test is case-sensitive: a size of Standard_B2s gives true, Standard_D2s_v3 gives
            // false, and an empty size gives false.
            toReturn.append("IsBSeriesVM").append("=").append(!"".equals(vmSize) ? String.valueOf(vmSize.contains("Standard_B")) : "false").append("\n"); //No I18n
        } catch (Exception e) {
            e.printStackTrace();
        }

        return toReturn.toString();
    }

    /**
     * Returns guest OS counter output for a Windows VM that has a public IP, or an empty string.
     * It passes values to the counters utility by writing extra keys into the caller's props
     * object.
     */
    public String getGuestOSmetrics(Properties props) {
        String toReturn = "";
        // The value Yes in any case enables this, as CheckAuthentication accepts. A
        // missing EnableGuestOS key throws NullPointerException, which reaches the outer catch in
        // callMain. A public IP and a Windows OS type are also required.
        if (props.getProperty("EnableGuestOS").equalsIgnoreCase("Yes") && !StringUtils.isBlank(publicIP) && !StringUtils.isBlank(osType) && "Windows".equalsIgnoreCase(osType)) {

            boolean getServices = false;
            String addedServices = "";

            try {
                // Looks up the display names of service rows already stored for this resource, so
                // that the counters utility can tell which services are already added.
                List<String> resourceNamesList = CloudUtility.getDisplayNamesBasedOnTypeAndResourceId(resourceId, "AzureVirtualMachine_AzureVMServices_ROW");

                addedServices = resourceNamesList.isEmpty() ? "" : String.join(",", resourceNamesList);
                // GetServices is true only when at least one service row exists; if the lookup
                // throws, it stays false with an empty list.
                getServices = !resourceNamesList.isEmpty();

            } catch (Exception e) {
                e.printStackTrace();
            }

            // These keys are added to the props object passed in by callMain, so they stay set on
            // that object after this call.
            props.setProperty("publicIP", publicIP); //No I18n
            props.setProperty("alreadyAddedServices", addedServices); //No I18n
            props.setProperty("GetServices", String.valueOf(getServices)); //No I18n
            props.setProperty("fromDC", "true"); //No I18n

            toReturn = AzureVMPerfMetricsUtil.getAzureVMCountersScriptOutput(props);
        }
        return toReturn;
    }

    /**
     * Builds a time window and sampling interval from the poll interval and passes them to the
     * shared framework collector for this VM. Any error left in the properties afterwards is
     * turned into a dcErrors message, and the framework output is returned either way.
     */
    public String getAzureMonitorMetrics(int pollInterval, Properties azureMonitorProps) {
        StringBuilder toReturn = new StringBuilder();

        try {
            HashMap<String, String> replaceTagValues = new HashMap<>();
            HashMap<String, String> keys = new HashMap<>();

            replaceTagValues.put("##AzureResourceID##", vmResourceId);

            Date now = new Date();
            String interval = null;

            // The window covers at least the last 10 minutes, or the poll interval if longer: a
            // poll of 5 looks back 10 minutes, and a poll of 60 looks back 60.
            String start = CloudConstants.SDFWITHOUTMILLISEONDS.format(new Date(now.getTime() - TimeUnit.MINUTES.toMillis(pollInterval <= 10 ? 10L : pollInterval)));
            String until = CloudConstants.SDFWITHOUTMILLISEONDS.format(now);

            // The interval grows with the poll interval: 5 gives PT1M, 20 gives PT5M and 60 gives
            // PT15M, which keeps the number of samples per window small.
            if (pollInterval <= 10) {
                interval = "PT1M";
            } else if (pollInterval <= 30) {
                interval = "PT5M";
            } else {
                interval = "PT15M";
            }

            // Start and end are joined with a slash into the timespan that replaces the
            // ##timespan## tag, while ##interval## and ##AzureResourceID## are filled the same
            // way.
            String timespan = start + "/" + until;
            replaceTagValues.put("##interval##", interval);
            replaceTagValues.put("##timespan##", timespan);

            // The providerId is passed as text, so in non-OAuth mode the framework receives "-1".
            keys.put("providerId", String.valueOf(providerId));
            keys.put("filePath", AzureResourcesConstants.FRAMEWORK_XML_AZUREVIRTUALMACHINE);
            keys.put("MonitorType", "AzureVirtualMachine");
            keys.put("status", "RUNNING");

            toReturn.append(AzureFrameworkUtil.getInstance().getData(azureMonitorProps, resourceId, replaceTagValues, keys));

            // Because these properties are shared with the VM and network calls, an error key left
            // by any earlier call in this run also triggers this message.
            if (!StringUtils.isBlank(azureMonitorProps.getProperty("error")) || !StringUtils.isBlank(azureMonitorProps.getProperty("errorResponse"))) {
                String azureMonError = azureMonitorProps.getProperty("error");

                AMLog.debug("Azure::AzureVirtualMachine::ResID::"+resourceId+"::callMain:: Error in fetching Azure Monitor metrics. Error : "+azureMonError); //No I18n 

                if (!StringUtils.isBlank(azureMonitorProps.getProperty("errorResponse"))) {
                    String errorResponse = azureMonitorProps.getProperty("errorResponse");

                    AMLog.debug("Azure::AzureVirtualMachine::ResID::"+resourceId+"::callMain:: Error in fetching Azure Monitor metrics. Error Response : " + errorResponse); //No I18n
                    try {
                        HashMap<String, String> parsedError = AzureResourcesUtil.getErrorCodeAndMessageFromResponse(errorResponse);

                        // A parsed Message is preferred; only when it is absent is the Code
                        // wrapped in the unable-to-connect text, and if parsing fails the plain
                        // error value is kept.
                        if (parsedError.containsKey("Message")) {
                            azureMonError = parsedError.get("Message");
                        }
                        else if (parsedError.containsKey("Code")) {
                            azureMonError = FormatUtil.getString("am.webclient.azure.virtualmachine.unableToConnect", new String[]{parsedError.get("Code")});
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                dcErrors.add(FormatUtil.getString("am.webclient.azure.virtualmachine.azure.monitor.error", new String[]{azureMonError})); //No I18n
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMLog.debug("Azure::AzureVirtualMachine::ResID::"+resourceId+"::getAzureMonitorMetrics:: Exception occurred while collecting Azure Monitor metrics. Exception : " + e.getMessage()); //No I18n
        }

        return toReturn.toString();
    }
    
    /**
     * Reads performance counters written by the VM diagnostics extension into its storage account.
     * It needs diagnosticsExtension from collectConfigMetrics, a Succeeded provisioning state, a
     * storage account name and a non-empty key for it, and each unmet condition adds its own
     * dcErrors message instead of metrics.
     */
    public String getDiagnosticAgentMetrics(Properties diagnosticMonitorProps) {
        StringBuilder toReturn = new StringBuilder();

        // For Linux types, use the resourceId key under metricsProps
        String vmResIdInTable = vmResourceId;
        
        if (diagnosticsExtension != null) {

            try {
                JSONObject diagProperties = diagnosticsExtension.optJSONObject("properties"); //No I18n

                if (diagProperties != null) {
                    String agentProvisioningState = diagProperties.optString("provisioningState"); //No I18n
                    // Any state other than Succeeded, including a missing one, stops here; an
                    // empty state is reported as Unknown.
                    if ("Succeeded".equalsIgnoreCase(agentProvisioningState)) {

                        JSONObject publicSettings = diagProperties.optJSONObject("settings");

                        // The storage account name comes from the extension's public settings; a
                        // missing name gets the account-name-empty message.
                        if (publicSettings != null && !"".equals(publicSettings.optString("StorageAccount"))) {
                            String agentStorageAccount = publicSettings.optString("StorageAccount");

                            AzureVMPerfMetricsUtil vmPerfUtil = new AzureVMPerfMetricsUtil();
                            // Fetches the access key for that storage account through the
                            // management API using the same mode, provider and proxy settings as
                            // the other calls.
                            String storageAccKey = vmPerfUtil.getStorageAccountForVM(subscriptionId, resourceId, diagnosticMonitorProps, isOAuthMode, providerId, proxyChecks, agentStorageAccount);

                            if (!"".equals(storageAccKey)) {

                                try {
                                    // Any OS type other than Windows takes the Linux path,
                                    // including a null osType, because equalsIgnoreCase with null
                                    // is false.
                                    if (!"Windows".equalsIgnoreCase(osType)) {
                                        JSONObject linuxDiagProps = publicSettings.optJSONObject("ladCfg"); 
                                        if (linuxDiagProps != null) {
                                            JSONObject diagnosticMonitorConfiguration = linuxDiagProps.optJSONObject("diagnosticMonitorConfiguration");
                                            if (diagnosticMonitorConfiguration != null) {
                                                JSONObject metricsProps = diagnosticMonitorConfiguration.optJSONObject("metrics");
                                                if (metricsProps != null) {
                                                    String resIDFromAgentProps = metricsProps.optString("resourceId");
                                                    if (!"".equals(resIDFromAgentProps)) {
                                                        // For Linux agents, a resourceId configured under
                                                        // ladCfg metrics replaces the VM resource id used to
                                                        // look up rows in the agent tables; otherwise the VM
                                                        // resource id is kept.
                                                        vmResIdInTable = resIDFromAgentProps;
                                                    }
                                                }
                                            }
                                        } 
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    AMLog.debug("Azure::AzureVirtualMachine::ResID::"+resourceId+"::getDiagnosticAgentMetrics:: Error in fetching Diagnostic Agent metrics. Exception in getting the VM resource id from Diag properties for Linux VMs"); //No I18n
                                }
                                
                                // The account name and key go in a fresh Properties object, which
                                // getDiagnosticMetrics can also use to return an error key.
                                Properties storageAccProps = new Properties();
                                storageAccProps.setProperty("StorageAccount", agentStorageAccount);
                                storageAccProps.setProperty("StorageKey1", storageAccKey);

                                Hashtable<String, Double> perfMetrics = vmPerfUtil.getDiagnosticMetrics(resourceId, storageAccProps, vmName, vmResIdInTable, osType);

                                // An empty or null result with no error key adds neither output
                                // nor a message, so the run looks healthy without diagnostic
                                // metrics.
                                if(!(perfMetrics == null || perfMetrics.isEmpty())) {
                                    toReturn.append(AzureResourcesUtil.hashToString(perfMetrics));
                                } else if(storageAccProps.getProperty("error") != null) {
                                    AMLog.debug("Azure::AzureVirtualMachine::ResID::"+resourceId+"::getDiagnosticAgentMetrics:: Error in fetching Diagnostic Agent metrics. Error : "+storageAccProps.getProperty("error")); //No I18n 
                                    dcErrors.add(FormatUtil.getString("am.webclient.azure.virtualmachine.diag.agent.error", new String[]{storageAccProps.getProperty("error")})); //No I18n
                                }
                            } else {
                                AMLog.debug("Azure::AzureVirtualMachine::ResID::"+resourceId+"::getDiagnosticAgentMetrics:: Error in fetching Diagnostic Agent metrics. Storage Account Key is empty.  Sorage Account: "+agentStorageAccount); //No I18n 
                                dcErrors.add(FormatUtil.getString("am.webclient.azure.virtualmachine.diag.agent.error", new String[]{FormatUtil.getString("am.webclient.azure.virtualmachine.storage.account.key.empty")})); //No I18n                    
                            }
                        } else {
                            AMLog.debug("Azure::AzureVirtualMachine::ResID::"+resourceId+"::getDiagnosticAgentMetrics:: Error in fetching Diagnostic Agent metrics. Diaganostic agent settings not present in VM GET API .  Diag Extension: "+diagnosticsExtension); //No I18n 
                            dcErrors.add(FormatUtil.getString("am.webclient.azure.virtualmachine.diag.agent.error", new String[]{FormatUtil.getString("am.webclient.azure.virtualmachine.storage.account.name.empty")})); //No I18n
                        }
                    } else {
                        AMLog.debug("Azure::AzureVirtualMachine::ResID::"+resourceId+"::getDiagnosticAgentMetrics:: Error in fetching Diagnostic Agent metrics. Diaganostic agent state not succeeded :: Diag Extension State: "+agentProvisioningState); //No I18n 
                        dcErrors.add(FormatUtil.getString("am.webclient.azure.virtualmachine.diag.agent.not.succeeded", new String[]{"".equals(agentProvisioningState) ? "Unknown" : agentProvisioningState})); //No I18n
                    }
                } else {
                    AMLog.debug("Azure::AzureVirtualMachine::ResID::"+resourceId+"::getDiagnosticAgentMetrics:: Error in fetching Diagnostic Agent metrics. Diaganostic agent properties not present in VM GET API :: Diag Extension: "+diagnosticsExtension); //No I18n 
                    dcErrors.add(FormatUtil.getString("am.webclient.azure.virtualmachine.diag.agent.not.succeeded", new String[]{"Unknown"})); //No I18n
                }
            } catch (Exception e) {
                // An unexpected exception in this block is printed only, with no dcErrors entry
                // and no output.
                e.printStackTrace();
            }
        } else {
            // A VM with no matching extension still adds a message to dcErrors, so a running VM
            // without the agent always ends with error code error in callMain's trailer.
            AMLog.debug("Azure::AzureVirtualMachine::ResID::"+resourceId+"::getDiagnosticAgentMetrics:: Error in fetching Diagnostic Agent metrics. Diagnostic Agent is not enabled. Diaganostic agent properties not present in VM GET API"); //No I18n 
            dcErrors.add(FormatUtil.getString("am.webclient.azure.virtualmachine.diag.agent.error",  new String[]{FormatUtil.getString("am.webclient.azure.virtualmachine.customDCErrorMessageSuccess.runningVM.enableDiag")})); //No I18n
        }
        return toReturn.toString();
    }
}
