/*
 * Collects monitoring data for one AWS EC2 instance and writes it as newline-separated key=value
 * text, plus a tab-and-pipe volume table, for the monitoring framework. callMain checks the
 * credentials through AWSUtil, fetches the instance and derives availability from its state. It
 * then adds instance metadata, CloudWatch agent memory and disk figures, EBS volume rows and, for
 * running instances, CPU, network and disk metrics. Error texts met along the way go into a shared
 * StringJoiner and are written at the end as script_message and custom_dc_error lines. Each helper
 * catches its own exceptions and returns the text it built before the failure, so one failing
 * section still leaves the others in the output.
 */
package com.calvodex.appmanager.amazon.datacollection;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.CustomDCInf;
import com.adventnet.appmanager.server.framework.DiscoveryInterface;
import com.adventnet.appmanager.util.AppManagerUtil;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClientBuilder;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.EbsInstanceBlockDevice;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceBlockDeviceMapping;
import com.amazonaws.services.ec2.model.Volume;
import com.calvodex.appmanager.amazon.comm.CloudWatchRequests;
import com.calvodex.appmanager.amazon.comm.EC2Requests;
import com.calvodex.appmanager.amazon.comm.ServicesRequests;
import com.calvodex.appmanager.amazon.util.AWSUtil;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;

/**
 * This class is implemented to monitor an AWS EC2 Instance.
 *
 */

public class EC2InstanceDataCollector implements CustomDCInf, DiscoveryInterface{
	
	/**
	 * Error texts added through setErrorMessage are joined with <br>; callMain writes them out
	 * whenever the joiner is non-empty. Because this is an instance field, all callMain calls on
	 * the same object share it.
	 */
	private StringJoiner monitorCustomDCErrorMessage = new StringJoiner("<br>");
	
	
	/**
	 * Discovery runs the same credential check that data collection uses.
	 */
	@Override
	public Properties discover(Properties props) {
		return CheckAuthentication(props);
	}
	
	/* (non-Javadoc)
	 * @see com.adventnet.appmanager.server.framework.CustomDCInf#CheckAuthentication(java.util.Properties)
	 */
	public Properties CheckAuthentication(Properties props) {
		// callMain reads the "authentication" and "error" properties of the returned Properties.
		return AWSUtil.getInstance().CheckAuthentication(props);
	}
	
