/*
 * Fetches AWS Elastic Beanstalk environment descriptions, either every environment across a set of
 * regions or a single named environment in one region, and decides from a resource name whether
 * that environment is terminating or gone. Each request builds a fresh region-bound client through
 * geAwsElasticBeanstalkService and shuts it down in a finally block. Failures are logged and
 * either counted so the regional scan can stop early, or turned into a placeholder
 * EnvironmentDescription that carries the exception kind in Health and its message in
 * HealthStatus. getAllEnvironments sets the isAccessRestricted flag on the instance, and callers
 * read it afterwards through isAccessRestricted().
 */
package com.calvodex.appmanager.amazon.comm;

import com.adventnet.appmanager.logging.AMLog;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.elasticbeanstalk.AWSElasticBeanstalk;
import com.amazonaws.services.elasticbeanstalk.model.AWSElasticBeanstalkException;
import com.amazonaws.services.elasticbeanstalk.model.DescribeEnvironmentsRequest;
import com.amazonaws.services.elasticbeanstalk.model.DescribeEnvironmentsResult;
import com.amazonaws.services.elasticbeanstalk.model.EnvironmentDescription;
import com.calvodex.appmanager.amazon.util.AWSUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeanstalkRequests {

	/**
	 * Set to true by getAllEnvironments when an AccessDeniedException error code is seen and never
	 * reset, so a single denied region leaves it true for the life of this instance.
	 */
	private boolean isAccessRestricted = false;

	public Map<String, List<EnvironmentDescription>> getAllEnvironments(AWSCredentials credentials, String[] regions, int resourceID) {
		Map<String, List<EnvironmentDescription>> environmentsMap = new HashMap<String, List<EnvironmentDescription>>();
		// Failures are counted across all regions, and the check runs before each region, so the
		// scan stops after six failures: once the count is 6, the next region returns the partial
		// map.
		int amazonExceptionsCount=0;
		if (regions != null && credentials != null) {
			for (String region : regions) {
				// Returns what was gathered so far rather than an empty map, so earlier successful
				// regions are kept.
				if(amazonExceptionsCount>5){
					AMLog.debug("AmazonMonitor::ELASTICBEANSTALK::ResourceID=" + resourceID+ "::getAllEnvironments()::Amazon client/service exceptions occurred more than 5 times so stopped trying in other regions::Last tried Region=" + region);
					return environmentsMap;
				}
				AWSElasticBeanstalk elasticBeanstalk = null;
				try {
					elasticBeanstalk = geAwsElasticBeanstalkService(credentials, region);
					DescribeEnvironmentsResult environmentsResult = elasticBeanstalk.describeEnvironments();
					if (environmentsResult != null) {
						List<EnvironmentDescription> environmentsList = environmentsResult.getEnvironments();
						// Regions with no environments get no key at all, so an absent key means
						// either "no environments" or "request failed".
						if (environmentsList != null && !environmentsList.isEmpty()) {
							// If the same region appears twice in the array, the earlier list is
							// appended onto the newly returned list before it replaces the map
							// entry, so both results are kept.
							if (environmentsMap.containsKey(region)) {
								List<EnvironmentDescription> tempList = environmentsMap.get(region);
								if (tempList != null && !tempList.isEmpty()) {
									environmentsList.addAll(tempList);
								}
							}
							environmentsMap.put(region, environmentsList);
						}						
					}
				} catch (AWSElasticBeanstalkException ebexp) {
					amazonExceptionsCount++;
					if("AccessDeniedException".equals(ebexp.getErrorCode())) {
						isAccessRestricted=true;
					}
					ebexp.printStackTrace();
					AMLog.debug("AmazonMonitor::ELASTICBEANSTALK::ResourceID=" + resourceID+ "::getAllEnvironments()::AWSElasticBeanstalkException while fetching environments ::Region=" + region + "::ErrMsg=" + ebexp.getMessage());
				} catch (AmazonServiceException serviceExp) {
					amazonExceptionsCount++;
					serviceExp.printStackTrace();
					AMLog.debug("AmazonMonitor::ELASTICBEANSTALK::ResourceID=" + resourceID+ "::getAllEnvironments()::AmazonServiceException while fetching environments ::Region=" + region + "::ErrMsg=" + serviceExp.getMessage());
					String errCode=serviceExp.getErrorCode();				
					if(errCode !=null && "AccessDeniedException".equals(errCode)) {
						isAccessRestricted=true;
					}
				}catch (AmazonClientException cexp) {
					amazonExceptionsCount++;
					cexp.printStackTrace();
					AMLog.debug("AmazonMonitor::ELASTICBEANSTALK::ResourceID=" + resourceID+ "::getAllEnvironments()::AmazonClientException while fetching environments::Region=" + region + "::ErrMsg=" + cexp.getMessage());
				}
				catch (Exception e) {
					amazonExceptionsCount++;
					e.printStackTrace();
					AMLog.debug("AmazonMonitor::ELASTICBEANSTALK::ResourceID=" + resourceID+ "::getAllEnvironments()::Exception while fetching environments::Region=" + region + "::ErrMsg=" + e.getMessage());
				} finally {
					// Shutdown runs on success and failure alike, releasing the per-region client
					// that was built for this single call.
					if (elasticBeanstalk != null) {
						elasticBeanstalk.shutdown();
					}
				}
			}
		}
		return environmentsMap;
	}

	/**
	 * Returns the SDK result for the named environment on success; on any exception it returns a
	 * result holding one placeholder from setErrorMessage instead of throwing, so callers must
	 * check Health for an exception kind.
	 */
	public static DescribeEnvironmentsResult describeEnvironment(AWSCredentials credentials, String region, String environmentName, String resourceId,int resourceID) {

		DescribeEnvironmentsResult environments = null;
		AWSElasticBeanstalk clientBuilder = null;
		try {
			clientBuilder = geAwsElasticBeanstalkService(credentials, region);
			DescribeEnvironmentsRequest request = new DescribeEnvironmentsRequest().withEnvironmentNames(Collections.singletonList(environmentName));
			environments = clientBuilder.describeEnvironments(request);
		} catch (AmazonServiceException serviceExp) {
			// The placeholder has no status, so isTerminatedEnvironment treats an error result as
			// not terminated.
			environments = new DescribeEnvironmentsResult();
			environments.setEnvironments(Collections.singletonList(setErrorMessage("AmazonServiceException", serviceExp.getErrorMessage())));
			AMLog.debug("AmazonMonitor::ELASTICBEANSTALK::ResourceID=" + resourceID+ "::describeEnvironment()::Exception occurred::" + serviceExp.getMessage() + "::Environment Name=" + environmentName+ "::awsRegion=" + region + "::amazonresourceId=" + resourceID);
			serviceExp.printStackTrace();
		} catch (AmazonClientException clientExp) {
			environments = new DescribeEnvironmentsResult();
			environments.setEnvironments(Collections.singletonList(setErrorMessage("AmazonClientException", clientExp.getMessage())));
			AMLog.debug("AmazonMonitor::ELASTICBEANSTALK::ResourceID=" + resourceID+ "::describeEnvironment()::Exception occurred::" + clientExp.getMessage() + "::Environment Name=" + environmentName+ "::awsRegion=" + region + "::amazonresourceId=" + resourceID);
			clientExp.printStackTrace();
		} catch (Exception e) {
			environments = new DescribeEnvironmentsResult();
			environments.setEnvironments(Collections.singletonList(setErrorMessage("Exception", e.getMessage())));
			AMLog.debug("AmazonMonitor::ELASTICBEANSTALK::ResourceID=" + resourceID+ "::describeEnvironment()::Exception occurred::" + e.getMessage() + "::Environment Name=" + environmentName+ "::awsRegion=" + region + "::amazonresourceId=" + resourceID);
			e.printStackTrace();
		} finally {
			if (clientBuilder != null) {
				clientBuilder.shutdown();
			}
		}
		return environments;
	}

	/**
	 * Reuses EnvironmentDescription as an error carrier: Health holds the exception kind and
	 * HealthStatus holds the message, with null turned into an empty string.
	 */
	public static EnvironmentDescription setErrorMessage(String errorCode, String errorMessage) {

		EnvironmentDescription error = new EnvironmentDescription();
		error.setHealth(errorCode);
		error.setHealthStatus(errorMessage != null ? errorMessage : "");
		return error;
	}

	/**
	 * Builds a new client bound to the given region on every call; callers own it and must call
	 * shutdown.
	 */
	public static AWSElasticBeanstalk geAwsElasticBeanstalkService(AWSCredentials credentials, String region) {
		return ServicesRequests.getAmazonElasticBeanstalkClientBuilder(credentials).withRegion(region).build();
	}


	/**
	 * Takes the region from the resource ARN and the environment name from the text after the last
	 * '/', so ".../myapp/prod-env" queries "prod-env". Returns true only when the first returned
	 * environment's status is Terminating or Terminated (compared case-insensitively) or when no
	 * environment comes back; any exception is logged and yields false.
	 */
	public static boolean isTerminatedEnvironment(String resourceName, AWSCredentials credentials,String resourceId,int resourceID) {
		boolean terminated = false;
		try{
			String region = AWSUtil.parseRegionCodeFromARN(resourceName);
			String environmentName = resourceName.substring(resourceName.lastIndexOf('/') + 1);

			DescribeEnvironmentsResult environmentsResult = describeEnvironment(credentials, region, environmentName, resourceId, resourceID);
			if(environmentsResult != null && !environmentsResult.getEnvironments().isEmpty()){
				EnvironmentDescription environment = environmentsResult.getEnvironments().get(0);
				if ( environment.getStatus() != null && ("Terminating".equalsIgnoreCase(environment.getStatus()) || "Terminated".equalsIgnoreCase(environment.getStatus())) ) {
					terminated = true;
				}
			} else if(environmentsResult.getEnvironments().isEmpty()){
				terminated = true;
			}
		
		} catch (Exception e) {
			AMLog.debug("AmazonMonitor::ELASTICBEANSTALK::["+ resourceId+ "]::isTerminatedEnvironment()::Environment Resource Name: " + resourceName + ":: Error Message :" + e.getMessage());
		}
		return terminated;
	}


	/**
	 * Meaningful only after getAllEnvironments has run on this same instance.
	 */
	public boolean isAccessRestricted() {
		return isAccessRestricted;
	}
}
