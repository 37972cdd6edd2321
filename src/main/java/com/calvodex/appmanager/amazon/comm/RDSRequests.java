/*
 * Queries Amazon RDS for database instances and clusters, building a short-lived client for one
 * region per call from the supplied builder and shutting it down afterwards. The multi-region
 * instance list calls the single-region static lookup for each region and merges the results. It
 * counts SDK failures and records an AccessDenied response in the instance flag that
 * isAccessRestricted reports. Single-instance lookup never throws: a failure comes back as a
 * placeholder DBInstance whose engine field names the error kind and whose engine version holds
 * the message. Cluster lookup returns null on any failure.
 */
package com.calvodex.appmanager.amazon.comm;

import com.adventnet.appmanager.logging.AMLog;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.rds.AmazonRDS;
import com.amazonaws.services.rds.AmazonRDSClientBuilder;
import com.amazonaws.services.rds.model.DBCluster;
import com.amazonaws.services.rds.model.DBInstance;
import com.amazonaws.services.rds.model.DBInstanceNotFoundException;
import com.amazonaws.services.rds.model.DescribeDBClustersRequest;
import com.amazonaws.services.rds.model.DescribeDBClustersResult;
import com.amazonaws.services.rds.model.DescribeDBInstancesRequest;
import com.amazonaws.services.rds.model.DescribeDBInstancesResult;

import java.util.ArrayList;
import java.util.List;

public class RDSRequests {

	/**
	 * Set when any region answers AccessDenied and never cleared, so a reused instance keeps
	 * reporting restricted access.
	 */
	private boolean	isAccessRestricted	= false;
	
	/**
	 * Unlike the array overload, this lets SDK exceptions reach the caller; the finally block
	 * still shuts the client down first.
	 */
	public static List<DBInstance> getRdsInstances(AmazonRDSClientBuilder clientBuilder, String region) throws AmazonClientException, AmazonServiceException, Exception {
		
		AmazonRDS service =  clientBuilder.withRegion(region).build();
		try {
			List<DBInstance> dbInstancesList = new ArrayList<DBInstance>();

			DescribeDBInstancesResult describeDBInstancesResult = service.describeDBInstances();
			dbInstancesList = describeDBInstancesResult.getDBInstances();
			
			return dbInstancesList;
		} finally {
			service.shutdown();
		}
	}

	public List<DBInstance> getRdsInstances(AmazonRDSClientBuilder clientBuilder, String[] regions) {
		List<DBInstance> dbInstancesList = new ArrayList<DBInstance>();
		// Counts service and client exceptions only, and feeds the early stop checked at the top
		// of each pass.
		int amazonExceptionsCount = 0;

		// Loop on regions

		for (int regionNo = 0; regionNo < regions.length; regionNo++) {
			// Checked before each region, so failures in regions one to four raise the count to 4
			// and the fifth and later regions are skipped.
			if (amazonExceptionsCount > 3) {
				AMLog.debug("AmazonMonitor::RDS::getRdsInstances()::Amazon client/service exceptions occurred more than 3 times so stopped trying in other regions::Regions=" + String.join(",", regions) );
				break;
			}
			
			try {
				// for each region
				dbInstancesList.addAll(getRdsInstances(clientBuilder, regions[regionNo]));

			} catch (AmazonServiceException sexp) {
				// This catch must precede AmazonClientException, its superclass in the SDK, or the
				// service error code could not be read here.
				sexp.printStackTrace();
				AMLog.debug("AmazonMonitor::RDS::getRdsInstances()::AmazonServiceException Occurred::Region=" + regions[regionNo] + ";Exception=" + sexp.getMessage());
				String errCode = sexp.getErrorCode();
				// AccessDenied sets the flag but the loop goes on to the next region.
				if(errCode != null && "AccessDenied".equals(errCode)) 
					isAccessRestricted= true;
				
				amazonExceptionsCount++;
			} catch (AmazonClientException cexp) {
				amazonExceptionsCount++;
				cexp.printStackTrace();
				AMLog.debug("AmazonMonitor::RDS::getRdsInstances()::AmazonClientException Occurred::Region=" + regions[regionNo] + ";Exception=" + cexp.getMessage());
				
			} catch (Exception e) {
				// Other exceptions are logged but not counted, so they never trigger the early
				// stop.
				e.printStackTrace();
				AMLog.debug("AmazonMonitor::RDS::getRdsInstances()::Exception Occurred::Region=" + regions[regionNo] + ";Exception=" + e.getMessage());
			}

		} // End of loop over available regions

		return dbInstancesList;

	}