	/* (non-Javadoc)
	 * @see com.adventnet.appmanager.server.framework.CustomDCInf#callMain(java.util.Properties)
	 */
	public String callMain(Properties props){
		
		// Collects the output lines in order: region, metadata, OS metrics, status, availability,
		// performance values, volume table, errors.
		StringBuilder  toReturn = new StringBuilder();
		String instanceResorceID=null;		
		String instanceId=null;
		String performanceValues="";
		String volumeDetails="";
		String region=null;
		ResultSet rsForOS = null;
		String accessKey=null;
		String secretAccessKey=null;
		// "0" means the instance is running and "1" means it is down, matching checkAvailability.
		String availability ="0";
		// Records whether checkAvailability has run, so the catch block does not overwrite a
		// computed availability.
		boolean availabilityChecked = false;
		
		Properties checkAuthProps = CheckAuthentication(props);
		// Only the literal "passed" goes on to collect data; any other result reports the monitor
		// as down with the authentication error.
		if(checkAuthProps.getProperty("authentication").equals("passed")) {
			instanceResorceID=props.getProperty("resourceid");
			instanceId="CENTOS1";
			try
			{
				accessKey =props.getProperty("accessKey");
				secretAccessKey = props.getProperty("Password");
				
				// All three inputs are required; if any is missing, the output carries the
				// invalid-arguments message and no AWS call is made.
				if(accessKey != null && secretAccessKey != null && instanceResorceID != null) {
					// Looks up the instance id for this resource in the database, replacing the
					// initial value.
					instanceId = AppManagerUtil.getInstanceId(DBUtil.getBaseId("EC2Instance"), instanceResorceID); 
					// EC2 Instance Start
					AWSCredentials	credentials = new BasicAWSCredentials(accessKey, secretAccessKey);
					
					AmazonEC2ClientBuilder ec2ClientBuilder = ServicesRequests.getEC2ClientBuilder(credentials);
					
					region   = props.getProperty("REGION");
					
					
					
					AMLog.debug("AmazonMonitor::EC2 DC: callMain instanceResorceID : "+instanceResorceID+" & instanceId : "+instanceId+"region : "+region);

					
					// If REGION is absent this call throws, and the catch block marks the monitor
					// down because availability has not been checked yet.
					toReturn.append("Region="+region.toString()+"\n");
					
					// May return null; checkAvailability then reports "1", and the metadata and
					// volume sections are skipped.
					Instance  instanceDetails = EC2Requests.getInstanceDetailsOfInstance(ec2ClientBuilder,region,instanceId,instanceResorceID);
					availability = checkAvailability(instanceDetails);
					availabilityChecked = true;
					
					if (instanceDetails != null) {
						// An API failure comes back as an Instance whose key name holds an
						// exception name and whose client token holds a message. A non-empty
						// result is returned at once, so no availability or metric lines follow
						// it.
						String serviceAPIExceptions = checkServiceAPIExceptions(instanceDetails, instanceResorceID);
						if(serviceAPIExceptions.length() > 0){
								return serviceAPIExceptions;
						}
						
						toReturn.append(getEC2InstanceMetaDataAndOSMetrics(instanceDetails,instanceId,credentials,region,instanceResorceID));
						
						// validateValue turns a null root device type into "-", so the volume
						// table is built only when the type is "ebs".
						if((validateValue(instanceDetails.getRootDeviceType())).toString().equalsIgnoreCase("ebs"))
						{	
							List<InstanceBlockDeviceMapping >  blockDeviceMappingList = EC2Requests.getVolumeDetailsForInstance(ec2ClientBuilder, region, instanceId);
							AmazonCloudWatchClientBuilder cloudwatchBuilder = ServicesRequests.getCloudWatchBuilder(credentials);
							
							// With no block devices, volumeDetails stays empty and no table
							// markers are written.
							if(!blockDeviceMappingList.isEmpty()) {
								volumeDetails=getTotalVolumesData(blockDeviceMappingList,cloudwatchBuilder,ec2ClientBuilder,region);
							}	
						}
						
						
						
					}
					// When alerts for deleted resources are stopped, an instance that is missing,
					// terminated or shutting down is reported as up ("0"), while the stopped
					// message is still queued. CloudWatch performance values are fetched only for
					// a running instance.
					if(availability.equals("1")) {
						
						if(AWSUtil.checkIfAlertStoppedForDeletedResource(props)){
							if(instanceDetails == null || "terminated".equalsIgnoreCase(instanceDetails.getState().getName())
									|| "shutting-down".equalsIgnoreCase(instanceDetails.getState().getName())){
								availability = "0";
							}
						}
						
						setErrorMessage(FormatUtil.getString("am.amazon.ec2instance.stopped"));
						AMLog.debug("Amazon::EC2::["+instanceResorceID+"]::callMain()::Instance is down::instance details="+instanceDetails);
					}else {
						performanceValues=getPerformanceValuesOfInstance(credentials,instanceDetails,region,instanceId);
					}
					// A status line with code 1 and no message is appended on both the down and
					// the running path.
					toReturn.append(AWSUtil.getMonitorErrorMessage(1, null)).append("\n");
				}
				else {
					setErrorMessage(FormatUtil.getString("am.webclient.amazon.main.customdc.invalidargs"));
					toReturn.append(AWSUtil.getMonitorErrorMessage(1, monitorCustomDCErrorMessage.toString())).append("\n");
					AMLog.debug("AmazonMonitor::EC2::["+instanceResorceID+"]::callMain():: Invalid input monitor arguments.");
				}
				
			}
			catch (Exception e)
			{
				AMLog.debug("AmazonMonitor::EC2 DC: Error occurred while traversing EC2 data collector for ResourceID:" + instanceResorceID);
				e.printStackTrace();
				// A failure before the state was read marks the monitor down; a later failure
				// keeps the availability already computed.
				if(!availabilityChecked) {
					availability = "1";
				}
			}
			finally
			{
				AMConnectionPool.closeStatement(rsForOS);
			}
		}else {
			// A failed credential check always reports the monitor down and puts the returned
			// error text into the queued message.
			availability = "1";
			setErrorMessage(FormatUtil.getString("am.amazon.rds.authfailed.customdcmsg", new String[]{checkAuthProps.getProperty("error")}));
			AMLog.debug("AmazonMonitor::ELB:ResourceID["+props.getProperty("resourceid")+"]:: Check Authentication failed::"+checkAuthProps.getProperty("error"));
		}
			
		// Written after every branch, so even failed runs report availability. The performance and
		// volume strings stay empty when they were not collected.
		toReturn.append("script_availability").append("=").append(availability).append("\n");
		toReturn.append(performanceValues).append(volumeDetails);
		
		if(monitorCustomDCErrorMessage.length() > 0) {
			// The human-readable script_message appears only when the monitor is down, but the
			// error code and message lines appear whenever any error was queued.
			if(availability.equals("1")) {
				toReturn.append("script_message").append("=").append(monitorCustomDCErrorMessage.toString()).append("\n");
			}
			
			toReturn.append("custom_dc_error_code").append("=").append("error").append("\n");
			toReturn.append("custom_dc_error_message").append("=").append(monitorCustomDCErrorMessage.toString()).append("\n");
		}
		return toReturn.toString();
		
	}
	
