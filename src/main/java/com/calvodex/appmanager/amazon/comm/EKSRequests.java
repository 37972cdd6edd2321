package com.calvodex.appmanager.amazon.comm;

import com.adventnet.appmanager.logging.AMLog;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.eks.AmazonEKS;
import com.amazonaws.services.eks.model.Cluster;
import com.amazonaws.services.eks.model.DescribeClusterRequest;
import com.amazonaws.services.eks.model.DescribeClusterResult;
import com.amazonaws.services.eks.model.DescribeFargateProfileRequest;
import com.amazonaws.services.eks.model.DescribeFargateProfileResult;
import com.amazonaws.services.eks.model.DescribeNodegroupRequest;
import com.amazonaws.services.eks.model.DescribeNodegroupResult;
import com.amazonaws.services.eks.model.ListClustersRequest;
import com.amazonaws.services.eks.model.ListClustersResult;
import com.amazonaws.services.eks.model.ListFargateProfilesRequest;
import com.amazonaws.services.eks.model.ListFargateProfilesResult;
import com.amazonaws.services.eks.model.ListNodegroupsRequest;
import com.amazonaws.services.eks.model.ListNodegroupsResult;
import com.amazonaws.services.eks.model.ResourceNotFoundException;
import com.calvodex.appmanager.amazon.datacollection.CloudWatchInstance;
import com.calvodex.appmanager.amazon.util.AWSUtil;
import com.calvodex.appmanager.amazon.util.CloudWatchRequestsConstants;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * This class is used to fetch all Amazon EKS API information's
 */
public class EKSRequests {
	
	/**
	 * The constant to convert byte to KB value.
	 */
	private static final long TO_KB_VALUE = 1024;
	
	/**
	 * The constant to convert byte to MB value.
	 */
	private static final long TO_MB_VALUE = 1024 * 1024;
	
	/**
	 * The constant to convert byte to GB value.
	 */
	private static final long TO_GB_VALUE = 1024 * 1024 * 1024;
	
	/**
	 * It helps to identify the restricted access customer.
	 */
	private boolean isAccessRestricted = false;
	
	/**
	 * Provides AmazonEKS client for the given AWS credentials and aws region.
	 * @param credentials A credentials for authenticating with aws
	 * @param region A region through which EKS client to be retrieved
	 * @return AmazonEKS client for the specific AWS EKS account
	 */
	public static AmazonEKS getEKSServiceClient(AWSCredentials credentials, String region) {
		// A new client is built on every call. The caller owns it and is responsible for calling
		// shutdown.
		return ServicesRequests.getAmazonEKSClientBuilder(credentials).withRegion(region).build();
	}
	
