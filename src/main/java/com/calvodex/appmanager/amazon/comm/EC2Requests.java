/*
 * Wraps EC2 SDK calls for listing instances and volumes across regions, fetching one instance or
 * volume, reading block-device mappings, starting, stopping and rebooting instances, and reading
 * console output. Each call builds a client from the caller's builder with `withRegion`, so the
 * builder ends up holding whichever region was set last. The multi-region loops call the
 * per-region static methods and catch their exceptions. They stop after repeated SDK failures.
 * `getAllInstances` is the only method that uses instance state: it sets the access-restricted
 * flag, which callers read afterwards through `isAccessRestricted()`. The single-item lookups
 * never throw; they return a placeholder object or an empty list instead.
 */
package com.calvodex.appmanager.amazon.comm;

import com.adventnet.appmanager.logging.AMLog;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.DescribeVolumesRequest;
import com.amazonaws.services.ec2.model.DescribeVolumesResult;
import com.amazonaws.services.ec2.model.GetConsoleOutputRequest;
import com.amazonaws.services.ec2.model.GetConsoleOutputResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceBlockDeviceMapping;
import com.amazonaws.services.ec2.model.InstanceStateChange;
import com.amazonaws.services.ec2.model.RebootInstancesRequest;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.StartInstancesRequest;
import com.amazonaws.services.ec2.model.StartInstancesResult;
import com.amazonaws.services.ec2.model.StopInstancesRequest;
import com.amazonaws.services.ec2.model.StopInstancesResult;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.Volume;

import java.util.ArrayList;
import java.util.List;

public class EC2Requests {
	
    /**
     * Set to true by `getAllInstances` when a region answers with `UnauthorizedOperation`. Nothing
     * here resets it, so once set it stays true for the life of this object.
     */
    private boolean isAccessRestricted=false;
    
	 /**
	  * Collects reservations from every region in order by calling `getInstancesInRegion` once per
	  * region. A failing region is logged and skipped, so the result holds only the regions that
	  * answered. An empty array gives an empty list.
	  */
	 public List<Reservation> getAllInstances(AmazonEC2ClientBuilder clientBuilder,String[] regions){
		
		 List<Reservation> finalList = new ArrayList<Reservation>();
		 int amazonExceptionsCount=0;
		 for(String region: regions){
			 // Checked before each region, so the loop breaks once the count reaches 4. For
			 // example, if the first four regions all throw SDK exceptions, the fifth and later
			 // regions are never tried.
			 if(amazonExceptionsCount >3){
				 AMLog.debug("AmazonMonitor::EC2::getAllInstances()::Amazon client/service exceptions occurred more than 3 times so stopped trying in other regions.Regions="+String.join(",", regions));
				 break;
			 }
			 try{
			 final List<Reservation> list = EC2Requests.getInstancesInRegion(clientBuilder,region);
			 finalList.addAll(list);
			 }
			 catch (AmazonServiceException sexp) {
					sexp.printStackTrace();
					AMLog.debug("AmazonMonitor::EC2::getAllInstances::AmazonServiceException Occurred::Region="+region+";Exception="+sexp.getMessage());
					String errCode = sexp.getErrorCode();
					// An unauthorized error raises the flag but is also counted toward the failure
					// limit; it does not stop the loop by itself.
					if(errCode != null && "UnauthorizedOperation".equals(errCode)) {
						  isAccessRestricted = true;						  
					  }
					 amazonExceptionsCount++;
				}
				catch (AmazonClientException cexp) {
					amazonExceptionsCount++;
					cexp.printStackTrace();
					AMLog.debug("AmazonMonitor::EC2::getAllInstances::AmazonClientException Occurred::Region="+region+";Exception="+cexp.getMessage());					
				}
				catch (Exception e) {
					e.printStackTrace();
					AMLog.debug("AmazonMonitor::EC2::getAllInstances::Exception Occurred::Region="+region+";Exception="+e.getMessage());
				}
		 }
		 return finalList;
	 }
	