	/**
	 * Returns an empty string unless both the key name and the client token are set and the key
	 * name matches one of the four exception names. For example, a key name of
	 * "AccessDeniedException" produces a status line, an error code line and an error message line
	 * that also carries the prerequisites link.
	 */
	private String checkServiceAPIExceptions(Instance instanceDetails, String instanceResorceID) {
		
		StringBuilder toReturn = new StringBuilder();
		String customDCErrorMsg = null;
		boolean isAccessDenied = false;
		try {
			
			if(instanceDetails.getKeyName()!=null && instanceDetails.getClientToken()!=null) {
				if("AccessDeniedException".equals(instanceDetails.getKeyName())) {
					customDCErrorMsg = FormatUtil.getString("am.aws.eks.dc.failed", new String[] {FormatUtil.getString("am.amazon.ec2.access.denied.api")});
					isAccessDenied = true;
				}else if("AmazonServiceException".equals(instanceDetails.getKeyName())) {
					customDCErrorMsg = FormatUtil.getString("am.oraclecloud.connection.failed.msg", new String[] {instanceDetails.getClientToken()});
				}
				else if("AmazonClientException".equals(instanceDetails.getKeyName())) {
					customDCErrorMsg = FormatUtil.getString("am.amazon.authfailed.proxymsg");
				}
				else if("Exception".equals(instanceDetails.getKeyName())) {
					customDCErrorMsg = FormatUtil.getString("am.aws.eks.dc.failed", new String[] {FormatUtil.getString("am.amazon.ec2.exception.message")});
				}
				
				if(customDCErrorMsg!= null) {
					toReturn.append(AWSUtil.getMonitorErrorMessage(1, customDCErrorMsg)).append("\n");
					// The link is added after the status line is written, so it appears only in
					// custom_dc_error_message.
					if(isAccessDenied) {
						customDCErrorMsg += FormatUtil.getString("am.amazon.pre.requisites.link", new String[] {"ec2"});
					}
					toReturn.append("custom_dc_error_code").append("=").append("error").append("\n");
					toReturn.append("custom_dc_error_message").append("=").append(customDCErrorMsg).append("\n");
				}
				
			}
		}catch (Exception e) {
			e.printStackTrace();
			AMLog.debug("AmazonMonitor::EC2::["+instanceResorceID+"]::checkServiceAPIExceptions()::Exception occured::"+e.getMessage());
		}
		return  toReturn.toString();
	}

