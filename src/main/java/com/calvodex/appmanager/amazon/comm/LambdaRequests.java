/*
 * Reads AWS Lambda data: the metadata of one function by name, and every function in each of
 * several regions. The single lookup never throws to its caller. Its failures are turned into a
 * FunctionConfiguration whose role holds an error label and whose description holds the message.
 * getAllFunctions pages through each region with a fresh client that is shut down in finally. It
 * stops early on an access-denied error, which sets the flag read by isAccessRestricted, or after
 * more than five counted client or service errors.
 */
package com.calvodex.appmanager.amazon.comm;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.lambda.AWSLambda;
import com.amazonaws.services.lambda.AWSLambdaClientBuilder;
import com.amazonaws.services.lambda.model.FunctionConfiguration;
import com.amazonaws.services.lambda.model.GetFunctionRequest;
import com.amazonaws.services.lambda.model.GetFunctionResult;
import com.amazonaws.services.lambda.model.ListFunctionsRequest;
import com.amazonaws.services.lambda.model.ListFunctionsResult;
import com.amazonaws.services.lambda.model.ResourceNotFoundException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LambdaRequests {

    /**
     * Set only by getAllFunctions on AccessDeniedException and never cleared.
     */
    private boolean isAccessRestricted = false;
    /**
     * Returns non-null on every path. A real result comes back only when the SDK result and its
     * configuration are both present. A missing function, or a null result or configuration,
     * yields the role LambdaFunctionNotFound. Errors yield the labels AccessDeniedException,
     * AmazonServiceException, AmazonClientException or Exception. resourceID and awsResId appear
     * only in log text.
     */
    public static GetFunctionResult describeLambdaFunction(AWSCredentials awsCredential, String awsRegion, String functionName, String awsResId, String resourceID) {
        GetFunctionResult functionMetaData = null;
        // Cleared only on the not-found paths. The check after the try turns that into a
        // LambdaFunctionNotFound placeholder.
        boolean isFunctionMetaDataAvailable = true;
        try {
            AWSLambda client = ServicesRequests.getLambdaClientBuilder(awsCredential).
                    withRegion(awsRegion).build();
            GetFunctionRequest request = new GetFunctionRequest().
                    withFunctionName(functionName);
            functionMetaData = client.getFunction(request);
            if (functionMetaData == null || functionMetaData.getConfiguration() == null) {
                isFunctionMetaDataAvailable = false;
                com.adventnet.appmanager.logging.AMLog.debug("AmazonMonitor::LAMBDA::ResourceID="+resourceID+"::describeLambdaFunction()::"
                                + "Lambda Function not available::FunctionName="+functionName+"::awsRegion="+awsRegion+"::amazonresourceId=" + awsResId);
            }
        } catch (ResourceNotFoundException notFoundExp) {
            isFunctionMetaDataAvailable = false;
            com.adventnet.appmanager.logging.AMLog.debug("AmazonMonitor::LAMBDA::ResourceID="+resourceID+"::ResourceNotFoundException occurred"
                            + "::ErrorMsg=" + notFoundExp.getErrorMessage() + "::FunctonName="+functionName+"::awsRegion="+awsRegion+"::amazonresourceId=" + awsResId);
            notFoundExp.printStackTrace();
        } catch (AmazonServiceException serviceExp) {
            // Only the AccessDeniedException code gets its own label. A null message becomes an
            // empty string, so the description is always set on this path.
            String errCode = serviceExp.getErrorCode();
            if (errCode != null && "AccessDeniedException".equals(errCode)) {
                functionMetaData = new GetFunctionResult();
                functionMetaData.setConfiguration(setErrorsInFunctionConfiguration("AccessDeniedException", (serviceExp.getErrorMessage() != null ? serviceExp.getErrorMessage() : "")));
            } else {
                functionMetaData = new GetFunctionResult();
                functionMetaData.setConfiguration(setErrorsInFunctionConfiguration("AmazonServiceException", (serviceExp.getErrorMessage() != null ? serviceExp.getErrorMessage() : "")));
            }
            com.adventnet.appmanager.logging.AMLog.debug("AmazonMonitor::LAMBDA::ResourceID="+resourceID+"::describeLambdaFunction()::Exception occurred::" + serviceExp.getMessage() + "::FunctonName="+functionName+"::awsRegion="+awsRegion+"::amazonresourceId=" + awsResId);
            serviceExp.printStackTrace();
        } catch (AmazonClientException clientExp) {
            functionMetaData = new GetFunctionResult();
            functionMetaData.setConfiguration(setErrorsInFunctionConfiguration("AmazonClientException", (clientExp.getMessage() != null ? clientExp.getMessage() : "")));
            com.adventnet.appmanager.logging.AMLog.debug("AmazonMonitor::LAMBDA::ResourceID="+resourceID+"::describeLambdaFunction()::Exception occurred::" + clientExp.getMessage() + "::FunctonName="+functionName+"::awsRegion="+awsRegion+"::amazonresourceId=" + awsResId);
            clientExp.printStackTrace();
        } catch (Exception e) {
            functionMetaData = new GetFunctionResult();
            functionMetaData.setConfiguration(setErrorsInFunctionConfiguration("Exception", (e.getMessage() != null ? e.getMessage() : "")));
            com.adventnet.appmanager.logging.AMLog.debug("AmazonMonitor::LAMBDA::ResourceID="+resourceID+"::describeLambdaFunction()::Exception occurred::" + e.getMessage() + "::FunctonName="+functionName+"::awsRegion="+awsRegion+"::amazonresourceId=" + awsResId);
            e.printStackTrace();
        }
        // Runs after every catch, but only the not-found paths reach it with the flag false, so
        // error placeholders set in the other catches are kept.
        if (!isFunctionMetaDataAvailable) {
            functionMetaData = new GetFunctionResult();
            functionMetaData.setConfiguration(setErrorsInFunctionConfiguration("LambdaFunctionNotFound", null));
        }
        return functionMetaData;
    }

    /**
     * Returns an otherwise empty configuration with the error label in role. A null message leaves
     * the description unset, which is the case for LambdaFunctionNotFound.
     */
    private static FunctionConfiguration setErrorsInFunctionConfiguration(String errorCode, String errorMessage) {
        FunctionConfiguration temp = new FunctionConfiguration();
        temp.setRole(errorCode);
        if (errorMessage != null) {
            temp.setDescription(errorMessage);
        }
        return temp;
    }

    /**
     * Returns an empty map if regions or credentials is null, and regions with no functions are
     * left out. The error count is checked before each region. For example, six regions failing
     * with client exceptions bring the count to 6, so the seventh region returns immediately and
     * is named in the log. Plain exceptions are logged but not counted.
     */
    public Map<String, List<FunctionConfiguration>> getAllFunctions(AWSCredentials credentials, String[] regions, int resourceID) {
        Map<String, List<FunctionConfiguration>> functionsMap = new HashMap<String, List<FunctionConfiguration>>();
        int amazonExceptionsCount = 0;
        if (regions != null && credentials != null) {
            for (String region : regions) {
                if (amazonExceptionsCount > 5) {
                    com.adventnet.appmanager.logging.AMLog.debug("AmazonMonitor::AWS::ResourceID=" + resourceID + "::getAllFunctions()::Amazon client/service exceptions occurred more than 5 times so stopped trying in other regions::Last tried Region=" + region);
                    return functionsMap;
                }
                String nextToken = null;
                AWSLambda client = null;
                try {
                    AWSLambdaClientBuilder builder = ServicesRequests.getLambdaClientBuilder(credentials);
                    client = builder.withRegion(region).build();
                    do {
                        // A new request is made for each page, and its marker is set only once the
                        // service has returned a token.
                        ListFunctionsRequest request = new ListFunctionsRequest();
                        if (nextToken != null) {
                            request.setMarker(nextToken);
                        }
                        ListFunctionsResult result = client.listFunctions(request);

                        if (result != null) {
                            List<FunctionConfiguration> functionsList = result.getFunctions();
                            nextToken = result.getNextMarker();
                            if (functionsList != null && !functionsList.isEmpty()) {
                                // Merges this page with earlier pages for the region by appending
                                // the earlier items after the new ones. For example, a first page
                                // [a,b] and a second page [c] end as [c,a,b].
                                if (functionsMap.containsKey(region)) {
                                    List<FunctionConfiguration> tempList = functionsMap.get(region);
                                    if (tempList != null && !tempList.isEmpty()) {
                                        functionsList.addAll(tempList);
                                    }
                                }
                                functionsMap.put(region, functionsList);
                            }
                        }
                    } while (nextToken != null);
                } catch (AmazonServiceException serviceExp) {
                    serviceExp.printStackTrace();
                    com.adventnet.appmanager.logging.AMLog.debug("AmazonMonitor::AWS::ResourceID=" + resourceID + "::getAllFunctions()::AmazonServiceException while fetching lambda functions::Region=" + region + "::ErrMsg=" + serviceExp.getMessage());
                    String errCode = serviceExp.getErrorCode();
                    // Access denied ends the scan immediately with the regions gathered so far,
                    // without adding to the error count.
                    if (errCode != null && "AccessDeniedException".equals(errCode)) {
                        this.isAccessRestricted = true;
                        return functionsMap;
                    }
                    amazonExceptionsCount++;
                } catch (AmazonClientException cexp) {
                    amazonExceptionsCount++;
                    cexp.printStackTrace();
                    com.adventnet.appmanager.logging.AMLog.debug("AmazonMonitor::AWS::ResourceID=" + resourceID + "::getAllFunctions()::AmazonClientException while fetching lambda functions::Region=" + region + "::ErrMsg=" + cexp.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    com.adventnet.appmanager.logging.AMLog.debug("AmazonMonitor::AWS::ResourceID=" + resourceID + "::getAllFunctions()::Exception while fetching lambda functions::Region=" + region + "::ErrMsg=" + e.getMessage());
                } finally {
                    // Null when the builder failed before a client existed. Otherwise the regional
                    // client is released whether the listing succeeded or not.
                    if (client != null) {
                        client.shutdown();
                    }
                }
            }
        }
        return functionsMap;
    }

    /**
     * Meaningful only after getAllFunctions has run on this instance.
     */
    public boolean isAccessRestricted() {
        return this.isAccessRestricted;
    }
}