	/**
	 * Returns the List of All clusters for every region present in this account
	 * @param regions List Of Regions present in this account
	 * @param credentials A credentials for authenticating with aws
	 * @param resourceID The ID of the monitor where this request is being processed
	 * @return Map of Regions and Lit of Cluster Names
	 */
	public Map<String, List<String>> listAllClusters(String[] regions, AWSCredentials credentials, int resourceID) {
		Map<String, List<String>> clustersMap = new HashMap<>();
		int amazonExceptionsCount = 0;
		if (regions != null && credentials != null) {
			AmazonEKS eks;
			for (String region : regions) {
				// The loop stops once more than five AWS exceptions have been counted, so the
				// sixth failing region ends the scan. Failures caught by the generic Exception
				// branch are never counted.
				if (amazonExceptionsCount > 5) {
					AMLog.debug("AmazonMonitor::EKS::[" + resourceID + "]::listAllClusters()::Amazon client/service exceptions occurred more than 5 times so stopped trying in other regions::Last tried Region=" + region);
					break;
				}
				eks = null;
				try {
					eks = getEKSServiceClient(credentials, region);
					ListClustersResult result = eks.listClusters(new ListClustersRequest());
					// Regions with no clusters get no key, and null regions or credentials yield
					// an empty map rather than null.
					if (result != null && result.getClusters() != null && ! result.getClusters().isEmpty()) {
						clustersMap.put(region, result.getClusters());
					}
				} catch (AmazonServiceException serviceExp) {
					serviceExp.printStackTrace();
					AMLog.debug("AmazonMonitor::EKS::[" + resourceID + "]::listAllClusters()::AmazonServiceException while fetching clusters ::Region=" + region + "::ErrMsg=" + serviceExp.getMessage());
					String errCode = serviceExp.getErrorCode();
					if (errCode != null && "AccessDeniedException".equals(errCode)) {
						// The flag is only ever set, never cleared, so once any region is denied
						// it stays true for the life of this instance.
						isAccessRestricted = true;
					}
					amazonExceptionsCount++;
				} catch (AmazonClientException e) {
					amazonExceptionsCount++;
					e.printStackTrace();
					AMLog.debug("AmazonMonitor::EKS::[" + resourceID + "]::listAllClusters()::AmazonClientException while looping region-wise clusters::Region=" + region + "::ErrMsg=" + e.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
					AMLog.debug("AmazonMonitor::EKS::[" + resourceID + "]::listAllClusters()::Exception while looping region-wise clusters::Region=" + region + "::ErrMsg=" + e.getMessage());
				} finally {
					if (eks != null) {
						eks.shutdown();
					}
				}
			}
		}
		return clustersMap;
	}
	
	/**
	 * Returns the Cluster Details by calling Amazon EKS describeCluster API for the given parameters
	 * @param amazonEKS Comprehensive API used for Amazon EKS
	 * @param clusterName Name of the cluster needs to be described
	 * @param region The region where this run is being performed
	 * @param credentials A credentials for authenticating with aws
	 * @param monitorResourceID The ID of the monitor where this request is being processed
	 * @return Amazon cluster result object
	 */
	public static DescribeClusterResult describeCluster(AmazonEKS amazonEKS, String clusterName, String region, AWSCredentials credentials, long monitorResourceID) {
		// This method never returns null. On any failure the result holds a marker Cluster whose
		// only field is a name equal to the error label, and callers tell errors apart by
		// comparing that name.
		DescribeClusterResult clustersResult = new DescribeClusterResult();
		try {
			DescribeClusterRequest describeClusterRequest = new DescribeClusterRequest().withName(clusterName);
			clustersResult = amazonEKS.describeCluster(describeClusterRequest);
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
			clustersResult.setCluster(setErrorMessage("ResourceNotFoundException"));
			AMLog.debug("AmazonMonitor::EKS::[" + monitorResourceID + "]::describeCluster()::AmazonServiceException occurred::" + e.getMessage() + "::Cluster Name=" + clusterName + "::awsRegion=" + region);
		} catch (AmazonServiceException serviceExp) {
			serviceExp.printStackTrace();
			clustersResult.setCluster(setErrorMessage("AccessDeniedException".equals(serviceExp.getErrorCode()) ? "AccessDeniedException" : "AmazonServiceException"));
			AMLog.debug("AmazonMonitor::EKS::[" + monitorResourceID + "]::describeCluster()::AmazonServiceException occurred::" + serviceExp.getMessage() + "::Cluster Name=" + clusterName + "::awsRegion=" + region);
		} catch (AmazonClientException e) {
			e.printStackTrace();
			clustersResult.setCluster(setErrorMessage("AmazonClientException"));
			AMLog.debug("AmazonMonitor::EKS::[" + monitorResourceID + "]::describeCluster()::AmazonClientException occurred::" + e.getMessage() + "::Cluster Name=" + clusterName + "::awsRegion=" + region);
		} catch (Exception e) {
			e.printStackTrace();
			clustersResult.setCluster(setErrorMessage("Exception"));
			AMLog.debug("AmazonMonitor::EKS::[" + monitorResourceID + "]::describeCluster()::Exception occurred::" + e.getMessage() + "::Cluster Name=" + clusterName + "::awsRegion=" + region);
		}
		return clustersResult;
	}
	
	/**
	 * Sets the error message for the particular result
	 * @param errorcode An error value that needs to be set in the result object
	 * @return Amazon cluster object carrying the error value as its name
	 */
	public static Cluster setErrorMessage(String errorcode) {
		// The error label is stored in the cluster name field. Callers compare names against these
		// labels to recognize a failed lookup.
		Cluster error = new Cluster();
		error.setName(errorcode);
		return error;
	}
	
	/**
	 * Returns the Cluster's Fargate Profile Information by calling API listFargateProfiles for the given parameters
	 * @param amazonEKS Comprehensive API used for Amazon EKS
	 * @param clusterName Name of the cluster which fargate profiles to be listed
	 * @return Fargate profile object for the particular cluster
	 */
	public static ListFargateProfilesResult listFargateProfiles(AmazonEKS amazonEKS, String clusterName) {
		// The list and describe helpers below catch nothing, so SDK exceptions, including
		// not-found, reach the caller.
		ListFargateProfilesRequest listFargateProfilesRequest = new ListFargateProfilesRequest().withClusterName(clusterName);
		return amazonEKS.listFargateProfiles(listFargateProfilesRequest);
	}
	
	/**
	 * Returns the Description of a Cluster's Fargate Profile by calling API describeFargateProfile for the given parameters
	 * @param amazonEKS Comprehensive API used for Amazon EKS
	 * @param clusterName Name of the cluster
	 * @param fargateProfileName Fargate profile name of the cluster
	 * @return Fargate profile description object
	 */
	public static DescribeFargateProfileResult describeFargateProfile(AmazonEKS amazonEKS, String clusterName, String fargateProfileName) {
		DescribeFargateProfileRequest describeFargateProfileRequest = new DescribeFargateProfileRequest().withClusterName(clusterName).withFargateProfileName(fargateProfileName);
		return amazonEKS.describeFargateProfile(describeFargateProfileRequest);
	}
	
	/**
	 * Returns the Cluster's Node Groups Information by calling API listNodegroups for the given parameters
	 * @param amazonEKS Comprehensive API used for Amazon EKS
	 * @param clusterName Name of the cluster which node groups to be listed
	 * @return Node groups object for the particular cluster
	 */
	public static ListNodegroupsResult listNodegroups(AmazonEKS amazonEKS, String clusterName) {
		ListNodegroupsRequest listNodegroupsRequest = new ListNodegroupsRequest().withClusterName(clusterName);
		return amazonEKS.listNodegroups(listNodegroupsRequest);
	}
	
	/**
	 * Returns the Description of a cluster's node group by calling API describeNodegroup for the given parameters
	 * @param amazonEKS Comprehensive API used for Amazon EKS
	 * @param clusterName Name of the cluster
	 * @param nodeGroupName Node group name of the cluster
	 * @return Node group description object
	 */
	public static DescribeNodegroupResult describeNodegroup(AmazonEKS amazonEKS, String clusterName, String nodeGroupName) {
		DescribeNodegroupRequest describeNodegroupRequest = new DescribeNodegroupRequest().withClusterName(clusterName).withNodegroupName(nodeGroupName);
		return amazonEKS.describeNodegroup(describeNodegroupRequest);
	}
	
	/**
	 * Returns is cluster FAILED or DELETING state, or not found
	 * @param resourceName Cluster resource name to check in aws
	 * @param credentials A credentials for authenticating with aws
	 * @param resourceId Resource's ID
	 * @param resourceID The ID of the monitor where this request is being processed
	 * @return true, if cluster FAILED or DELETING state or not found. Otherwise false.
	 */
	public static boolean isDeletedOrFailedCluster(String resourceName, AWSCredentials credentials, String resourceId, int resourceID) {
		boolean inactive = false;
		AmazonEKS amazonEKS = null;
		try {
			// The resource name is expected as region, then "###", then cluster name. For example
			// "us-east-1###prod" gives region "us-east-1" and cluster "prod", and the +3 skips the
			// three separator characters. Without a separator, substring throws, the catch below
			// logs it, and the method reports false.
			String region = resourceName.substring(0, resourceName.indexOf("###"));
			String clusterName = resourceName.substring(resourceName.indexOf("###") + 3);
			amazonEKS = getEKSServiceClient(credentials, region);
			DescribeClusterResult clustersResult = describeCluster(amazonEKS, clusterName, region, credentials, resourceID);
			// Status is matched case-insensitively. Of the error markers only not-found counts as
			// inactive, so an access-denied, client or other error leaves the cluster reported as
			// active.
			if (clustersResult != null && clustersResult.getCluster() != null && (
					"DELETING".equalsIgnoreCase(clustersResult.getCluster().getStatus()) || 
					"FAILED".equalsIgnoreCase(clustersResult.getCluster().getStatus()) ||
					"ResourceNotFoundException".equals(clustersResult.getCluster().getName()))) {
				inactive = true;
			}
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::AWS::["+resourceId+"]::isDeletedOrFailedCluster()::Cluster Resource Name: "+resourceName+":: Error Message :"+e.getMessage());
		} finally {
			// The client is built inside this method, so it is shut down here whether or not the
			// describe call succeeded.
			if (amazonEKS != null) {
				amazonEKS.shutdown();
			}
		}
		return inactive;
	}
	
	/**
	 * Returns failed node count for the cluster which is coming from CloudWatch
	 * @param clusterName Name of the cluster
	 * @param region The region where this run is being performed
	 * @param credentials A credentials for authenticating with aws
	 * @param pollInterval The poll interval value
	 * @param resourceId Resource's ID of the monitor where this request is being processed
	 * @return failed node count for the particular cluster
	 */
	public static String getCwClusterFailedNodeCount(String clusterName, String region, AWSCredentials credentials, int pollInterval, long resourceId) {
		try {
			HashMap<String, String> serviceDimensions = new HashMap<String, String>();
			serviceDimensions.put("ClusterName", clusterName);
			// The MappingName in the spec ("FailedNodeCount") is the same name passed as the
			// metric list, which is how the fetched value is matched to its output.
			CloudWatchInstance cwInstance = AWSUtil.fetchCloudwatchMetrics(credentials, region, pollInterval, "EKS", serviceDimensions, true, "[{\"Namespace\": \"ContainerInsights\",\"Name\": \"cluster_failed_node_count\",\"Dimensions\": [\"ClusterName\"],\"Stats\": \"Average\",\"isRecentDataPointNeeded\": \"Yes\",\"Period\": \"60\",\"Group\": \"scalar\",\"MappingName\": \"FailedNodeCount\"}]", Collections.singletonList("FailedNodeCount"));
			// Failures return an empty string rather than null, so callers see "" when no value
			// was fetched.
			return cwInstance.getScalarOutput();
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getCwClusterFailedNodeCount()::Error in getting failed node count for cluster from cloudwatch for cluster: " + clusterName);
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Returns running pods count for particular namespace of a cluster
	 * @param clusterName Name of the cluster
	 * @param region The region where this run is being performed
	 * @param credentials A credentials for authenticating with aws
	 * @param pollInterval The poll interval value
	 * @param namespaceNames Namespaces name of the particular cluster
	 * @param resourceId Resource's ID of the monitor where this request is being processed
	 * @return running pods count for the particular namespaces
	 */
	public static HashMap<String, HashMap<String, Double>> getCwNamespaceRunningPodsCount(String clusterName, String region, AWSCredentials credentials, int pollInterval, String namespaceNames, long resourceId) {
		try {
			// An empty string returns null before any CloudWatch call. A null argument throws
			// inside the try and also ends in a null return.
			if(namespaceNames.isEmpty()) {
				AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getCwNamespaceRunningPodsCount():: 'namespaceNames' variable is empty while fetching running pods count. Cluster: " + clusterName);
				return null;
			}
			HashMap<String, String> serviceDimensions = new HashMap<String, String>();
			serviceDimensions.put("ClusterName", clusterName);
			serviceDimensions.put("Namespace", namespaceNames);
			CloudWatchInstance cwInstance = AWSUtil.fetchCloudwatchMetrics(credentials, region, pollInterval, "EKS", serviceDimensions, false, "[{\"Namespace\": \"ContainerInsights\",\"Name\": \"namespace_number_of_running_pods\",\"Dimensions\": [\"ClusterName\",\"Namespace\"],\"Stats\": \"Average\",\"isRecentDataPointNeeded\": \"Yes\",\"Period\": \"60\",\"Group\": \"Tabular\",\"TableID\": \"Namespaces\",\"PrimaryColumn\": \"Namespace\",\"MappingName\": \"NamespaceRunningPodsCount\"}]", Collections.singletonList("NamespaceRunningPodsCount"));
			// The key looked up must equal the TableID in the metric spec above ("Namespaces"),
			// otherwise null is returned even when data exists.
			if(cwInstance.getTabularMetricsData() != null && cwInstance.getTabularMetricsData().containsKey("Namespaces")) {
				return cwInstance.getTabularMetricsData().get("Namespaces");
			}
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getCwNamespaceRunningPodsCount():: Error in getting namespace running pods count from cloudwatch for cluster: " + clusterName + "::Namespace names=" + namespaceNames);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns CloudWatch data provided values of nodes which present inside cluster
	 * @param clusterName Name of the cluster
	 * @param region The region where this run is being performed
	 * @param credentials A credentials for authenticating with aws
	 * @param pollInterval The poll interval value
	 * @param nodeNames Nodes, which present inside cluster
	 * @param resourceId Resource's ID of the monitor where this request is being processed
	 * @return CloudWatch data object which contains values of nodes
	 */
	public static HashMap<String, HashMap<String, Double>> getCwMetricsForNode(String clusterName, String region, AWSCredentials credentials, int pollInterval, String nodeNames, long resourceId) {
		try {
			if(nodeNames.isEmpty()) {
				AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getCwMetricsForNode():: 'nodeNames' variable is empty while fetching cloudwatch data. Cluster: " + clusterName);
				return null;
			}
			HashMap<String, String> serviceDimensions = new HashMap<String, String>();
			serviceDimensions.put("ClusterName", clusterName);
			serviceDimensions.put("NodeName", nodeNames);
			CloudWatchInstance cwInstance = AWSUtil.fetchCloudwatchMetrics(credentials, region, pollInterval, "EKS", serviceDimensions, false, "[{\"Namespace\": \"ContainerInsights\",\"Name\": \"node_filesystem_utilization\",\"Dimensions\": [\"ClusterName\",\"NodeName\"],\"Stats\": \"Average\",\"Period\": \"60\",\"Group\": \"Tabular\",\"TableID\": \"NodeDetails\",\"PrimaryColumn\": \"NodeName\",\"MappingName\": \"NodeFileSystemUsage\"},{\"Namespace\": \"ContainerInsights\",\"Name\": \"node_network_total_bytes\",\"Dimensions\": [\"ClusterName\",\"NodeName\"],\"Stats\": \"Average\",\"Period\": \"60\",\"Group\": \"Tabular\",\"TableID\": \"NodeDetails\",\"PrimaryColumn\": \"NodeName\",\"MappingName\": \"NodeNetworkTotalUsage\"},{\"Namespace\": \"ContainerInsights\",\"Name\": \"node_number_of_running_containers\",\"Dimensions\": [\"ClusterName\",\"NodeName\"],\"Stats\": \"Average\",\"isRecentDataPointNeeded\": \"Yes\",\"Period\": \"60\",\"Group\": \"Tabular\",\"TableID\": \"NodeDetails\",\"PrimaryColumn\": \"NodeName\",\"MappingName\": \"NodeRunningContainersCount\"}]", Arrays.asList(CloudWatchRequestsConstants.EKSNODECLOUDWATCHMETRICSLIST));
			// All three metrics share TableID "NodeDetails", so they land in one table keyed by
			// the PrimaryColumn NodeName. The lookup key must match that TableID.
			if(cwInstance.getTabularMetricsData() != null && cwInstance.getTabularMetricsData().containsKey("NodeDetails")) {
				return cwInstance.getTabularMetricsData().get("NodeDetails");
			}
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getCwMetricsForNode()::Error in getting node metrics from cloudwatch. Cluster=" + clusterName + "::Nodenames=" + nodeNames);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns running Pods CloudWatch data provided values of pods present inside cluster
	 * @param clusterName Name of the cluster
	 * @param region The region where this run is being performed
	 * @param credentials A credentials for authenticating with aws
	 * @param pollInterval The poll interval value
	 * @param podNames Pods of running pod, which present inside cluster
	 * @param resourceId Resource's ID of the monitor where this request is being processed
	 * @return CloudWatch data object which contains values of particular pods
	 */
	public static HashMap<String, HashMap<String, Double>> getCwMetricsForPods(String clusterName, String region, AWSCredentials credentials, int pollInterval, String podNames, long resourceId)
	{
		try {
			if(podNames.isEmpty()) {
				AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getCwMetricsForPods():: 'podNames' variable is empty while fetching cloudwatch data. Cluster: " + clusterName);
				return null;
			}
			HashMap<String, String> serviceDimensions = new HashMap<String, String>();
			serviceDimensions.put("ClusterName", clusterName);
			serviceDimensions.put("PodName", podNames);
			CloudWatchInstance cwInstance = AWSUtil.fetchCloudwatchMetrics(credentials, region, pollInterval, "EKS", serviceDimensions, false, "[{\"Namespace\": \"ContainerInsights\",\"Name\": \"pod_network_tx_bytes\",\"Dimensions\": [\"ClusterName\",\"PodName\"],\"Stats\": \"Average\",\"Period\": \"60\",\"Group\": \"Tabular\",\"TableID\": \"PodDetails\",\"PrimaryColumn\": \"PodName\",\"MappingName\": \"PodsNetworkTxBytes\"},{\"Namespace\": \"ContainerInsights\",\"Name\": \"pod_network_rx_bytes\",\"Dimensions\": [\"ClusterName\",\"PodName\"],\"Stats\": \"Average\",\"Period\": \"60\",\"Group\": \"Tabular\",\"TableID\": \"PodDetails\",\"PrimaryColumn\": \"PodName\",\"MappingName\": \"PodsNetworkRxBytes\"}]", Arrays.asList(CloudWatchRequestsConstants.EKSPODCLOUDWATCHMETRICSLIST));
			// Both pod metrics share TableID "PodDetails", and that is the key read back here.
			if(cwInstance.getTabularMetricsData() != null && cwInstance.getTabularMetricsData().containsKey("PodDetails")) {
				return cwInstance.getTabularMetricsData().get("PodDetails");
			}
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getCwMetricsForPods()::Error in getting pods metrics from cloudwatch. Cluster=" + clusterName + "::podNames=" + podNames);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns running pods count CloudWatch data provided values of services which present inside cluster
	 * @param clusterName Name of the cluster
	 * @param region The region where this run is being performed
	 * @param credentials A credentials for authenticating with aws
	 * @param pollInterval The poll interval value
	 * @param serviceNames Service of running service which present inside cluster
	 * @param resourceId Resource's ID of the monitor where this request is being processed
	 * @return CloudWatch data object which contains values of services for particular cluster
	 */
	public static HashMap<String, HashMap<String, Double>> getServiceRunningPodsCount(String clusterName, String region, AWSCredentials credentials, int pollInterval, String serviceNames, long resourceId)
	{
		try {
			if(serviceNames.isEmpty()) {
				AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getCwMetricsForPods():: 'serviceNames' variable is empty while fetching cloudwatch data. Cluster: " + clusterName);
				return null;
			}
			HashMap<String, String> serviceDimensions = new HashMap<String, String>();
			serviceDimensions.put("ClusterName", clusterName);
			serviceDimensions.put("Service", serviceNames);
			CloudWatchInstance cwInstance = AWSUtil.fetchCloudwatchMetrics(credentials, region, pollInterval, "EKS", serviceDimensions, false, "[{\"Namespace\": \"ContainerInsights\",\"Name\": \"service_number_of_running_pods\",\"Dimensions\": [\"ClusterName\",\"Service\"],\"Stats\": \"Average\",\"isRecentDataPointNeeded\": \"Yes\",\"Period\": \"60\",\"Group\": \"Tabular\",\"TableID\": \"ServiceDetails\",\"PrimaryColumn\": \"Service\",\"MappingName\": \"ServiceRunningPodsCount\"}]", Collections.singletonList("ServiceRunningPodsCount"));
			if(cwInstance.getTabularMetricsData() != null && cwInstance.getTabularMetricsData().containsKey("ServiceDetails")) {
				// The lookup key must equal the spec's TableID "ServiceDetails".
				return cwInstance.getTabularMetricsData().get("ServiceDetails");
			}
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::[" + resourceId + "]::getServiceRunningPodsCount()::Error in getting running pods count for service from cloudwatch. Cluster=" + clusterName + "::Servicenames=" + serviceNames);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns formatted date and time value
	 * @param date Date with time value to be formatted
	 * @return Formatted date and time value for particular context
	 */
	public static String dateFormat(String date)
	{
		try {
			// The input must be UTC with a literal trailing Z. The output formatter sets no time
			// zone, so the printed time is in the JVM default zone and the month is not
			// zero-padded. Unparsable input returns null.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date myDate = df.parse(date);
			// Formatters are created per call because SimpleDateFormat instances must not be
			// shared across threads.
			DateFormat formatter = new SimpleDateFormat("dd-M-yyyy HH:mm:ss");
			return formatter.format(myDate);
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::dateFormat()::Exception in DateFormat details :: " +e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns the memory details based on its unit type and size value
	 *
	 * @param type   unit type of memory
	 * @param size   size value of memory
	 * @return memory details value for particular context
	 */
	public static double memoryConvertion(int type, long size)
	{
		// The result is rounded to at most two fraction digits. Grouping is off so that the
		// formatted text parses back as a double.
		NumberFormat nf = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
		nf.setMaximumFractionDigits(2);
		nf.setGroupingUsed(false);
		Double byteValue = 0.0;
		try {
			// Type 1 divides by 1024 and type 2 by 1024², and any other type falls through to GB.
			// For example, type 1 with 1536 bytes gives 1.5, and type 2 with 1572864 gives 1.5. On
			// any failure the result stays 0.0.
			if (type == 1) {
				byteValue = Double.parseDouble(nf.format((double) size / TO_KB_VALUE));
			} else if (type == 2) {
				byteValue = Double.parseDouble(nf.format((double) size / TO_MB_VALUE));
			} else {
				byteValue = Double.parseDouble(nf.format((double) size / TO_GB_VALUE));
			}
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::memoryConvertion()::Exception in Memory Converting To Byte :: " + e.getMessage());
			e.printStackTrace();
		}
		return byteValue;
	}
	
	/**
	 * Returns the CPU details based on its processor value
	 * @param cpuProcessor particular cpu processor value
	 * @return CPU details value for particular context
	 */
	public static long cpuProcessorDetails(String cpuProcessor)
	{
		long toReturn = -1;
		// toLowerCase runs outside the try, so a null argument throws NullPointerException to the
		// caller instead of returning -1.
		String cpuProcessorValue = cpuProcessor.toLowerCase();
		try {
			int index = 0;
			// "250m" returns 250 (the digits before the first "m"), while "2" returns 2. The unit
			// of the result therefore depends on whether the suffix was present. Any unparsable
			// text returns -1.
			if (cpuProcessorValue.contains("m")) {
				index = cpuProcessorValue.indexOf("m");
				toReturn = Long.parseLong(cpuProcessorValue.substring(0, index));
			} else {
				toReturn = Long.parseLong(cpuProcessor);
			}
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::cpuProcessorDetails()::Exception in CPU ProcessorValue details :: " + e.getMessage());
			e.printStackTrace();
		}
		return toReturn;
	}
	
	/**
	 * Returns the value of conversion in byte details based on its memory value
	 * @param memory particular memory value
	 * @return conversion in byte details value for particular context
	 */
	public static long convertingToByte(String memory)
	{
		long toReturn = -1;
		// As with the CPU parser, a null argument throws before the try is reached.
		String memoryValue = memory.toLowerCase();
		try {
			int index = 0;
			// The binary suffixes are checked in Ki, Mi, Gi order and cut at the first "k", "m" or
			// "g". For example "4Ki" gives 4096, "512Mi" gives 536870912 and "1Gi" gives
			// 1073741824. A plain number is taken as bytes. Text such as "500m" or "1G", without
			// the "i", fails to parse and returns -1.
			if (memoryValue.contains("ki")) {
				index = memoryValue.indexOf("k");
				toReturn = Long.parseLong(memoryValue.substring(0, index));
				toReturn = toReturn * TO_KB_VALUE;
			} else if (memoryValue.contains("mi")) {
				index = memoryValue.indexOf("m");
				toReturn = Long.parseLong(memoryValue.substring(0, index));
				toReturn = toReturn * TO_MB_VALUE;
			} else if (memoryValue.contains("gi")) {
				index = memoryValue.indexOf("g");
				toReturn = Long.parseLong(memoryValue.substring(0, index));
				toReturn = toReturn * TO_GB_VALUE;
			} else {
				toReturn = Long.parseLong(memory);
			}
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::EKS::convertingToByte()::Exception in Converting To Byte :: " + e.getMessage());
			e.printStackTrace();
		}
		return toReturn;
	}
	
	public boolean isAccessRestricted()
	{
		// This is true only if some earlier listAllClusters call on this instance received an
		// AccessDeniedException error code.
		return this.isAccessRestricted;
	}

}