	    /**
	     * Issues a single unfiltered DescribeInstances call for one region and returns its
	     * reservations. Any exception reaches the caller, which is how `getAllInstances` tells
	     * service, client and other failures apart.
	     */
	    public static List<Reservation> getInstancesInRegion(AmazonEC2ClientBuilder ec2ClientBuilder,String region) throws AmazonClientException, AmazonServiceException, Exception {

			List<Reservation> reservationList = new ArrayList<>();
			
				// `withRegion` is applied to the caller's builder before `build()`, so every
				// client built this way targets the region passed last.
				AmazonEC2 service = ec2ClientBuilder.withRegion(region).build();
				try {
				DescribeInstancesRequest request = new DescribeInstancesRequest();
				DescribeInstancesResult describeInstancesResult = service.describeInstances(request);
				reservationList = describeInstancesResult.getReservations();
				} finally {
					// Runs in finally so the per-call client is shut down even when
					// `describeInstances` throws.
					service.shutdown();
				}
		
			return reservationList;
		}
		
		
		/**
		 * Looks up one instance by ID in the given region. It never throws: on an SDK or other
		 * error it returns a placeholder built by `getExceptionObject`. It returns null when the
		 * response holds no instance. `instanceResorceID` is used only in log lines.
		 */
		public static Instance getInstanceDetailsOfInstance(AmazonEC2ClientBuilder ec2ClientBuilder,
				String region,String instanceId, String instanceResorceID)  {
			Instance instance = null;
			try {
			
				AmazonEC2 service = ec2ClientBuilder.withRegion(region).build();
	        try {
	        DescribeInstancesRequest request = new DescribeInstancesRequest();
	        request.withInstanceIds(instanceId);
	        DescribeInstancesResult describeInstancesResult = service.describeInstances(request);
	        List<Reservation> reservationList = describeInstancesResult.getReservations();
	        for(Reservation reservation: reservationList){
	            List<Instance> runningInstanceList = reservation.getInstances();
	            for(Instance runninginstance: runningInstanceList){
	                // Overwritten on each pass, so if the response held several instances, the
	                // last one across all reservations is returned.
	                instance = runninginstance;
	           }
	        }
	        } finally {
	            service.shutdown();
	        }
		}
		catch(AmazonServiceException sexp) {
		       String errCode = sexp.getErrorCode();
			if(errCode != null && "UnauthorizedOperation".equals(errCode)) {
				 // Maps the EC2 `UnauthorizedOperation` code to the category
				 // `AccessDeniedException`, so callers can test a single access-denied name.
				 instance = getExceptionObject("AccessDeniedException", sexp.getErrorMessage());
			}else {
				 instance = getExceptionObject("AmazonServiceException", sexp.getErrorMessage());
			}			
		  sexp.printStackTrace();
		  AMLog.debug("AmazonMonitor::["+instanceResorceID+"]"+"::EC2InstanceDataCollector::callMain()::AmazonServiceException Occurred::Message="+sexp.getMessage());
		}
		catch (AmazonClientException e) {
			instance = getExceptionObject("AmazonClientException", e.getMessage());
		  e.printStackTrace();
		  AMLog.debug("AmazonMonitor::["+instanceResorceID+"]"+"::EC2InstanceDataCollector::callMain()::AmazonClientException Occurred::Message="+e.getMessage());
		}
		catch (Exception e) {
			instance = getExceptionObject("Exception", e.getMessage());
		  e.printStackTrace();
		  AMLog.debug("AmazonMonitor::["+instanceResorceID+"]"+"::EC2InstanceDataCollector::callMain()::Exception Occurred::Message="+e.getMessage());
		}
	        return instance;
			
		}
		
		/**
		 * Builds a placeholder `Instance` that carries an error instead of data. `keyName` holds
		 * the error category (for example `AmazonClientException`) and `clientToken` holds the
		 * message. Callers must check these fields to tell it apart from a real instance.
		 */
		private static Instance getExceptionObject(String errorCode, String message) {
			Instance instance = new Instance();
			instance.setKeyName(errorCode);
			instance.setClientToken(message);
			return instance;
		}
		
