package com.calvodex.appmanager.amazon.util;

/** CloudWatch metric, statistic and dimension names read by the AWS collectors. */
public class CloudWatchRequestsConstants
{
    public static String[] ddbTableMetricsWithAvgStats = {"ProvisionedReadCapacityUnits", "ProvisionedWriteCapacityUnits"};//No I18N
    public static String[] ddbMetricsStatistics = {"Minimum", "Maximum", "Average"};//No I18N
    public static String[] ddbTableOperationMetricsWithAvgStats = {"SuccessfulRequestLatency"};//No I18N
    public static String[] ddbOperationDimensions = {"GetItem", "PutItem", "UpdateItem", "DeleteItem", "Query", "Scan", "BatchGetItem", "BatchWriteItem"};//No I18N
    public static String[] ddbTableMetricsWithSumStats = {"ConsumedReadCapacityUnits", "ConsumedWriteCapacityUnits", "ReadThrottleEvents", "WriteThrottleEvents", "ConditionalCheckFailedRequests", "ReturnedItemCount"};//No I18N
    public static String[] ddbTableOperationMetricsWithSumStats = {"ThrottledRequests", "SystemErrors"};//No I18N
    public static String[] ddbIndexSumMetrics = {"ConsumedReadCapacityUnits", "ConsumedWriteCapacityUnits", "ReadThrottleEvents", "WriteThrottleEvents"};//No I18N
    public static String[] ddbIndexMetrics = {"ConsumedReadCapacityUnits", "ConsumedWriteCapacityUnits", "ProvisionedReadCapacityUnits", "ProvisionedWriteCapacityUnits", "ReadThrottleEvents", "WriteThrottleEvents"};//No I18N
    public static String[] ddbStreamsMetrics = {"ReturnedRecordsCount", "ReturnedBytes"};//No I18N
    public static String[] EKSNODECLOUDWATCHMETRICSLIST = {"NodeFileSystemUsage", "NodeNetworkTotalUsage", "NodeRunningContainersCount"};//No I18N
    public static String[] EKSPODCLOUDWATCHMETRICSLIST = {"PodsNetworkTxBytes", "PodsNetworkRxBytes"};//No I18N
}
