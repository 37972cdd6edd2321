/*
 * Queries DynamoDB, DynamoDB Streams and CloudWatch one region at a time for table names, table
 * and stream descriptions, and CloudWatch statistics for tables, global secondary indexes and
 * streams. Each method builds a regional client from the builder the caller passes in. It logs and
 * absorbs almost every failure, returning an empty, partial, null or status-tagged result instead
 * of throwing. Only table listing touches instance state: an access-denied reply sets a flag that
 * getAllDynamoDBTables reads to stop scanning regions and that callers can read through
 * isAccessRestricted. Metric values come from CloudWatchRequests.getDynamoDBMetric and are stored
 * under keys formed by joining operation, metric and statistic names.
 */
package com.calvodex.appmanager.amazon.comm;

import com.adventnet.appmanager.logging.AMLog;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClientBuilder;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBStreams;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBStreamsClientBuilder;
import com.amazonaws.services.dynamodbv2.model.DescribeStreamRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeStreamResult;
import com.amazonaws.services.dynamodbv2.model.DescribeTableResult;
import com.amazonaws.services.dynamodbv2.model.ListTablesResult;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodbv2.model.StreamDescription;
import com.amazonaws.services.dynamodbv2.model.TableDescription;
import com.calvodex.appmanager.amazon.util.AWSUtil;
import com.calvodex.appmanager.amazon.util.CloudWatchRequestsConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * This class deals with various requests which are to be done with respect to DynamoDB table such as List DynamoDB tables, get table information, fetch metrics, etc.
 *
 */
public class DynamoDBRequests {
    /**
     * Set to true only by getDynamoDBTablesInRegion when the service answers
     * AccessDeniedException, and never reset. Once set, it stays true for the rest of this
     * instance's life and affects every later getAllDynamoDBTables call on it.
     */
    private boolean isAccessRestricted = false;

    /**
     * withRegion sets the region on the builder the caller passed in, so that builder keeps the
     * last region used. A failed build yields null, which every caller checks before use.
     */
    private static AmazonCloudWatch getAmazonCloudWatchClient(AmazonCloudWatchClientBuilder cwClientBuilder, String region) {
        AmazonCloudWatch cwClient = null;
        try {
            cwClient = cwClientBuilder.withRegion(region).build();
        } catch(Exception e) {
            AMLog.debug("AmazonMonitor::DynamoDB::getAmazonCloudWatchClient()::Exception="+e.getMessage()+";Region="+region);
            e.printStackTrace();
        }
        return cwClient;
    }

    /**
     * Same contract as the CloudWatch helper: the builder is left set to this region, and null
     * means the client could not be built.
     */
    private static AmazonDynamoDB getAmazonDynamoDBClient(AmazonDynamoDBClientBuilder ddbClientBuilder, String region) {
        AmazonDynamoDB ddbClient = null;
        try {
            ddbClient = ddbClientBuilder.withRegion(region).build() ;
        } catch(Exception e) {
            AMLog.debug("AmazonMonitor::DynamoDB::getAmazonDynamoDBClient::Exception="+e.getMessage()+";Region="+region);
            e.printStackTrace();
        }
        return ddbClient;
    }