		/**
		 * Returns the block-device mappings of the selected instance by describing it and
		 * gathering the mappings of every returned instance. Any failure is logged and yields
		 * whatever was gathered so far, possibly an empty list.
		 */
		public static List<InstanceBlockDeviceMapping> getVolumeDetailsForInstance(AmazonEC2ClientBuilder ec2ClientBuilder, String region, String instanceSelected) {

			List<InstanceBlockDeviceMapping> InsVolumesList = new ArrayList<InstanceBlockDeviceMapping>();			
			AmazonEC2 service = null;
			try {
						
				service = ec2ClientBuilder.withRegion(region).build();
				DescribeInstancesRequest request = new DescribeInstancesRequest();
				request.withInstanceIds(instanceSelected);
				
				DescribeInstancesResult describeInstancesResult = service.describeInstances(request);
				List<Reservation> reservationList = describeInstancesResult.getReservations();			
				for(Reservation reservation: reservationList){
					// The per-reservation catch lets one bad reservation be skipped without losing
					// the mappings already added from earlier ones.
					try {
					List<Instance> instanceList = reservation.getInstances();
						for(Instance runningInstance: instanceList){
							 List<InstanceBlockDeviceMapping> blockDevicesList = runningInstance.getBlockDeviceMappings();
							 InsVolumesList.addAll(blockDevicesList);
						}
					}catch(Exception e) {
						e.printStackTrace();
					}
				}		
			}
			catch (Exception e) {
				e.printStackTrace();
				AMLog.debug("AmazonMonitor::EC2::getVolumeDetailsForInstance()::Exception occurred::Instance="+instanceSelected+";Region="+region+";Exception="+e.getMessage());
			} finally {
				// The client may be null if `build()` itself threw, so shutdown is guarded.
				if (service != null) {
					service.shutdown();
				}
			}			
			return InsVolumesList;
		}
		
		
		/**
		 * Describes volumes in one region. Any error is logged and gives an empty list rather than
		 * an exception.
		 */
		public static List<Volume> getVolumeDetailsOfVolume(AmazonEC2ClientBuilder ec2ClientBuilder,
				String region,String volumeSelected) {
		
			List<Volume> volumeList = new ArrayList<Volume>();
			AmazonEC2 service = null;
			
			try {
			
				service = ec2ClientBuilder.withRegion(region).build();
				DescribeVolumesRequest request = new DescribeVolumesRequest();
				
				// A null or empty ID adds no filter, so the call returns every volume in the
				// region instead of one.
				if(volumeSelected != null && !volumeSelected.equalsIgnoreCase(null) && !volumeSelected.equalsIgnoreCase("")) {
					request.withVolumeIds(volumeSelected);
				}
				
				DescribeVolumesResult describeVolumesResult = service.describeVolumes(request);
				volumeList = describeVolumesResult.getVolumes();
			}catch(Exception e) {
				e.printStackTrace();
				AMLog.debug("AmazonMonitor::EC2::getVolumeDetailsOfVolume()::Exception occurred::Volume="+volumeSelected+";Region="+region+";Exception="+e.getMessage());
			} finally {
				if (service != null) {
					service.shutdown();
				}
			}
			return volumeList;
		}
		
		/**
		 * Returns the single-call DescribeVolumes result for one region. It lets every exception
		 * propagate so `getAllVolumes` can count them.
		 */
		public static List<Volume> getVolumesInRegion(AmazonEC2ClientBuilder ec2ClientBuilder,String region) throws AmazonClientException, AmazonServiceException, Exception{
			AmazonEC2 service = ec2ClientBuilder.withRegion(region).build();
			try {
			DescribeVolumesRequest request = new DescribeVolumesRequest();
			DescribeVolumesResult describeVolumesResult = service.describeVolumes(request);
			List<Volume> volumeList = describeVolumesResult.getVolumes();
			return volumeList;
			} finally {
				service.shutdown();
			}
		}
		
		 /**
		  * Region-by-region counterpart of `getAllInstances` for volumes, with the same stop rule.
		  * It does not touch the access-restricted flag.
		  */
		 public static List<Volume> getAllVolumes(AmazonEC2ClientBuilder ec2ClientBuilder, String[] regions){
				
				List<Volume> volumesList = new ArrayList<Volume>();
				int amazonExceptionsCount=0; 
				for(int regionNo=0;regionNo<regions.length;regionNo++) {
					
					 if(amazonExceptionsCount >3) {
						 // `regions[regionNo]` here is the region being skipped, not the one that
						 // last failed.
						 AMLog.debug("AmazonMonitor::EC2::getAllVolumes()::Amazon client/service exceptions occurred more than 3 times so stopped trying in other regions::Last tried Region="+regions[regionNo]);
						 break;
					 }
					 try {
						 volumesList.addAll(EC2Requests.getVolumesInRegion(ec2ClientBuilder, regions[regionNo]));
					 }catch(AmazonServiceException sexp) {
						 amazonExceptionsCount++;
						 sexp.printStackTrace();
						 AMLog.debug("AmazonMonitor::EC2::getAllVolumes()::AmazonServiceException Occurred::Region="+regions[regionNo]+";Exception="+sexp.getMessage());
					 }
						catch(AmazonClientException cexp) {
							 amazonExceptionsCount++;
							 cexp.printStackTrace();
							 AMLog.debug("AmazonMonitor::EC2::getAllVolumes()::AmazonClientException Occurred::Region="+regions[regionNo]+";Exception="+cexp.getMessage());
						 }
						catch(Exception e) {
							 e.printStackTrace();
							 AMLog.debug("AmazonMonitor::EC2::getAllVolumes()::Exception Occurred::Region="+regions[regionNo]+";Exception="+e.getMessage());
					 }
				 }			 
			 
				return volumesList;
			}
		