	/**
	 * Writes metadata lines only when the returned instance's id matches the requested id,
	 * ignoring case; otherwise it returns an empty string. Missing string fields print as "-".
	 */
	private String getEC2InstanceMetaDataAndOSMetrics(Instance instanceDetails, String instanceId,
			AWSCredentials credentials, String region, String instanceResorceID) {
		
		String platform = null;
		StringBuilder toReturn = new StringBuilder();
		
		try {
			if(instanceId.equalsIgnoreCase(instanceDetails.getInstanceId())) {
				
				toReturn.append("InstanceId="+validateValue(instanceDetails.getInstanceId())).append("\n");
				toReturn.append("InstanceType="+validateValue(instanceDetails.getInstanceType())).append("\n");
				toReturn.append("InstanceLaunchTime="+validateToString(instanceDetails.getLaunchTime())).append("\n");
				// The state name, or "-" when there is no state, is passed through
				// FormatUtil.getString before it is printed.
				toReturn.append("InstanceState="+FormatUtil.getString(validateValue(instanceDetails.getState()!=null ? instanceDetails.getState().getName() : null))).append("\n");
				toReturn.append("ImageId="+validateValue(instanceDetails.getImageId())).append("\n");
				toReturn.append("AMILaunchIndex="+validateToString(instanceDetails.getAmiLaunchIndex())).append("\n");
				toReturn.append("PublicDNSName="+validateValue(instanceDetails.getPublicDnsName())).append("\n");
				toReturn.append("PrivateDNSName="+validateValue(instanceDetails.getPrivateDnsName())).append("\n");
				toReturn.append("PublicIPAddress="+validateValue(instanceDetails.getPublicIpAddress())).append("\n");
				toReturn.append("PrivateIPAddress="+validateValue(instanceDetails.getPrivateIpAddress())).append("\n");
				toReturn.append("KeyPairName="+validateValue(instanceDetails.getKeyName())).append("\n");
				
				platform = validateValue(instanceDetails.getPlatform());
				
				// When EC2 reports no platform, the OS name cached earlier for this resource is
				// used instead.
				if("-".equals(platform)&&DBUtil.ec2InstanceOSMapping.containsKey(instanceResorceID)) {
					platform= DBUtil.ec2InstanceOSMapping.get(instanceResorceID);
				}
				
				
				toReturn.append("Platform="+FormatUtil.getString(platform)).append("\n");
				// The placement is not null-checked; if this throws, the catch keeps the lines
				// already built and drops the OS metrics.
				toReturn.append("AvailabilityZone="+validateValue(instanceDetails.getPlacement().getAvailabilityZone())).append("\n");
				toReturn.append("Architecture="+validateValue(instanceDetails.getArchitecture())).append("\n");
				toReturn.append("RamDiskId="+validateValue(instanceDetails.getRamdiskId())).append("\n");
				toReturn.append("KernalId="+validateValue(instanceDetails.getKernelId())).append("\n");
				toReturn.append("RootDeviceType="+validateValue(instanceDetails.getRootDeviceType())).append("\n");
				toReturn.append("RootDeviceName="+validateValue(instanceDetails.getRootDeviceName())).append("\n");
				toReturn.append("MonitoringState="+FormatUtil.getString(validateValue(instanceDetails.getMonitoring()!=null ? instanceDetails.getMonitoring().getState() : null))).append("\n");
				toReturn.append("NameTag="+validateValue(EC2Requests.getInstanceName(instanceDetails))).append("\n");
				
				// Stores the platform before the OS metrics are fetched, so a later run can fall
				// back to it.
				ec2InstanceOSMapper(instanceResorceID,platform);
				
				toReturn.append(getOSLevelMetricsOfEc2Instance(credentials,instanceDetails,region,instanceId,platform));
			}
			
			
			
		} catch (Exception e) {
			e.printStackTrace();
			AMLog.debug("AmazonMonitor::EC2::["+instanceResorceID+"]::getEC2InstanceMetaDataAndOSMetrics()::Exception occured::"+e.getMessage());
		}
		
		
		
		return toReturn.toString();
	}

	
	/**
	 * Builds a 15-column table between start and end markers. For each block device, seven columns
	 * come from the EBS mapping and the EC2 volume lookup, and eight come from
	 * getPerformanceValuesOfVolume. A row ends with the newline that the performance string
	 * supplies.
	 */
	private String getTotalVolumesData(List<InstanceBlockDeviceMapping> blockDeviceMappingList, AmazonCloudWatchClientBuilder cloudwatchBuilder, AmazonEC2ClientBuilder ec2ClientBuilder,
			String region) {
		
		
		
		StringBuilder volumeDetails = new StringBuilder();
		volumeDetails.append("<--table Volume Details starts-->\n");
		volumeDetails.append("VolumeId\t|Size\t|SnapShotId\t|CreatedTime\t|Status\t|AttachedTime\t|DeleteOnTermination\t|VolumeIdleTime\t|VolumeQueueLength\t|VolumeWriteLatency\t|VolumeReadLatency\t|VolumeReadBandwidth\t|VolumeWriteBandwidth\t|VolumeReadThroughput\t|VolumeWriteThroughput\n");
		

		try 
		{
			
			for (InstanceBlockDeviceMapping blockDevice : blockDeviceMappingList) 
			{
				EbsInstanceBlockDevice ebs = blockDevice.getEbs();
				String volumeId = ebs.getVolumeId();
				String status = ebs.getStatus();
				// A null attach time or delete-on-termination flag throws here. The catch below
				// then stops the loop, leaving the rows already written.
				String attachedTime = ebs.getAttachTime().toString();
				String deleteOnTermination = ebs.getDeleteOnTermination().toString();
				
				List<Volume> volumeList =  EC2Requests.getVolumeDetailsOfVolume(ec2ClientBuilder, region, volumeId);
				
				 for(Volume volume: volumeList ) 
				 {
					// Only a volume whose id matches the mapping's id, ignoring case, gets its
					// descriptive columns written.
					if(volume.getVolumeId().toString().equalsIgnoreCase(volumeId)) 
					{
						volumeId = volume.getVolumeId().toString() ;
						String size =  volume.getSize().toString();
						String createdTime= volume.getCreateTime().toString();
						 String snapShotId = volume.getSnapshotId().toString();
						
						volumeDetails.append(volumeId+"\t|"+size+"\t|"+snapShotId+"\t|"+createdTime+"\t|"+status+"\t|"+attachedTime+"\t|"+deleteOnTermination+"\t|");
						
					}
					
					String performanceValues= getPerformanceValuesOfVolume(cloudwatchBuilder, region, volumeId);
					volumeDetails.append(performanceValues);
				 }	
				 
				
			}
			
		}
		catch (AmazonServiceException e) {
			e.printStackTrace();
		}
		catch (AmazonClientException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// Appended outside the try, so the table is closed even after a failure part way through.
		volumeDetails.append("<--table Volume Details ends-->\n");
		return volumeDetails.toString();
	}


	private String getOSLevelMetricsOfEc2Instance(AWSCredentials credentials, Instance instanceDetails, String region,String instanceId,String platform) {
		
		StringBuilder osLevelMetrics = new StringBuilder();
		
    	// Only a platform equal to "windows", ignoring case, uses the Windows counters; any other
    	// value, including "-", takes the Linux path.
    	if("windows".equalsIgnoreCase(platform))
    	{
    		osLevelMetrics.append(getWindowsMemoryAndDisk(credentials,instanceDetails,region,instanceId));
		}else
		{
			//Linux
			osLevelMetrics.append(getLinuxMemoryAndDisk(credentials,instanceDetails,region,instanceId));
		}
    	
    	// The full metric dump is logged only when the log level equals 4.
    	if(AMLog.getLogLevel() == 4)
    	{
    		AMLog.info("AmazonMonitor::EC2 MD::getOSLevelMetricsOfEc2Instance(); InstanceId="+instanceId+";Region="+region+";Platform="+platform+";Metrics Collected="+osLevelMetrics.toString());
    	}
    	return osLevelMetrics.toString(); 
	}

	/**
	 * Memory datapoints in CloudWatch are taken as the sign that the agent is publishing data;
	 * only then are volume metrics fetched. The false flag selects the Windows metric set, where
	 * the Linux path passes true.
	 */
	private StringBuilder getWindowsMemoryAndDisk(AWSCredentials credentials,Instance instanceDetails,String region,String instanceId) {
		
    	boolean 	                     isCloudwatchAgentEnabled 		= false;
		StringBuilder 		toReturn 					= new StringBuilder();
		StringBuilder 		cloudMetricsVolume 			= new StringBuilder();
		AmazonCloudWatchClientBuilder 	 cloudwatchBuilder 				= null;
		Map  <String,Double> 			 cloudMetricsMemory 			= new HashMap<>();
		try
		{
			cloudwatchBuilder = ServicesRequests.getCloudWatchBuilder(credentials);
			
			cloudMetricsMemory = CloudWatchRequests.getCloudMetricsForMemory(cloudwatchBuilder,region,instanceId,instanceDetails,false);
			
			if(!cloudMetricsMemory.isEmpty())
    		{
				AMLog.info("AmazonMonitor::EC2 MD::Windows; Memory datapoints are available in cloudwatch for InstanceID="+instanceId+";Region="+region+";Metrics collected="+cloudMetricsMemory);
				isCloudwatchAgentEnabled = true;
				cloudMetricsVolume = CloudWatchRequests.getCloudMetricsForVolume(cloudwatchBuilder,region,instanceId,instanceDetails,false);
    		}
			
			if(isCloudwatchAgentEnabled)
			{
				Double MemoryAvailable = -1.0;
				Double committedBytesInPercentage=-1.0;

				// A reading of 2048 MB prints as 2.0 after dividing by 1024. A missing reading
				// prints -1.
				MemoryAvailable = cloudMetricsMemory.containsKey("Memory Available MBytes") == true ? cloudMetricsMemory.get("Memory Available MBytes") : Double.valueOf(-1.0);
				// A missing counter is printed as -1.0.
				committedBytesInPercentage =  cloudMetricsMemory.containsKey("Memory % Committed Bytes In Use") == true ? cloudMetricsMemory.get("Memory % Committed Bytes In Use") : Double.valueOf(-1.0);
				
				// A negative value means missing and is printed unchanged, not divided.
				toReturn.append("MemoryAvailable="+(MemoryAvailable < 0 ? MemoryAvailable : MemoryAvailable/1024)+"\n");
				toReturn.append("WinCommittedBytesPercentage="+committedBytesInPercentage+"\n");
				toReturn.append("Ec2InstanceOSType=windows\n");
				toReturn.append("Ec2OsMetrics=enabled\n");
				
				toReturn.append(cloudMetricsVolume.toString());
			}
			else
			{
				// With no memory datapoints, only the disabled flag is written, and no memory or
				// volume values are written.
				toReturn.append("Ec2OsMetrics=disabled\n");
			}
		}catch (Exception e) 
		{
			AMLog.debug("AmazonMonitor::EC2 MD::Windows; Exception["+e.getMessage()+"] thrown while collecting OS level metrics for InstanceID="+instanceId+" in Region="+region);
			e.printStackTrace();
		}
		return toReturn;
	}
	
	/**
	 * Works like the Windows path but reads the Linux agent's mem_total, mem_used and
	 * swap_used_percent and derives available memory and utilization from them.
	 */
	private StringBuilder getLinuxMemoryAndDisk(AWSCredentials credentials,Instance instanceDetails,String region,String instanceId) {
		
    	boolean 	                     		isCloudwatchAgentEnabled 	= false;
		StringBuilder 						toReturn 					= new StringBuilder();
		StringBuilder 						cloudMetricsVolume 			= new StringBuilder();
		AmazonCloudWatchClientBuilder		cloudwatchBuilder			= null;
		HashMap   <String,Double> 			cloudMetricsMemory			= new HashMap<>();
		try
		{
			cloudwatchBuilder = ServicesRequests.getCloudWatchBuilder(credentials);
			
			cloudMetricsMemory = CloudWatchRequests.getCloudMetricsForMemory(cloudwatchBuilder,region,instanceId,instanceDetails,true);
			if(!cloudMetricsMemory.isEmpty())
    		{
				AMLog.debug("AmazonMonitor::EC2 MD::Linux; Memory datapoints are available in cloudwatch for InstanceID="+instanceId+" in Region="+region);
				isCloudwatchAgentEnabled = true;
				cloudMetricsVolume = CloudWatchRequests.getCloudMetricsForVolume(cloudwatchBuilder,region,instanceId,instanceDetails,true);
    		}
			
			if(isCloudwatchAgentEnabled)
			{
				 Double MemoryUsed = -1.0;
				 Double MemoryTotal= -1.0;
				 Double MemoryAvailable=-1.0;
				 Double MemoryUtilization=-1.0;
				 Double SwapUtil=-1.0;
				 
				 SwapUtil = cloudMetricsMemory.containsKey("swap_used_percent") == true ? cloudMetricsMemory.get("swap_used_percent") : Double.valueOf(-1.0);
				 MemoryTotal =  cloudMetricsMemory.containsKey("mem_total") == true ? cloudMetricsMemory.get("mem_total") : Double.valueOf(-1.0);
				 MemoryUsed =  cloudMetricsMemory.containsKey("mem_used") == true ? cloudMetricsMemory.get("mem_used") : Double.valueOf(-1.0);
				 
				 // With mem_total 8000 and mem_used 2000, available is 6000.0 and utilization is
				 // 25.0. If either value is missing or zero, both stay -1.0.
				 if(MemoryTotal>0 && MemoryUsed>0)
				 {
					 MemoryAvailable = MemoryTotal-MemoryUsed;
					 MemoryUtilization= MemoryUsed*100/MemoryTotal;
				 }
				 
				 toReturn.append("SwapUtilization="+SwapUtil+"\n");
				 toReturn.append("MemoryAvailable="+MemoryAvailable+"\n");
				 toReturn.append("MemoryUsed="+MemoryUsed+"\n");
				 toReturn.append("MemoryUtilization="+MemoryUtilization+"\n");
				 toReturn.append("Ec2InstanceOSType=linux\n");
				 toReturn.append("Ec2OsMetrics=enabled\n");
				
				 toReturn.append(cloudMetricsVolume.toString());
			}
			else
			{
				toReturn.append("Ec2OsMetrics=disabled\n");
			}
		}catch (Exception e) 
		{
			AMLog.debug("AmazonMonitor::EC2 MD::Linux; Exception["+e.getMessage()+"] thrown while collecting OS level metrics for InstanceID="+instanceId+" in Region="+region);
			e.printStackTrace();
		}
		return toReturn;
	}


	/**
	 * Reads five CloudWatch metrics for the instance. Any metric that is missing, or an empty or
	 * null result, prints as the text "null", for example "CPUUtilization=null".
	 */
	private String getPerformanceValuesOfInstance (AWSCredentials credentials,Instance instanceDetails,String region, String instanceId) {
		
		StringBuilder performanceValues = new StringBuilder();
		try {
			AmazonCloudWatchClientBuilder cloudwatchBuilder = ServicesRequests.getCloudWatchBuilder(credentials);
			
			HashMap <String , Double> performanceMetrics = CloudWatchRequests.getAllInstanceMetrics(cloudwatchBuilder,region,instanceId);
			
			Double cpuUtilization=null;
			Double networkIn=null ;
			Double networkOut = null;
			Double diskReadOps = null;
			Double diskWriteOps = null;
			
			if((performanceMetrics != null )  && (!performanceMetrics.isEmpty())) {
				
				cpuUtilization = performanceMetrics.get("CPUUtilization");
				networkIn = performanceMetrics.get("NetworkIn");
				networkOut = performanceMetrics.get("NetworkOut");
				diskReadOps = performanceMetrics.get("DiskReadOps");
				diskWriteOps = performanceMetrics.get("DiskWriteOps");
				
			}
			
			performanceValues.append("CPUUtilization="+cpuUtilization+"\n");
			performanceValues.append("NetworkIn="+networkIn+"\n");
			performanceValues.append("NetworkOut="+networkOut+"\n");
			performanceValues.append("DiskReadOps="+diskReadOps+"\n");
			performanceValues.append("DiskWriteOps="+diskWriteOps+"\n");
			
		} catch (AmazonServiceException e) {
			e.printStackTrace();
		} catch (AmazonClientException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return performanceValues.toString() ;
	}
	
	/**
	 * Produces the last eight cells of a volume row. Timestamps come from the VolumeIdleTime
	 * series and are sorted, and each pass overwrites the values, so the values printed are those
	 * of the latest timestamp. If VolumeIdleTime is absent, the lookup throws and an empty string
	 * is returned.
	 */
	private String getPerformanceValuesOfVolume(AmazonCloudWatchClientBuilder cloudwatchBuilder, String region, String volumeId )
	{
		StringBuilder performanceValues = new StringBuilder();
		try{
			
			HashMap <String,HashMap<Date,Double>> performanceMetrics = CloudWatchRequests.getAllVolumeMetrics(cloudwatchBuilder, region, volumeId);
			
			Set<Date>  dateStamp = performanceMetrics.get("VolumeIdleTime").keySet();
			List<Date> timeStamp = new ArrayList<Date>();
			timeStamp.addAll(dateStamp);
			Collections.sort(timeStamp);
			
			Double volumeIdleTime = null;
			Double volumeQueueLength =null;
			Double volumeWriteLatency=null;
			Double volumeReadLatency=null;
			Double volumeReadBandwidth=null;
			Double volumeWriteBandwidth=null;
			Double volumeWriteThroughput=null;
			Double volumeReadThroughput=null;
			
			for(Date date : timeStamp) 
			{
				 // Idle time 150 gives 150*100/300 = 50.0. A missing datapoint becomes -1.0, then
				 // -0.333, truncated to -0.33, and validateToString later prints it as "-".
				 volumeIdleTime = truncate((validateValue(performanceMetrics.get("VolumeIdleTime").get(date)) * 100) / 300);
				 volumeQueueLength =  truncate(validateValue(performanceMetrics.get("VolumeQueueLength").get(date)));
				 // Write and read time are multiplied by 1000; for example, 0.0123 becomes 12.3.
				 volumeWriteLatency = truncate(validateValue(performanceMetrics.get("VolumeTotalWriteTime").get(date)) * 1000);
				 volumeReadLatency = truncate(validateValue(performanceMetrics.get("VolumeTotalReadTime").get(date)) * 1000);
				 // Bytes and operation counts are divided by 300; for example, 3000 read bytes
				 // gives 10.0.
				 volumeReadBandwidth = truncate(validateValue(performanceMetrics.get("VolumeReadBytes").get(date)) / 300);
				 volumeWriteBandwidth = truncate(validateValue(performanceMetrics.get("VolumeWriteBytes").get(date)) / 300);
				 volumeReadThroughput =truncate(validateValue(performanceMetrics.get("VolumeReadOps").get(date)) / 300) ;
				 volumeWriteThroughput =truncate(validateValue(performanceMetrics.get("VolumeWriteOps").get(date)) / 300) ;
			}
			
			
			
			
			
			performanceValues.append(validateToString(volumeIdleTime)+"\t|");
			performanceValues.append(validateToString(volumeQueueLength)+"\t|");
			performanceValues.append(validateToString(volumeWriteLatency)+"\t|");
			performanceValues.append(validateToString(volumeReadLatency)+"\t|");
			performanceValues.append(validateToString(volumeReadBandwidth)+"\t|");
			performanceValues.append(validateToString(volumeWriteBandwidth)+"\t|");
			performanceValues.append(validateToString(volumeReadThroughput)+"\t|");
			performanceValues.append(validateToString(volumeWriteThroughput)+"\n");
			
		} catch (AmazonServiceException e) {
			e.printStackTrace();
		} catch (AmazonClientException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return performanceValues.toString();
	}
	
	/**
	 * Returns "0" only for a state named "running", ignoring case. A null instance, a null state
	 * or any other state returns "1".
	 */
	private static String checkAvailability(Instance instanceDetails) {
		if(instanceDetails == null ) {
			return "1";
		}
		String instanceState = (instanceDetails.getState()!=null ? instanceDetails.getState().getName() : null);
		if(!"running".equalsIgnoreCase(instanceState)) {
			return "1";
		}
		return "0";
	}

	/**
	 * -1.0 marks a missing number; validateToString later prints any negative Double as "-".
	 */
	private static Double validateValue(Double value) {
		
		if(value == null) {
			return -1.0;
		}
		return value;
	}
	
	/**
	 * Prints "-" for null, for an empty string and for a negative Double; for example, -1.0 gives
	 * "-" while 0.0 gives "0.0".
	 */
	private static String validateToString(Object value) {
		
		if(value == null) {
			return "-";
		}if(value.toString().equalsIgnoreCase("")) {
			return "-";
		}if(value.getClass().getName().equalsIgnoreCase("java.lang.Double")&&(Double)value<0) {
			return "-";
		}
		
		return value.toString();
	}
	
	/**
	 * Blank or whitespace-only text becomes "-"; other text is returned as it is, untrimmed.
	 */
	private String validateValue(String value) {
		if(value == null || "".equals(value.trim())){
			return "-";
		}
		
		return value;
	}
	
	/**
	 * Keeps the OS-mapping table and the in-memory DBUtil map in step for one resource. A cached
	 * entry is left as it is when the new name is "-", "NA" or unchanged, and otherwise is updated
	 * in both places. With no cached entry, a row is inserted whatever the name, including "-".
	 */
	private void ec2InstanceOSMapper(String resourceID, String osname){
		try{
			if(DBUtil.ec2InstanceOSMapping.containsKey(resourceID)){
				String storedOS = DBUtil.ec2InstanceOSMapping.get(resourceID).toString();
				
				if("-".equals(osname)){
					return ;
				}else if(osname.equals(storedOS) || osname.equalsIgnoreCase("NA")){
					return ;
				}else{
					// Single quotes are doubled for the SQL literal, so "Red Hat's" is stored as
					// "Red Hat''s".
					String updateQuery = "update AM_Amazon_EC2InstanceOSMAPPING set InstanceOS='"+osname.replace("'", "''")+"' where RESOURCEID="+resourceID;
					AMConnectionPool.executeUpdateStmt(updateQuery);
					DBUtil.ec2InstanceOSMapping.put(resourceID, osname);
				}
			}else{
				
				AMConnectionPool.executeUpdateStmt("insert into AM_Amazon_EC2InstanceOSMAPPING values ("+resourceID+",'"+osname.replace("'", "''")+"')");
				DBUtil.ec2InstanceOSMapping.put(resourceID,osname);
			}
		}catch(Exception ee){
			ee.printStackTrace();
		}
		
	}
	
	/**
	 * Cuts a value toward zero to two decimals: 12.349 becomes 12.34 and -0.333 becomes -0.33.
	 */
	private double truncate(double value) 
	{
		if(value>0)
			return Math.floor(value*100)/100;
		else
			return Math.ceil(value*100)/100;
	}
		
		/**
		 * Each message is added to the shared joiner, and callMain writes the joined text out with
		 * <br> between messages.
		 */
		private void setErrorMessage(String currentMessage){
			    monitorCustomDCErrorMessage.add(currentMessage);
      }
	
}