    /**
     * This method returns the region wise DynamoDB tables.
     * @param clientBuilder
     * @param regions
     * @return Map containing region and list of tables in region. (Eg. {us-east-1 : [table1,table2],us-east-2:[table3,table4]})
     */
    public HashMap<String,List<String>> getAllDynamoDBTables(AmazonDynamoDBClientBuilder clientBuilder,String[] regions) {
        // Regions with no tables, or whose listing failed, get no entry, so a missing key cannot
        // tell "empty" apart from "error".
        HashMap<String,List<String>> finalMap = new HashMap<String,List<String>>();
        List<String> listOfTables = null;
        for(int regionNo=0;regionNo<regions.length;regionNo++){
            try {
                listOfTables = getDynamoDBTablesInRegion(clientBuilder, regions[regionNo]);
                if(listOfTables != null && !listOfTables.isEmpty()){
                	// The flag is checked only after a region has returned tables, so the break
                	// drops that region's tables as well as all later regions. Example: for
                	// regions [a, b, c], a returns [t1], b is denied (empty list, flag set) and c
                	// returns [t2]; the loop breaks at c and the result is {a: [t1]}.
                	if(isAccessRestricted) {
                		break ;
                	}
                    finalMap.put(regions[regionNo], listOfTables);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return finalMap;
    }

    /**
     * This method returns the list of DynamoDB tables.
     * @param ddbClientBuilder
     * @param region
     * @return List of tables
     */
    public List<String> getDynamoDBTablesInRegion(AmazonDynamoDBClientBuilder ddbClientBuilder, String region) {
    	// Returned on every path, so a failure during paging yields the pages gathered so far
    	// rather than an error.
    	List<String> regionWiseTableList = new ArrayList<String>();
    	AmazonDynamoDB ddbClient = null;
    	try
    	{
    		ddbClient = getAmazonDynamoDBClient(ddbClientBuilder, region) ;
    		if(ddbClient != null) {
    			// listTables() with no argument returns the first page. A non-null last evaluated
    			// table name on a page means more tables follow.
    			ListTablesResult firstsetOfTablesResult = ddbClient.listTables();
    			List<String> firstsetOfTables = firstsetOfTablesResult.getTableNames();
    			// If the first page is empty, paging is skipped altogether.
    			if((firstsetOfTables != null && !firstsetOfTables.isEmpty())){
    				regionWiseTableList.addAll(firstsetOfTables);
    				ListTablesResult nextsetOfTablesResult;
    				String lastEvaluatedTableName = firstsetOfTablesResult.getLastEvaluatedTableName();
    				if(lastEvaluatedTableName!=null){
    					// Page through the remaining tables, continuing from the last table of each page
    					do{
    						// Passing the previous page's last table name makes the service start
    						// the next page after that table. The loop ends when a page reports no
    						// last evaluated name.
    						nextsetOfTablesResult = ddbClient.listTables(lastEvaluatedTableName);
    						regionWiseTableList.addAll(nextsetOfTablesResult.getTableNames());
    						lastEvaluatedTableName = nextsetOfTablesResult.getLastEvaluatedTableName();
    					}while(lastEvaluatedTableName!=null);
    				}
    			}
    		}
    	} catch(AmazonServiceException sexp) {
    		String errCode = sexp.getErrorCode() ;
    		// Records the denial so getAllDynamoDBTables can stop; the region still returns
    		// whatever list was built before the exception.
    		if( errCode != null && "AccessDeniedException".equals(errCode) ) {
    			isAccessRestricted = true ;
    		}
    		sexp.printStackTrace();
    		AMLog.debug("AmazonMonitor::DynamoDB::getDynamoDBTablesInRegion()::AmazonServiceException Occurred::Region="+region+";Exception="+sexp.getMessage());
    	} catch(Exception e) {
    		AMLog.debug("AmazonMonitor::DynamoDB::getDynamoDBTablesInRegion()::Exception occurred on fetching DynamoDB tables.Region="+region+";;Exception="+e.getMessage());
    		e.printStackTrace();
    	} finally {
    		// The client is shut down on success and failure alike, after the result list is
    		// complete.
    		if(ddbClient != null) {
    			ddbClient.shutdown();
    		}
    	}
    	return regionWiseTableList;
    }

    /**
     * This method returns the DynamoDB Table Description containing Table details
     * @param ddbClientBuilder
     * @param region
     * @param tableName
     * @param resourceID
     * @return DynamoDB Table Description
     */
    public static TableDescription getTableDescription(AmazonDynamoDBClientBuilder ddbClientBuilder, String region, String tableName, int resourceID) {
        // Starting from an empty description lets every failure path return an object whose
        // tableStatus holds an error label in place of a real table status. Callers can recognise
        // failure by those labels.
        TableDescription table = new TableDescription();
        try {
        	// If the client cannot be built this is null, and the describeTable call then throws a
        	// NullPointerException that the last catch labels "Exception".
        	AmazonDynamoDB ddbClient = getAmazonDynamoDBClient(ddbClientBuilder, region) ;
            DescribeTableResult describeResult = ddbClient.describeTable(tableName);
            table = describeResult.getTable();
            AMLog.info("AmazonMonitor::DynamoDB::ResourceID="+resourceID+"::DynamoDBRequests.getTableDescription()::table="+table.toString());
        } catch(ResourceNotFoundException re) {
        	if("ResourceNotFoundException".equalsIgnoreCase(re.getErrorCode())) {
        		table.setTableStatus("ResourceNotFoundException");
        	}
        	AMLog.debug("AmazonMonitor::DynamoDB::ResourceID="+resourceID+"DynamoDBRequests.getTableDescription()::RnFException="+re.getErrorMessage()+";TableDes="+table);
            re.printStackTrace();
        } catch(AmazonServiceException se) {
        	String errCode = se.getErrorCode() ;
            if( errCode != null && "AccessDeniedException".equals(errCode) ) {
            	table.setTableStatus("AccessDeniedException");
            } else {
            	table.setTableStatus("AmazonServiceException");
            }
            // On service errors, tableId carries the service's error message instead of a table
            // id.
            table.setTableId(se.getErrorMessage())	;
            AMLog.debug("AmazonMonitor::DynamoDB::ResourceID="+resourceID+"::DynamoDBRequests.getTableDescription()::Exception="+se.getErrorMessage()+";TableDes="+table);
            se.printStackTrace();
        } catch(AmazonClientException ce) {
        	table.setTableStatus("AmazonClientException");
            AMLog.debug("AmazonMonitor::DynamoDB::ResourceID="+resourceID+"::DynamoDBRequests.getTableDescription()::Exception="+ce.getMessage()+";TableDes="+table);
            ce.printStackTrace();
        } catch(Exception e) {
        	table.setTableStatus("Exception");
        	AMLog.debug("AmazonMonitor::DynamoDB::ResourceID="+resourceID+"::DynamoDBRequests.getTableDescription()::Exception="+e.getMessage()+";TableDes="+table);
        	e.printStackTrace();
        }
        return table;
    }

    /**
     * This method returns the DynamoDB Stream Description
     * @param streamBuilder
     * @param streamARN
     * @param region
     * @return Stream Description
     */
    public static StreamDescription getStreamDescription(AmazonDynamoDBStreamsClientBuilder streamBuilder, String streamARN, String region) {
    	// Null is returned when anything fails, including client construction.
    	StreamDescription description = null ;
 
    	try {
    		// Builds the streams client directly rather than through a null-returning helper, so a
    		// build failure lands in the catch below.
    		AmazonDynamoDBStreams client = streamBuilder.withRegion(region).build() ;
    		DescribeStreamRequest request = new DescribeStreamRequest().withStreamArn(streamARN) ;
    		DescribeStreamResult response = client.describeStream(request) ;
    		description = response.getStreamDescription() ;
    	} catch(Exception e) {
    		AMLog.debug("AmazonMonitor::DynamoDB::getStreamDescription()::Exception occurred while fetching stream description::Exception="+e.getMessage());
    		e.printStackTrace();
    	}
    	
    	return description ;
    }

    /**
     * This method returns the DynamoDB metrics.
     * @param cwClientBuilder
     * @param tableName
     * @param region
     * @param interval
     * @param isMinMaxStatsEnabled
     * @return Map containing DynamoDB's metrics.
     */
    public static HashMap<String,Double> getTableMetrics(AmazonCloudWatchClientBuilder cwClientBuilder, String tableName,String region,int interval, boolean isMinMaxStatsEnabled) {
        // Fills four groups in turn; each metric has its own try, so one failing metric is logged
        // and skipped while the rest are still collected. With isMinMaxStatsEnabled, the key is
        // the metric name followed by each statistic name (metric M and statistic Maximum give
        // "MMaximum"). Without it, only the "Average" statistic is fetched and stored.
        HashMap<String,Double> toReturnMap = new HashMap<String,Double>();
        try {
        	AmazonCloudWatch cwClient = getAmazonCloudWatchClient(cwClientBuilder, region) ;
            if(cwClient != null) {
                for(String metric:CloudWatchRequestsConstants.ddbTableMetricsWithAvgStats) {
                    try {
                    	if(isMinMaxStatsEnabled) {
                    		for (String stat : CloudWatchRequestsConstants.ddbMetricsStatistics) {
                    			toReturnMap.put(metric+stat,CloudWatchRequests.getDynamoDBMetric(cwClient, metric, tableName, null, null, null, interval, stat));
                    		}
                    	} else {
                    		toReturnMap.put(metric+"Average",CloudWatchRequests.getDynamoDBMetric(cwClient, metric, tableName, null, null, null, interval, "Average"));
                    	}
                    } catch(Exception e) {
                    	AMLog.debug("AmazonMonitor::DynamoDB::getTableMetrics()::ddbTableMetricsWithAvgStats::Exception="+e.getMessage()+";metric="+metric+";toReturnMap="+toReturnMap.toString());
                    	e.printStackTrace();
                    }
                }
                // Keys are operation, metric and statistic joined, for example "QueryMAverage" for
                // operation Query, metric M and Average. A failure on one operation skips the
                // remaining operations for that metric only.
                for(String metric:CloudWatchRequestsConstants.ddbTableOperationMetricsWithAvgStats) {
                    try {
                        for(String operation:CloudWatchRequestsConstants.ddbOperationDimensions) {
                        	if(isMinMaxStatsEnabled) {
                        		for (String stat : CloudWatchRequestsConstants.ddbMetricsStatistics) {
                        			toReturnMap.put(operation+metric+stat,CloudWatchRequests.getDynamoDBMetric(cwClient, metric, tableName, null, operation, null, interval, stat));
                        		}
                        	} else {
                        		toReturnMap.put(operation+metric+"Average", CloudWatchRequests.getDynamoDBMetric(cwClient, metric, tableName, null, operation, null, interval, "Average"));	
                        	}
                        }
                    } catch(Exception e) {
                    	AMLog.debug("AmazonMonitor::DynamoDB::getTableMetrics()::ddbTableOperationMetricsWithAvgStats::Exception="+e.getMessage()+";metric="+metric+";toReturnMap="+toReturnMap.toString());
                    	e.printStackTrace();
                    }
                }
                for(String metric:CloudWatchRequestsConstants.ddbTableMetricsWithSumStats) {
                    try {
                        // This metric is fetched twice, with the Scan and Query operation
                        // dimensions. It is stored as "Scan…" and "Query…", with no statistic
                        // suffix.
                        if("ReturnedItemCount".equalsIgnoreCase(metric)) {
                            toReturnMap.put("Scan"+metric,CloudWatchRequests.getDynamoDBMetric(cwClient, metric, tableName, null, "Scan", null, interval, "Sum"));
                            toReturnMap.put("Query"+metric,CloudWatchRequests.getDynamoDBMetric(cwClient, metric, tableName, null, "Query", null, interval, "Sum"));
                        } else {
                            // Sum-statistic keys carry no statistic suffix, unlike the
                            // average-statistic groups above.
                            toReturnMap.put(metric,CloudWatchRequests.getDynamoDBMetric(cwClient, metric, tableName, null, null, null, interval, "Sum"));
                        }
                    } catch(Exception e) {
                    	AMLog.debug("AmazonMonitor::DynamoDB::getTableMetrics()::ddbTableMetricsWithSumStats::Exception="+e.getMessage()+";metric="+metric+";toReturnMap="+toReturnMap.toString());
                    	e.printStackTrace();
                    }
                }
                for(String metric:CloudWatchRequestsConstants.ddbTableOperationMetricsWithSumStats) {
                    try {
                        for(String operation:CloudWatchRequestsConstants.ddbOperationDimensions) {
                            // Key is operation plus metric, again with no suffix, using the Sum
                            // statistic.
                            toReturnMap.put(operation+metric,CloudWatchRequests.getDynamoDBMetric(cwClient, metric, tableName, null, operation, null, interval, "Sum"));
                        }
                    } catch(Exception e) {
                    	AMLog.debug("AmazonMonitor::DynamoDB::getTableMetrics()::ddbTableOperationMetricsWithSumStats::Exception="+e.getMessage()+";metric="+metric+";toReturnMap="+toReturnMap.toString());
                    	e.printStackTrace();
                    }
                }
            }
        } catch(Exception e) {
            AMLog.debug("AmazonMonitor::DynamoDB::getTableMetrics()::Exception while collecting table metrics::Table="+tableName+";Region="+region+";Exception="+e.getMessage());
            e.printStackTrace();
        }
        return toReturnMap;
    }

    /**
     * This method returns the DynamoDB Global Secondary Indexes metrics.
     * @param cwClientBuilder
     * @param tableName
     * @param region
     * @param globalIndexes
     * @param interval
     * @return Map containing DynamoDB secondary Indexes metrics
     */
    public static HashMap<String, HashMap<String,Double>> getGSIPerformanceMetrics(AmazonCloudWatchClientBuilder cwClientBuilder, String tableName, String region, Set<String> globalIndexes,int interval) {
        // Maps each index name to its own map from metric name to value.
        HashMap<String,HashMap<String,Double>> indexesCollectedMetrics = new HashMap<String,HashMap<String,Double>>();
        try {
        	AmazonCloudWatch cwClient = getAmazonCloudWatchClient(cwClientBuilder,region);
            if(cwClient != null) {
                // Wrapped in a list so contains can decide the statistic for each metric.
                List<String> listOfIndexSumMetrics = Arrays.asList(CloudWatchRequestsConstants.ddbIndexSumMetrics);
                String stats = null;
                for(String index:AWSUtil.nullSafe(globalIndexes)) {
                    try {
                        HashMap<String,Double> toReturnMap = new HashMap<String,Double>();
                        for(String metric:CloudWatchRequestsConstants.ddbIndexMetrics) {
                        	try {
                        		// Metrics listed in ddbIndexSumMetrics use Sum and all others use
                        		// Average; the stored key is the bare metric name in both cases.
                        		if(listOfIndexSumMetrics.contains(metric))
                        			stats = "Sum";
                        		else
                        			stats = "Average";
                        		// A failed metric is simply missing from the index's map, and the
                        		// map is still stored for the index below.
                        		toReturnMap.put(metric,CloudWatchRequests.getDynamoDBMetric(cwClient, metric, tableName, index, null, null, interval, stats));
                        	} catch(Exception e){
                        		e.printStackTrace();
                        	}
                        }
                        indexesCollectedMetrics.put(index, toReturnMap);
                    } catch(Exception e) {
                        AMLog.debug("AmazonMonitor::DynamoDB::getGSIPerformanceMetrics()::Exception="+e.getMessage()+";Table="+tableName+";Region="+region+";globalIndexes="+globalIndexes.toString()+";Index="+index);
                        e.printStackTrace();
                    }
                }
            }
        } catch(Exception e) {
            AMLog.debug("AmazonMonitor::DynamoDB::getGSIPerformanceMetrics()::Exception="+e.getMessage()+";Table="+tableName+";Region="+region+";globalIndexes="+globalIndexes.toString());
            e.printStackTrace();
        }
        return indexesCollectedMetrics;
    }

    /**
     * This method returns the DynamoDB Streams performance metrics.
     * @param cwClientBuilder
     * @param region
     * @param tableName
     * @param streamLabel
     * @param interval
     * @return Map containing DynamoDB Streams performance metrics.
     */

    public static HashMap<String, Double> getStreamPerformanceMetrics(AmazonCloudWatchClientBuilder cwClientBuilder,String region, String tableName, String streamLabel, int interval) {
        // Each stream metric is fetched as a Sum, filtered by the GetRecords operation and the
        // stream label.
        HashMap<String, Double> responseMap = new HashMap<String, Double>();
        try {
        	AmazonCloudWatch cwClient = getAmazonCloudWatchClient(cwClientBuilder,region);
            if(cwClient != null) {
                for(String metric:CloudWatchRequestsConstants.ddbStreamsMetrics) {
                    try {
                        // The per-metric try lets the other stream metrics continue when one
                        // fails.
                        responseMap.put(metric,CloudWatchRequests.getDynamoDBMetric(cwClient, metric, tableName, null, "GetRecords", streamLabel, interval, "Sum"));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                // Stored under a renamed key instead of the metric's own name, using the Average
                // statistic. It sits outside the per-metric try, so a failure here is caught by
                // the outer catch and the map keeps the metrics already gathered.
                responseMap.put("GetRecordsRequestLatency",CloudWatchRequests.getDynamoDBMetric(cwClient, "SuccessfulRequestLatency", tableName, null, "GetRecords", streamLabel, interval, "Average"));
            }
        } catch(Exception e) {
            AMLog.debug("AmazonMonitor::DynamoDB::getStreamPerformanceMetrics()::Exception="+e.getMessage()+";tableName="+tableName+";region="+region+";streamLabel="+streamLabel);
            e.printStackTrace();
        }
        return responseMap;
    }
    
    /**
     * Reports whether any table listing on this instance has hit an access-denied reply.
     */
    public boolean isAccessRestricted() {
    	return this.isAccessRestricted ;
    }
}
