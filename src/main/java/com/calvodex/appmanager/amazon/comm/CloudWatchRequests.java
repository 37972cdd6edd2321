package com.calvodex.appmanager.amazon.comm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import com.adventnet.appmanager.logging.AMLog;
import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClientBuilder;
import com.amazonaws.services.cloudwatch.model.Datapoint;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.DimensionFilter;
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsRequest;
import com.amazonaws.services.cloudwatch.model.ListMetricsRequest;
import com.amazonaws.services.cloudwatch.model.Metric;
import com.amazonaws.services.ec2.model.Instance;

/** CloudWatch reads of the AWS monitors (GetMetricStatistics and ListMetrics). */
public class CloudWatchRequests
{
    private static final String[] EC2_METRICS = {"CPUUtilization", "NetworkIn", "NetworkOut", "DiskReadOps", "DiskWriteOps"};//No I18N
    private static final String[] EBS_SUM_METRICS = {"VolumeIdleTime", "VolumeReadBytes", "VolumeWriteBytes", "VolumeReadOps", "VolumeWriteOps"};//No I18N
    private static final String[] EBS_AVERAGE_METRICS = {"VolumeQueueLength", "VolumeTotalWriteTime", "VolumeTotalReadTime"};//No I18N

    /** The metric's datapoints of the last windowMinutes, oldest first. */
    static List<Datapoint> getDatapoints(AmazonCloudWatch cw, String namespace, String metric, Collection<Dimension> dimensions, int period, int windowMinutes, String statistic)
    {
        Date end = new Date();
        GetMetricStatisticsRequest request = new GetMetricStatisticsRequest().withNamespace(namespace).withMetricName(metric).withDimensions(dimensions)
                .withStartTime(new Date(end.getTime() - windowMinutes * 60 * 1000L)).withEndTime(end).withPeriod(period).withStatistics(statistic);
        List<Datapoint> points = new ArrayList<Datapoint>(cw.getMetricStatistics(request).getDatapoints());
        points.sort(Comparator.comparing(Datapoint::getTimestamp));
        return points;
    }

    static Double statisticValue(Datapoint point, String statistic)
    {
        switch (statistic)
        {
            case "Sum"://No I18N
                return point.getSum();
            case "Minimum"://No I18N
                return point.getMinimum();
            case "Maximum"://No I18N
                return point.getMaximum();
            case "SampleCount"://No I18N
                return point.getSampleCount();
            default:
                return point.getAverage();
        }
    }

    /** The newest datapoint's value (recent) or the average of the window's datapoints; null when there is none. */
    public static Double getMetricValue(AmazonCloudWatch cw, String namespace, String metric, Collection<Dimension> dimensions, int period, int windowMinutes, String statistic, boolean recent)
    {
        List<Datapoint> points = getDatapoints(cw, namespace, metric, dimensions, period, windowMinutes, statistic);
        if (points.isEmpty())
        {
            return null;
        }
        if (recent)
        {
            return statisticValue(points.get(points.size() - 1), statistic);
        }
        double sum = 0;
        for (Datapoint p : points)
        {
            sum += statisticValue(p, statistic);
        }
        return sum / points.size();
    }

    /** A DynamoDB metric of a table (and of a global secondary index, operation or stream when given) over the interval (minutes). */
    public static Double getDynamoDBMetric(AmazonCloudWatch cw, String metric, String tableName, String indexName, String operation, String streamLabel, int interval, String statistic)
    {
        List<Dimension> dims = new ArrayList<Dimension>();
        dims.add(new Dimension().withName("TableName").withValue(tableName));//No I18N
        if (indexName != null)
        {
            dims.add(new Dimension().withName("GlobalSecondaryIndexName").withValue(indexName));//No I18N
        }
        if (operation != null)
        {
            dims.add(new Dimension().withName("Operation").withValue(operation));//No I18N
        }
        if (streamLabel != null)
        {
            dims.add(new Dimension().withName("StreamLabel").withValue(streamLabel));//No I18N
        }
        return getMetricValue(cw, "AWS/DynamoDB", metric, dims, Math.max(interval, 1) * 60, Math.max(interval, 5), statistic, true);//No I18N
    }

    /** The CloudWatch agent metrics of the instance (namespace CWAgent), with the dimensions the agent reported. */
    private static List<Metric> listAgentMetrics(AmazonCloudWatch cw, String metric, String instanceId)
    {
        return cw.listMetrics(new ListMetricsRequest().withNamespace("CWAgent").withMetricName(metric)//No I18N
                .withDimensions(new DimensionFilter().withName("InstanceId").withValue(instanceId))).getMetrics();//No I18N
    }

