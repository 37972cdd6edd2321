/*
 * Wraps ECS SDK calls: finding clusters across regions, describing a cluster with statistics,
 * judging whether a cluster is inactive, and listing or describing its services, tasks and
 * container instances. Each call gets a fresh client from `getECSClient`, which applies the region
 * to the builder returned by `ServicesRequests.getAmazonECSClientBuilder`. `describeCluster` never
 * throws. It puts an error placeholder `Cluster` from `setErrorMessage` into the result, and
 * `isInactiveCluster` reads that result. `listAllClusters` is the only instance method, and it
 * records access denial in a flag read through `isAccessRestricted()`. The list/describe pairs
 * pass the raw SDK result through and let exceptions reach the caller.
 */
package com.calvodex.appmanager.amazon.comm;

import com.adventnet.appmanager.logging.AMLog;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.ecs.AmazonECS;
import com.amazonaws.services.ecs.model.Cluster;
import com.amazonaws.services.ecs.model.DescribeClustersRequest;
import com.amazonaws.services.ecs.model.DescribeClustersResult;
import com.amazonaws.services.ecs.model.DescribeContainerInstancesRequest;
import com.amazonaws.services.ecs.model.DescribeContainerInstancesResult;
import com.amazonaws.services.ecs.model.DescribeServicesRequest;
import com.amazonaws.services.ecs.model.DescribeServicesResult;
import com.amazonaws.services.ecs.model.DescribeTasksRequest;
import com.amazonaws.services.ecs.model.DescribeTasksResult;
import com.amazonaws.services.ecs.model.ListClustersRequest;
import com.amazonaws.services.ecs.model.ListClustersResult;
import com.amazonaws.services.ecs.model.ListContainerInstancesRequest;
import com.amazonaws.services.ecs.model.ListContainerInstancesResult;
import com.amazonaws.services.ecs.model.ListServicesRequest;
import com.amazonaws.services.ecs.model.ListServicesResult;
import com.amazonaws.services.ecs.model.ListTasksRequest;
import com.amazonaws.services.ecs.model.ListTasksResult;
import com.calvodex.appmanager.amazon.util.AWSUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ECSRequests {
    
	/**
	 * Set by `listAllClusters` on an `AccessDeniedException` and never cleared here.
	 */
	private boolean isAccessRestricted=false;
	
	 /**
	  * Builds a map from each region to the cluster ARNs found there. Regions with no clusters or
	  * with errors are left out. Null regions or credentials give an empty map.
	  */
	 public Map<String,List<String>> listAllClusters(String[] regions,AWSCredentials credentials,int resourceID) {
		 
		 Map<String,List<String>> clustersMap = new HashMap<String,List<String>>();
		 int amazonExceptionsCount=0;
		 if(regions!=null && credentials!=null) {
			 for(String region: regions){
				 // The loop breaks once six failures are counted (count 6 > 5); generic exceptions
				 // count too.
				 if(amazonExceptionsCount >5){
					 AMLog.debug("AmazonMonitor::ECS::ResourceID="+resourceID+"::describeAllClusters()"+"::Amazon client/service exceptions occurred more than 5 times so stopped trying in other regions::Last tried Region="+region);
					 break;
				 }
				 
				 AmazonECS ecs = null;
				 try {
					 ecs = getECSClient(region,credentials);
		             List<String> clusterArns = new ArrayList<String>();
		             String nextToken = null;
		             // Follows `nextToken` until the service returns none, so every page of ARNs
		             // is collected. A null result ends paging early with what was gathered.
		             do {
		            	 ListClustersResult result = ecs.listClusters(new ListClustersRequest().withNextToken(nextToken));
		            	 if(result == null) {
		            		 break;
		            	 }
		            	 if(result.getClusterArns()!=null) {
		            		 clusterArns.addAll(result.getClusterArns());
		            	 }
		            	 nextToken = result.getNextToken();
		             } while(nextToken != null);
		             // Empty regions are omitted, so callers can treat every key as having at
		             // least one cluster.
		             if(!clusterArns.isEmpty()) {
		            	 clustersMap.put(region, clusterArns);
		             }
		            
				 } catch (AmazonServiceException serviceExp) {
					 serviceExp.printStackTrace();
					 AMLog.debug("AmazonMonitor::ECS::ResourceID="+resourceID+"::describeAllClusters()::AmazonServiceException while fetching clusters "+"::Region="+region+"::ErrMsg="+serviceExp.getMessage());
					 String errCode = serviceExp.getErrorCode();
					 if(errCode != null && "AccessDeniedException".equals(errCode)) {
						  isAccessRestricted = true;	
						  // Access denial ends the whole scan immediately, on the assumption that
						  // the other regions would deny as well, and it is not counted as a
						  // failure.
						  break;
					  }
					 amazonExceptionsCount++;
				 } catch (AmazonClientException e) {
					 amazonExceptionsCount++;
					 e.printStackTrace();
					 AMLog.debug("AmazonMonitor::ECS::ResourceID=["+resourceID+"]"+"::describeAllClusters()"+"::AmazonClientException while looping region-wise clusters::ErrMsg="+e.getMessage());
				 
				} catch (Exception e) {
					amazonExceptionsCount++;
					e.printStackTrace();
					 AMLog.debug("AmazonMonitor::ECS::ResourceID=["+resourceID+"]"+"::describeAllClusters()"+"::Exception while looping region-wise clusters::ErrMsg="+e.getMessage());
				} finally {
					// The client is created inside the try, so it may be null when client creation
					// fails; shutdown is guarded.
					if(ecs != null) {
						ecs.shutdown();
					}
				}
				 
			 }
		 }
		 
		 return clustersMap;
	 }
	 
	 /**
	  * Describes one cluster with statistics. It never throws: on error the returned result holds
	  * a single placeholder cluster from `setErrorMessage`, whose status is the error category. A
	  * cluster the service cannot find shows up in the result's failures list instead.
	  */
	 public static DescribeClustersResult describeCluster(String clusterName,String region,AWSCredentials credentials, long monitorResourceID){
		  
		 DescribeClustersResult clustersResult = new DescribeClustersResult();
		 try {
			 AmazonECS ecs = getECSClient(region,credentials);
			 DescribeClustersRequest clustersRequest = new DescribeClustersRequest ().withClusters(new String[] {clusterName}).withInclude(new String[] {"STATISTICS"});
			
			 clustersResult = ecs.describeClusters(clustersRequest);
			 
		 } catch (AmazonServiceException serviceExp) {
			 serviceExp.printStackTrace();
			 String errCode = serviceExp.getErrorCode();
			 if(errCode != null && "AccessDeniedException".equals(errCode)) {
				 clustersResult.setClusters(Collections.singletonList(setErrorMessage("AccessDeniedException",serviceExp.getErrorMessage())));				  
			  }else {
				  clustersResult.setClusters(Collections.singletonList(setErrorMessage("AmazonServiceException",serviceExp.getErrorMessage())));
			  }
			 
			 AMLog.debug("AmazonMonitor::ECS::ResourceID="+monitorResourceID+"::describeCluster()::AmazonServiceException occurred::"+serviceExp.getMessage()+"::Cluster Name="+clusterName+"::awsRegion="+region);
		 }catch (AmazonClientException e) {
			 e.printStackTrace();
			 clustersResult.setClusters(Collections.singletonList(setErrorMessage("AmazonClientException",e.getMessage())));
			 AMLog.debug("AmazonMonitor::ECS::ResourceID="+monitorResourceID+"::describeCluster()::AmazonClientException occurred::"+e.getMessage()+"::Cluster Name="+clusterName+"::awsRegion="+region);
		}catch (Exception e) {
			 e.printStackTrace();
			 clustersResult.setClusters(Collections.singletonList(setErrorMessage("Exception",e.getMessage())));
			 AMLog.debug("AmazonMonitor::ECS::ResourceID="+monitorResourceID+"::describeCluster()::Exception occurred::"+e.getMessage()+"::Cluster Name="+clusterName+"::awsRegion="+region);
		}
		 
		 return clustersResult;
	 }

	/**
	 * Encodes an error as a `Cluster`: status holds the category and `clusterArn` holds the
	 * message, with null turned into an empty string.
	 */
	public static Cluster setErrorMessage(String errorCode,String errorMessage) {
		Cluster error = new Cluster();
		error.setStatus(errorCode);
		error.setClusterArn(errorMessage!=null?errorMessage:"");
		return error;
	}
	
	 public static AmazonECS getECSClient(String region,AWSCredentials credentials) {
		 return ServicesRequests.getAmazonECSClientBuilder(credentials).withRegion(region).build();
	 }
	 
	 /**
	  * Treats a cluster as inactive when its first described status is INACTIVE or FAILED, or when
	  * the service reports failures for it. Error placeholders have statuses such as
	  * `AccessDeniedException`, so an access or network error leaves the result false. Any
	  * exception here is logged and also gives false.
	  */
	 public static boolean isInactiveCluster(String resourceName,AWSCredentials credentials,String resourceId,int resourceID) {
		 boolean inactive=false;
		 try {
			 String region = AWSUtil.parseRegionCodeFromARN(resourceName);
			 // Takes the text after the last slash, so an ARN ending in `cluster/web` gives the
			 // cluster name `web`.
			 String clusterName = resourceName.substring(resourceName.lastIndexOf("/")+1);
			 DescribeClustersResult clustersResult = ECSRequests.describeCluster(clusterName,region,credentials,resourceID);
			 if(clustersResult != null) {
				 if((clustersResult.getClusters()!=null && !clustersResult.getClusters().isEmpty() && 
						 ("INACTIVE".equalsIgnoreCase(clustersResult.getClusters().get(0).getStatus()) || 
								 "FAILED".equalsIgnoreCase(clustersResult.getClusters().get(0).getStatus())) )) {
					 inactive = true;
				 }
				 else if(clustersResult.getFailures()!=null && !clustersResult.getFailures().isEmpty()){
					 inactive = true;
				 }
			 }
		 }catch(Exception e) {
			 AMLog.debug("AmazonMonitor::ECS::["+resourceId+"]"+"::isInactiveCluster()::"+"Cluster Resource Name: "+ resourceName +":: Error Message :" +e.getMessage());
		 }
		 
		 return inactive;
	 }
	 
	 /**
	  * Returns one `ListServices` response as is, including any next-page token for the caller to
	  * follow; exceptions propagate.
	  */
	 public static ListServicesResult listServices(String clusterName,String region,AWSCredentials credentials) {
		 ListServicesResult servicesList = null;
		 ListServicesRequest servicesRequest = new ListServicesRequest().withCluster(clusterName);
		 servicesList = getECSClient(region, credentials).listServices(servicesRequest);  
		 return servicesList;
	 }
	 
	 /**
	  * Describes the given services in the cluster, typically ARNs from `listServices`; errors
	  * propagate.
	  */
	 public static DescribeServicesResult describeServices(String clusterName,List<String> serviceARNs,String region,AWSCredentials credentials) {
		 DescribeServicesRequest servicesrequest = new DescribeServicesRequest().withCluster(clusterName).withServices(serviceARNs);
		 DescribeServicesResult describeServices = getECSClient(region, credentials).describeServices(servicesrequest);  
		 return describeServices;
	 }
	 /**
	  * Returns one `ListTasks` response for the cluster without catching errors.
	  */
	 public static ListTasksResult listTasks(String clusterName,String region,AWSCredentials credentials) {
		 ListTasksResult tasks = null;
		 ListTasksRequest tasksRequest = new ListTasksRequest().withCluster(clusterName);
		 tasks = getECSClient(region, credentials).listTasks(tasksRequest);  
		 return tasks;
	 }
	 
	 /**
	  * Describes the given task ARNs in the cluster and returns the raw result; errors propagate.
	  */
	 public static DescribeTasksResult describeTasks(String clusterName,List<String> tasksARNs,String region,AWSCredentials credentials) {
		 DescribeTasksResult describeTasks = null;

		 DescribeTasksRequest describeTasksRequest = new DescribeTasksRequest().withCluster(clusterName).withTasks(tasksARNs);
		 describeTasks = getECSClient(region, credentials).describeTasks(describeTasksRequest);  
		 return describeTasks;
	 }
	 
	 /**
	  * Returns one `ListContainerInstances` response for the cluster; exceptions propagate.
	  */
	 public static ListContainerInstancesResult listContainerInstances(String clusterName,String region,AWSCredentials credentials) {
		 ListContainerInstancesResult instancesResult = null;
		 
		 ListContainerInstancesRequest containerInstancesRequest= new ListContainerInstancesRequest().withCluster(clusterName);
		 instancesResult = getECSClient(region, credentials).listContainerInstances(containerInstancesRequest);  
		 return instancesResult;
	 }
	 
	 /**
	  * Describes the given container-instance ARNs, typically from `listContainerInstances`;
	  * errors propagate.
	  */
	 public static DescribeContainerInstancesResult describeContainerInstances(String clusterName,List<String> containerInstanceArns,String region,AWSCredentials credentials) {
		 DescribeContainerInstancesResult describeContainerInstances = null;
		 
		 DescribeContainerInstancesRequest describeContainerInstancesRequest = new DescribeContainerInstancesRequest().withCluster(clusterName).withContainerInstances(containerInstanceArns);
		 describeContainerInstances = getECSClient(region, credentials).describeContainerInstances(describeContainerInstancesRequest);  
		 return describeContainerInstances;
	 }
	 
	 /**
	  * Reflects only the `listAllClusters` calls made on this same object.
	  */
	 public boolean isAccessRestricted() {
			return isAccessRestricted;
		}
	 
		
}