		/**
		 * Starts the given instances and returns each one's previous and current state from the
		 * SDK result. SDK exceptions are not caught and reach the caller.
		 */
		public static List<InstanceStateChange> startInstances(AmazonEC2ClientBuilder ec2ClientBuilder,String region,
				List<String> instanceIds){
	
			AmazonEC2 service = ec2ClientBuilder.withRegion(region).build();
			StartInstancesRequest startInstancesRequest = new StartInstancesRequest();
			startInstancesRequest.setInstanceIds(instanceIds);
			StartInstancesResult startInstancesResult = service.startInstances(startInstancesRequest);
			List<InstanceStateChange> instanceStateChangeList = startInstancesResult.getStartingInstances();//returns the List of previous and current state of instances which are being started.
			return instanceStateChangeList;
		}
		
		/**
		 * Stops the given instances and returns their state changes. As with start, exceptions
		 * propagate.
		 */
		public static List<InstanceStateChange> stopInstances(AmazonEC2ClientBuilder ec2ClientBuilder,String region,
				List<String> instanceIds)  {
			
			AmazonEC2 service = ec2ClientBuilder.withRegion(region).build();
			StopInstancesRequest stopInstancesRequest = new StopInstancesRequest();
			stopInstancesRequest.setInstanceIds(instanceIds);
			StopInstancesResult describeInstancesResult = service.stopInstances(stopInstancesRequest);
			List<InstanceStateChange> instanceStateChangeList = describeInstancesResult.getStoppingInstances();
		return instanceStateChangeList;
			
			
		}
		/**
		 * Sends a reboot request. The response carries no per-instance state, so nothing is
		 * returned, and exceptions propagate.
		 */
		public static void rebootInstances(AmazonEC2ClientBuilder ec2ClientBuilder,String region, List<String> instanceIds) {
			
			
			AmazonEC2 service = ec2ClientBuilder.withRegion(region).build();
			RebootInstancesRequest rebootInstancesRequest = new RebootInstancesRequest();
			rebootInstancesRequest.setInstanceIds(instanceIds);
			service.rebootInstances(rebootInstancesRequest);		
		  
		}
		
		/**
		 * Returns the raw console-output result for one instance. Errors propagate to the caller.
		 */
		public static GetConsoleOutputResult  getConsoleOutput(AmazonEC2ClientBuilder ec2ClientBuilder,String region, String instanceId) throws IllegalArgumentException, Exception, AmazonClientException, AmazonServiceException, Throwable {
			
			
			AmazonEC2 service = ec2ClientBuilder.withRegion(region).build();

			GetConsoleOutputRequest getConsoleOutputRequest = new GetConsoleOutputRequest();
			getConsoleOutputRequest.withInstanceId(instanceId);
			GetConsoleOutputResult getConsoleOutputResult = service.getConsoleOutput(getConsoleOutputRequest);
			
			return getConsoleOutputResult;
		}
		
		/**
		 * Picks a display name for an instance. It uses the first tag whose key matches `Name` in
		 * any case, and falls back to the instance ID. For example, tags {env=prod, name=web} give
		 * `web`, while no Name tag or an empty value gives the ID.
		 */
		public static String getInstanceName(Instance instanceDetails) {
			 String nameForInstance= null;
			    
				 List<Tag> tagList = instanceDetails.getTags();
				 
				 for(Tag tag:tagList) 
				 { 
					  if(tag.getKey().equalsIgnoreCase("Name")) { 
						  nameForInstance = tag.getValue(); 
						  break;
					  }
					  
				 }
				 
				 if(nameForInstance == null || nameForInstance.equalsIgnoreCase("")) {
					nameForInstance = instanceDetails.getInstanceId(); 
				 }
				 
			return nameForInstance;   	 
		}
		
		/**
		 * Only meaningful after `getAllInstances` has run on this same object.
		 */
		public boolean isAccessRestricted() {
			return isAccessRestricted;
		}
}
