/*
 * Reads Elastic Load Balancing v2 data: the target groups of one load balancer, the health of
 * targets in one target group, all load balancers across several regions, and a single load
 * balancer by ARN. Each method builds its own client for the requested region and shuts it down
 * before returning, so no client is shared between calls. The paged listings reuse one request,
 * feed it the marker from each response, and stop when the marker is null or empty. Most failures
 * are printed or logged instead of thrown. Only getListOfLoadBalancers sets the flag that
 * isAccessRestricted reports, so read that flag from the same instance after that call.
 */
package com.calvodex.appmanager.amazon.comm;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.elasticloadbalancingv2.AmazonElasticLoadBalancing;
import com.amazonaws.services.elasticloadbalancingv2.model.DescribeLoadBalancersRequest;
import com.amazonaws.services.elasticloadbalancingv2.model.DescribeLoadBalancersResult;
import com.amazonaws.services.elasticloadbalancingv2.model.DescribeTargetGroupsRequest;
import com.amazonaws.services.elasticloadbalancingv2.model.DescribeTargetGroupsResult;
import com.amazonaws.services.elasticloadbalancingv2.model.DescribeTargetHealthRequest;
import com.amazonaws.services.elasticloadbalancingv2.model.DescribeTargetHealthResult;
import com.amazonaws.services.elasticloadbalancingv2.model.LoadBalancer;
import com.amazonaws.services.elasticloadbalancingv2.model.LoadBalancerNotFoundException;
import com.amazonaws.services.elasticloadbalancingv2.model.TargetGroup;
import com.amazonaws.services.elasticloadbalancingv2.model.TargetHealthDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ELBRequests {

	/**
	 * Set to true only when getListOfLoadBalancers gets an AccessDenied service error; nothing
	 * resets it, so a reused instance keeps reporting true.
	 */
	private boolean isAccessRestricted = false;

	/**
	 * Follows pagination until no marker is returned. Any exception is printed and the groups
	 * gathered up to that point are returned, so an empty list can mean either no target groups or
	 * a failure on the first page.
	 */
	public static List<TargetGroup> describeTargetGroupsInfo(
			AWSCredentials awsCredential, String loadBalancerARN, String region) {
		List<TargetGroup> targetGroupsList = new ArrayList<TargetGroup>();
		AmazonElasticLoadBalancing elbService = null;
		try {
			elbService = ServicesRequests
					.getAmazonELBBuilder(awsCredential).withRegion(region)
					.build();
			DescribeTargetGroupsRequest req = new DescribeTargetGroupsRequest();
			req.withLoadBalancerArn(loadBalancerARN);
			// An empty string stands for "first page": the request's marker is left unset until
			// the service hands one back.
			String nextMarker = "";
			do {
				DescribeTargetGroupsResult res = new DescribeTargetGroupsResult();
				// The same request object is reused across passes, so setting its marker here is
				// what moves the loop to the next page.
				if ((nextMarker != null) && !nextMarker.isEmpty()) {
					req.setMarker(nextMarker);
				}
				res = elbService.describeTargetGroups(req);
				nextMarker = res.getNextMarker();
				targetGroupsList.addAll(res.getTargetGroups());
			} while ((nextMarker != null) && !nextMarker.isEmpty());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The null check covers a failure while building the client, before any client exists
			// to shut down.
			if (elbService != null) {
				elbService.shutdown();
			}
		}
		return targetGroupsList;
	}

	/**
	 * Makes a single call with no pagination. Returns null if the client cannot be built, the call
	 * throws, or the result is null, so callers must handle null here, unlike
	 * describeTargetGroupsInfo, which returns an empty list.
	 */
	public static List<TargetHealthDescription> describeTargetHealthInfo(
			AWSCredentials awsCredential, String targetGroupARN, String region) {
		List<TargetHealthDescription> targetHealths = null;
		AmazonElasticLoadBalancing elbClient = null;
		try {
			elbClient = ServicesRequests
					.getAmazonELBBuilder(awsCredential).withRegion(region)
					.build();
			DescribeTargetHealthRequest req = new DescribeTargetHealthRequest();
			req.setTargetGroupArn(targetGroupARN);
			DescribeTargetHealthResult res = elbClient
					.describeTargetHealth(req);
			if (res != null) {
				targetHealths = new ArrayList<TargetHealthDescription>();
				// Replaces the list created on the line above, so the caller gets the list held by
				// the result.
				targetHealths = res.getTargetHealthDescriptions();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (elbClient != null) {
				elbClient.shutdown();
			}
		}
		return targetHealths;
	}

	/**
	 * Builds a map from region name to its load balancers, leaving out regions that have none. An
	 * AccessDenied service error sets the access flag and returns at once with the regions
	 * finished so far. Any other service error is counted. For example, if the first four regions
	 * each fail that way, the count reaches 4 and the fifth region returns before any call is
	 * made. Non-service exceptions are logged but not counted.
	 */
	public Map<String, List<LoadBalancer>> getListOfLoadBalancers(
			AWSCredentials awsCredential, String[] awsRegions, int awsResID) {
		Map<String, List<LoadBalancer>> listOfLoadBalancers = new HashMap<String, List<LoadBalancer>>();

		int amazonExceptionsCount = 0;
		for (String region : awsRegions) {
			try {
				if (amazonExceptionsCount > 3) {
					com.adventnet.appmanager.logging.AMLog
							.debug("AmazonMonitor::ELB::getListOfLoadBalancers()::Amazon client/service exceptions occurred more than 3 times so stopped trying in other regions::Regions="
									+ String.join(",", awsRegions));
					return listOfLoadBalancers;
				}
				AmazonElasticLoadBalancing elbService = ServicesRequests
						.getAmazonELBBuilder(awsCredential).withRegion(region)
						.build();
				// Never null, so only emptiness matters in the check below.
				List<LoadBalancer> temp = new ArrayList<LoadBalancer>();
				try {
					DescribeLoadBalancersRequest request = new DescribeLoadBalancersRequest();
					String nextMarker = null;
					do {
						// On the first pass this sets a null marker, which requests the first
						// page.
						request.setMarker(nextMarker);
						DescribeLoadBalancersResult describeResult = elbService
								.describeLoadBalancers(request);
						if (describeResult.getLoadBalancers() != null) {
							temp.addAll(describeResult.getLoadBalancers());
						}
						nextMarker = describeResult.getNextMarker();
					} while ((nextMarker != null) && !nextMarker.isEmpty());
				} finally {
					// This inner finally shuts the regional client down before any exception
					// reaches the outer catches, so each client built in the loop is released.
					elbService.shutdown();
				}
				if ((temp != null) && !temp.isEmpty()) {
					listOfLoadBalancers.put(region, temp);
				}
			} catch (AmazonServiceException sexp) {
				sexp.printStackTrace();
				com.adventnet.appmanager.logging.AMLog
						.debug("AmazonMonitor::AWS::ResourceID=" + awsResID
								+ "::ELBRequests.getListOfLoadBalancers()::Exception Occurred in region="
								+ region + ";; Error="
								+ sexp.getErrorMessage());

				// An AccessDenied error stops the whole scan. Remaining regions are not tried, and
				// it does not add to the error count.
				String errCode = sexp.getErrorCode();
				if ((errCode != null)
						&& "AccessDenied".equals(errCode)) {
					this.isAccessRestricted = true;
					return listOfLoadBalancers;
				}
				amazonExceptionsCount++;
			} catch (Exception e) {
				e.printStackTrace();
				com.adventnet.appmanager.logging.AMLog
						.debug("AmazonMonitor::AWS::ResourceID="
								+ awsResID
								+ "::ELBRequests.getListOfLoadBalancers()::Exception Occurred in region="
								+ region + ";; Error=" + e.getMessage());
			}
		}
		return listOfLoadBalancers;
	}

	/**
	 * Never returns null. On success it returns the first load balancer listed, or an empty
	 * LoadBalancer if none matched. On failure it returns an empty LoadBalancer whose scheme holds
	 * an error label and whose DNS name holds the error message. The labels are
	 * LoadBalancerNotFound (with no message), AccessDenied, AmazonServiceException,
	 * AmazonClientException and Exception, and callers must tell these apart from real scheme
	 * values. awsResId and elbresourceID are used only in log text.
	 */
	public static LoadBalancer describeLoadBalancer(
			AWSCredentials awsCredential, String awsRegion,
			String loadBalancerARN, String awsResId, long elbresourceID) {
		LoadBalancer loadBalancerInfo = new LoadBalancer();
		AmazonElasticLoadBalancing elbService = null;
		try {
			elbService = ServicesRequests
					.getAmazonELBBuilder(awsCredential).withRegion(awsRegion)
					.build();
			DescribeLoadBalancersRequest request = new DescribeLoadBalancersRequest()
					.withLoadBalancerArns(new String[] { loadBalancerARN });
			DescribeLoadBalancersResult describeResult = elbService
					.describeLoadBalancers(request);

			List<LoadBalancer> listOfLBs = describeResult.getLoadBalancers();
			if ((listOfLBs != null) && !listOfLBs.isEmpty()) {
				loadBalancerInfo = listOfLBs.get(0);
			}
			com.adventnet.appmanager.logging.AMLog.info("AmazonMonitor::ELB::ResourceID="
					+ elbresourceID
					+ "::describeLoadBalancer()::Load Balancer ARN="
					+ loadBalancerARN
					+ "amazonresourceId="
							+ awsResId);
		} catch (LoadBalancerNotFoundException lbNotFoundExp) {
			// The scheme is marked only when the error code matches LoadBalancerNotFound, ignoring
			// case. Otherwise the caller gets a blank LoadBalancer with no error label.
			if ("LoadBalancerNotFound"
					.equalsIgnoreCase(lbNotFoundExp.getErrorCode())) {
				loadBalancerInfo.setScheme(lbNotFoundExp.getErrorCode());
			}
			com.adventnet.appmanager.logging.AMLog
					.debug("AmazonMonitor::ELB::ResourceID="
							+ elbresourceID
							+ "::describeLoadBalancer()::LoadBalancerNotFoundException; Error="
							+ lbNotFoundExp.getErrorCode()
							+ "::Load Balancer ARN=" + loadBalancerARN+ "amazonresourceId="
									+ awsResId);
			lbNotFoundExp.printStackTrace();
		} catch (AmazonServiceException sexp) {
			sexp.printStackTrace();
			com.adventnet.appmanager.logging.AMLog
					.debug("AmazonMonitor::ELB::ResourceID="
							+ elbresourceID
							+ "::describeLoadBalancer()::AmazonServiceException Occurred; Error="
							+ sexp.getMessage() + "::Load Balancer ARN="
							+ loadBalancerARN+ "amazonresourceId="
									+ awsResId);

			String errCode = sexp.getErrorCode();
			if ((errCode != null)
					&& "AccessDenied".equals(errCode)) {
				loadBalancerInfo.setScheme("AccessDenied");
			} else {
				loadBalancerInfo.setScheme("AmazonServiceException");
			}
			loadBalancerInfo.setDNSName(sexp.getErrorMessage());
		} catch (AmazonClientException sexp) {
			sexp.printStackTrace();
			com.adventnet.appmanager.logging.AMLog
					.debug("AmazonMonitor::ELB::ResourceID="
							+ elbresourceID
							+ "::describeLoadBalancer()::AmazonClientException Occurred; Error="
							+ sexp.getMessage() + "::Load Balancer ARN="
							+ loadBalancerARN+ "amazonresourceId="
									+ awsResId);
			loadBalancerInfo.setScheme("AmazonClientException");
			loadBalancerInfo.setDNSName(sexp.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			com.adventnet.appmanager.logging.AMLog
					.debug("AmazonMonitor::ELB::ResourceID="
							+ elbresourceID
							+ "::describeLoadBalancer()::Exception Occurred; Error="
							+ e.getMessage() + "::Load Balancer ARN="
							+ loadBalancerARN+ "amazonresourceId="
									+ awsResId);
			loadBalancerInfo.setScheme("Exception");
			loadBalancerInfo.setDNSName(e.getMessage());
		} finally {
			if (elbService != null) {
				elbService.shutdown();
			}
		}
		return loadBalancerInfo;
	}

	/**
	 * Meaningful only after getListOfLoadBalancers has run on this instance.
	 */
	public boolean isAccessRestricted() {
		return this.isAccessRestricted;
	}
}