    /** Memory metrics of the CloudWatch agent: mem_total, mem_used, swap_used_percent (Linux) or the Windows memory counters; empty without the agent. */
    public static HashMap<String, Double> getCloudMetricsForMemory(AmazonCloudWatchClientBuilder builder, String region, String instanceId, Instance instance, boolean isLinux)
    {
        HashMap<String, Double> values = new HashMap<String, Double>();
        String[] names = isLinux ? new String[] {"mem_total", "mem_used", "swap_used_percent"} : new String[] {"Memory Available MBytes", "Memory % Committed Bytes In Use"};//No I18N
        AmazonCloudWatch cw = builder.withRegion(region).build();
        try
        {
            for (String name : names)
            {
                for (Metric m : listAgentMetrics(cw, name, instanceId))
                {
                    Double value = getMetricValue(cw, "CWAgent", name, m.getDimensions(), 60, 15, "Average", true);//No I18N
                    if (value != null)
                    {
                        values.put(name, value);
                        break;
                    }
                }
            }
        }
        finally
        {
            cw.shutdown();
        }
        return values;
    }

    /** Disk usage per disk from the CloudWatch agent, as the "Disk Details" table (Disk, DiskUtilization in %). */
    public static StringBuilder getCloudMetricsForVolume(AmazonCloudWatchClientBuilder builder, String region, String instanceId, Instance instance, boolean isLinux)
    {
        StringBuilder rows = new StringBuilder();
        String name = isLinux ? "disk_used_percent" : "LogicalDisk % Free Space";//No I18N
        String diskDimension = isLinux ? "path" : "instance";//No I18N
        AmazonCloudWatch cw = builder.withRegion(region).build();
        try
        {
            for (Metric m : listAgentMetrics(cw, name, instanceId))
            {
                Double value = getMetricValue(cw, "CWAgent", name, m.getDimensions(), 60, 15, "Average", true);//No I18N
                for (Dimension d : m.getDimensions())
                {
                    if (value != null && diskDimension.equals(d.getName()))
                    {
                        rows.append(d.getValue()).append("\t|").append(isLinux ? value : 100 - value).append('\n');
                    }
                }
            }
        }
        finally
        {
            cw.shutdown();
        }
        StringBuilder table = new StringBuilder();
        if (rows.length() > 0)
        {
            table.append("<--table Disk Details starts-->\nDisk\t|DiskUtilization\n").append(rows).append("<--table Disk Details ends-->\n");//No I18N
        }
        return table;
    }

    /** The newest 5-minute values of the instance's AWS/EC2 metrics (CPUUtilization average, the others sums); a metric with no data is left out. */
    public static HashMap<String, Double> getAllInstanceMetrics(AmazonCloudWatchClientBuilder builder, String region, String instanceId)
    {
        HashMap<String, Double> values = new HashMap<String, Double>();
        List<Dimension> dims = new ArrayList<Dimension>();
        dims.add(new Dimension().withName("InstanceId").withValue(instanceId));//No I18N
        AmazonCloudWatch cw = builder.withRegion(region).build();
        try
        {
            for (String metric : EC2_METRICS)
            {
                Double value = getMetricValue(cw, "AWS/EC2", metric, dims, 300, 20, "CPUUtilization".equals(metric) ? "Average" : "Sum", true);//No I18N
                if (value != null)
                {
                    values.put(metric, value);
                }
            }
        }
        finally
        {
            cw.shutdown();
        }
        AMLog.debug("CloudWatchRequests.getAllInstanceMetrics " + instanceId + " " + region + ": " + values);//No I18N
        return values;
    }

    /** The volume's AWS/EBS 5-minute values of the last 30 minutes, metric to time to value (every metric present, empty without data). */
    public static HashMap<String, HashMap<Date, Double>> getAllVolumeMetrics(AmazonCloudWatchClientBuilder builder, String region, String volumeId)
    {
        HashMap<String, HashMap<Date, Double>> values = new HashMap<String, HashMap<Date, Double>>();
        List<Dimension> dims = new ArrayList<Dimension>();
        dims.add(new Dimension().withName("VolumeId").withValue(volumeId));//No I18N
        AmazonCloudWatch cw = builder.withRegion(region).build();
        try
        {
            for (String[] metrics : new String[][] {EBS_SUM_METRICS, EBS_AVERAGE_METRICS})
            {
                String statistic = metrics == EBS_SUM_METRICS ? "Sum" : "Average";//No I18N
                for (String metric : metrics)
                {
                    HashMap<Date, Double> series = new HashMap<Date, Double>();
                    for (Datapoint p : getDatapoints(cw, "AWS/EBS", metric, dims, 300, 30, statistic))//No I18N
                    {
                        series.put(p.getTimestamp(), statisticValue(p, statistic));
                    }
                    values.put(metric, series);
                }
            }
        }
        finally
        {
            cw.shutdown();
        }
        return values;
    }
}
