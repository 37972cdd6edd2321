/*
 * Lists Amazon SQS queue URLs across regions and reads all attributes of a single queue. Each call
 * builds a client from the given credentials through ServicesRequests and shuts it down in a
 * finally block. The listing keeps only regions that return at least one queue URL and stops after
 * more than three failures. It stops at once on AccessDenied and sets the instance flag read by
 * isAccessRestricted. Attribute lookup never throws; on failure it returns a map whose single
 * entry is keyed by the error kind and holds the message.
 */
package com.calvodex.appmanager.amazon.comm;

import com.adventnet.appmanager.logging.AMLog;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.AmazonSQSException;
import com.amazonaws.services.sqs.model.GetQueueAttributesRequest;
import com.amazonaws.services.sqs.model.GetQueueAttributesResult;
import com.amazonaws.services.sqs.model.ListQueuesResult;
import com.amazonaws.services.sqs.model.QueueAttributeName;
import com.amazonaws.services.sqs.model.QueueDoesNotExistException;
import com.calvodex.appmanager.amazon.util.AWSUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQSRequests {

	/**
	 * Set on the first AccessDenied and never reset.
	 */
	private boolean	isAccessRestricted = false;
	 /**
	  * Returns a map from region to queue URLs; regions with no queues or a failed call have no
	  * key.
	  */
	 public Map<String, List<String>> getListOfSQSQueues(AWSCredentials credentials, String[] regions, int resourceID) {
	        
	        Map<String,List<String>> listOfQueues = new HashMap<String, List<String>>();
            // Every failure counts here, including generic exceptions, unlike the RDS region loop.
            int amazonExceptionsCount = 0;


            for (String region : regions) {
                
                
                // After four failed regions the count is 4, so the fifth and later regions are
                // skipped.
                if(amazonExceptionsCount>3) {
					AMLog.debug("AmazonMonitor::SQS::getListOfSQSQueues()::Amazon client/service exceptions occurred more than 3 times so stopped trying in other regions::Regions=" + String.join(",", regions) );
					break;
				}
               
                 AmazonSQS sqsService = null;
                 try {
                     sqsService = ServicesRequests.getAmazonSQSClientBuilder(credentials).withRegion(region).build();
                     
                         ListQueuesResult sqsQueueResult = sqsService.listQueues();
                        // nullSafe guards a null URL list, so an empty or missing list adds no
                        // entry.
                        if(!AWSUtil.nullSafe(sqsQueueResult.getQueueUrls()).isEmpty()) {
                            listOfQueues.put(region, sqsQueueResult.getQueueUrls());
                        }
    
                    } 
                        catch (AmazonSQSException e) {
                            // AmazonSQSException is handled before the generic catch so its error
                            // code can be inspected.
                            amazonExceptionsCount++;
                            AMLog.debug("AmazonMonitor::SQS::["+resourceID+"]::getListOfSQSQueues()::AmazonSQSException occured in SQS API : "+e.getErrorMessage()+" in region " + region);
                            e.printStackTrace();

                            String errCode = e.getErrorCode();
                        	if(errCode != null && "AccessDenied".equals(errCode)) 
                        	{	
                        		isAccessRestricted= true;
                        		// The break skips the remaining regions, but the finally block
                        		// still shuts down this region's client first.
                        		break; // immediate fail as the error show that access denied for
                                // call permission i.e. credential key has no read permisssion on SQS.                       		
	                        } //No Need to else part
                        }
                        catch(Exception e){
                            amazonExceptionsCount++;
                            AMLog.debug("AmazonMonitor::AWS::["+resourceID+"]::getListOfSQSQueues():: Exception while getting list of queues in region "+region);
                            e.printStackTrace(); 
                        }
                        finally {
                            // The client is null when building it threw, so there is nothing to
                            // shut down.
                            if(sqsService != null) {
                                sqsService.shutdown();
                            }
                        }
                }   
            return listOfQueues;
	}
	
	/**
	 * Requests every attribute of one queue, so the map holds whatever names the service returns.
	 */
	public static Map<String, String> getQueueAttributes(AWSCredentials credentials,String queueUrl, String region, long monitorResourceID){
		
		Map<String, String> queueAttributes = new HashMap<String, String>();
		AmazonSQS sqsService = null;
		try {
			sqsService = ServicesRequests.getAmazonSQSClientBuilder(credentials).withRegion(region).build();
			 // Get Queue Attributes;
			GetQueueAttributesRequest getQueueAttributes = new GetQueueAttributesRequest(queueUrl).withAttributeNames(QueueAttributeName.All);
			GetQueueAttributesResult getQueueAttributesResult = sqsService.getQueueAttributes(getQueueAttributes);
			
			// A null or empty result leaves the map empty, so callers get an empty map rather than
			// null.
			if (getQueueAttributesResult == null || getQueueAttributesResult.getAttributes() == null || getQueueAttributesResult.getAttributes().isEmpty()){
				
				
			}else{
				queueAttributes = getQueueAttributesResult.getAttributes();
			}
		}catch (QueueDoesNotExistException e) {
			// QueueDoesNotExistException is caught ahead of AmazonServiceException, its
			// superclass, to keep its own key.
			e.printStackTrace();
			AMLog.debug("AmazonMonitor::SQS::["+monitorResourceID+"]::getQueueAttributes()::Specified Queue not found :: "+queueUrl);
			queueAttributes.put("QueueDoesNotExistException", e.getErrorMessage());
			
		}catch(AmazonServiceException e) {
			e.printStackTrace();
			AMLog.debug("AmazonMonitor::SQS["+monitorResourceID+"]::getQueueAttributes()::AmazonServiceException occurred for instanceResorceID="	+ monitorResourceID + "::Message=" + e.getErrorMessage());
			
			String errCode = e.getErrorCode();
			// AccessDenied gets its own key so callers can tell missing permission from other
			// service errors.
			if (errCode != null && "AccessDenied".equals(errCode)) {
				queueAttributes.put("AccessDeniedException", e.getErrorMessage());
			} else {
				queueAttributes.put("AmazonServiceException", e.getErrorMessage());
			}
		}catch(AmazonClientException e) {
			// Client-side failures have no service error message, so getMessage supplies the text.
			e.printStackTrace();
			AMLog.debug("AmazonMonitor::SQS["+monitorResourceID+"]::getQueueAttributes()::AmazonClientException occurred for instanceResorceID="	+ monitorResourceID + "::Message=" + e.getMessage());
			queueAttributes.put("AmazonClientException", e.getMessage());
		}catch(Exception e) {
			e.printStackTrace();
			AMLog.debug("AmazonMonitor::SQS["+monitorResourceID+"]::getQueueAttributes()::Exception occurred while fetching SQS Queues data. Error="+e.getMessage());
			queueAttributes.put("Exception", e.getMessage());

		}finally {
			if (sqsService != null) {
				sqsService.shutdown();
			}
		}
		return queueAttributes;
	}

	/**
	 * Reflects only the list method's calls on this instance; the static attribute lookup never
	 * sets it.
	 */
	public boolean isAccessRestricted() {
		return isAccessRestricted;
	}
}