	/**
	 * Looks up one instance by identifier and never returns an exception to the caller, only a
	 * real DBInstance, a placeholder from getExceptionObject, or null.
	 */
	public static DBInstance getDBInstance(AmazonRDSClientBuilder rdsClientBuilder, String region, String instanceId, long monitorResourceID) {
		DBInstance dbInstance = null;
		AmazonRDS service = null;
		try {
			service = rdsClientBuilder.withRegion(region).build();

			// Get the DB instance by the id for the service.
			
			DescribeDBInstancesRequest describeDBInstancesRequest = new DescribeDBInstancesRequest();
			describeDBInstancesRequest.setDBInstanceIdentifier(instanceId);
			DescribeDBInstancesResult describeDBInstancesResult = service.describeDBInstances(describeDBInstancesRequest);

			if (describeDBInstancesResult != null) {
				List<DBInstance> dbInstancesList = describeDBInstancesResult.getDBInstances();
				// A null list gives null; an empty list makes get(0) throw, which the generic
				// catch turns into a placeholder with kind "Exception".
				dbInstance = dbInstancesList != null ? dbInstancesList.get(0) : null;
			}
			
		} catch (DBInstanceNotFoundException dbexp) {
			// DBInstanceNotFoundException extends AmazonServiceException, so it is caught first to
			// keep its own error kind.
			dbexp.printStackTrace();
			AMLog.debug("AmazonMonitor::RDS:ResourceID[" + monitorResourceID + "]::callMain()::DBInstanceNotFoundException occurred for instanceResorceID="	+ monitorResourceID);
			dbInstance = getExceptionObject("DBInstanceNotFoundException", dbexp.getErrorMessage());
			
		} catch (AmazonServiceException e) {
			e.printStackTrace();
			AMLog.debug("AmazonMonitor::RDS:ResourceID[" + monitorResourceID + "]::callMain()::AmazonServiceException occurred for instanceResorceID=" + monitorResourceID + "::Message=" + e.getErrorMessage());
			
			String errCode = e.getErrorCode();
			// AccessDenied gets its own kind so it can be told apart from other service errors.
			if (errCode != null && "AccessDenied".equals(errCode)) {
				dbInstance = getExceptionObject("AccessDeniedException", e.getErrorMessage());
			} else {
				dbInstance = getExceptionObject("AmazonServiceException", e.getErrorMessage());
			}
			
		} catch (AmazonClientException e) {
			e.printStackTrace();
			AMLog.debug("AmazonMonitor::RDS:ResourceID[" + monitorResourceID + "]::callMain()::AmazonClientException occurred for instanceResorceID=" + monitorResourceID + "::Message=" + e.getMessage() );
			dbInstance = getExceptionObject("AmazonClientException", e.getMessage());
			
		} catch (Exception ee) {
			ee.printStackTrace();
			AMLog.debug("AmazonMonitor::RDS:ResourceID["+monitorResourceID+"]:: Error occurred while traversing RDS data collector for ResourceID:" + monitorResourceID);
			dbInstance = getExceptionObject("Exception", ee.getMessage());	
		} finally {
			if (service != null) {
				service.shutdown();
			}
		}
		
		return dbInstance;
	}
	
	/**
	 * Packs an error kind and message into the engine and engine version fields of an otherwise
	 * empty DBInstance.
	 */
	private static DBInstance getExceptionObject(String errorCode, String errorMessage) {
		DBInstance dbInstance = new DBInstance();
		dbInstance.setEngine(errorCode);
		dbInstance.setEngineVersion(errorMessage);
		return dbInstance;
	}

	/**
	 * Returns the first cluster matching the identifier, or null if anything fails, including an
	 * empty cluster list whose get(0) throws.
	 */
	public static DBCluster getDBClusterInstance(AmazonRDSClientBuilder rdsClientBuilder, String region, String dBClusterIdentifier) {
		DBCluster dbcluster = null;
		AmazonRDS service = null;
		try {

			service =rdsClientBuilder.withRegion(region).build();

			// Get the DB Cluster by the id for the service.
			DescribeDBClustersRequest describeDBClustersRequest = new DescribeDBClustersRequest();
			describeDBClustersRequest.setDBClusterIdentifier(dBClusterIdentifier);
			DescribeDBClustersResult describeDBClusterResult = service.describeDBClusters(describeDBClustersRequest);

			dbcluster = describeDBClusterResult.getDBClusters().get(0);
			
		} catch (Exception e) {
			
			e.printStackTrace();
		} finally {
			if (service != null) {
				service.shutdown();
			}
		}

		return dbcluster;
	}
	
	/**
	 * Only meaningful after the multi-region list method has run on this same object.
	 */
	public boolean isAccessRestricted() {
		return isAccessRestricted;
	}
}
