package com.calvodex.appmanager.amazon.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.FormatUtil;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.model.GetCallerIdentityRequest;
import com.calvodex.appmanager.amazon.comm.CloudWatchRequests;
import com.calvodex.appmanager.amazon.comm.ServicesRequests;
import com.calvodex.appmanager.amazon.datacollection.CloudWatchInstance;

/** Shared helpers of the AWS monitors: the key check, ARN parsing and CloudWatch reads from a metric spec. */
public class AWSUtil
{
    private static final AWSUtil awsUtil = new AWSUtil();

    public static AWSUtil getInstance()
    {
        return awsUtil;
    }

    /**
     * Checks the monitor's keys (accessKey, Password) in its REGION with an STS GetCallerIdentity call. The answer holds
     * "authentication" (passed or failed) and "error" (the reason; empty when passed).
     */
    public Properties CheckAuthentication(Properties props)
    {
        Properties result = new Properties();
        result.setProperty("authentication", "failed");//No I18N
        String accessKey = props.getProperty("accessKey");//No I18N
        String secretKey = props.getProperty("Password");//No I18N
        String region = props.getProperty("REGION");//No I18N
        if (isBlank(accessKey) || isBlank(secretKey) || isBlank(region))
        {
            result.setProperty("error", FormatUtil.getString("am.webclient.amazon.main.customdc.invalidargs"));//No I18N
            return result;
        }
        AWSSecurityTokenService sts = null;
        try
        {
            sts = ServicesRequests.getSTSClientBuilder(new BasicAWSCredentials(accessKey.trim(), secretKey.trim())).withRegion(region.trim()).build();
            sts.getCallerIdentity(new GetCallerIdentityRequest());
            result.setProperty("authentication", "passed");//No I18N
            result.setProperty("error", "");
        }
        catch (AmazonServiceException e)
        {
            result.setProperty("error", e.getErrorMessage() != null ? e.getErrorMessage() : e.getMessage());//No I18N
        }
        catch (AmazonClientException e)
        {
            result.setProperty("error", FormatUtil.getString("am.amazon.authfailed.proxymsg"));//No I18N
        }
        catch (Exception e)
        {
            result.setProperty("error", String.valueOf(e.getMessage()));//No I18N
        }
        finally
        {
            if (sts != null)
            {
                sts.shutdown();
            }
        }
        if (!"passed".equals(result.getProperty("authentication")))//No I18N
        {
            AMLog.debug("AWSUtil.CheckAuthentication: region " + region + ": " + result.getProperty("error"));//No I18N
        }
        return result;
    }

    private static boolean isBlank(String value)
    {
        return value == null || value.trim().isEmpty();
    }

    /** The region of an ARN (arn:partition:service:region:account:resource), null when the text is no ARN. */
    public static String parseRegionCodeFromARN(String arn)
    {
        String[] parts = arn == null ? new String[0] : arn.split(":");
        return parts.length > 4 && "arn".equals(parts[0]) ? parts[3] : null;//No I18N
    }

    public static <T> Collection<T> nullSafe(Collection<T> values)
    {
        return values == null ? Collections.<T>emptyList() : values;
    }

    /** Whether the monitor asks that a deleted (terminated) resource raise no down alert (argument stopAlertForDeletedResource). */
    public static boolean checkIfAlertStoppedForDeletedResource(Properties props)
    {
        return "true".equalsIgnoreCase(props.getProperty("stopAlertForDeletedResource"));//No I18N
    }

    /** The output line of the monitor's error message attribute ("-" when there is no error). */
    public static String getMonitorErrorMessage(int messageType, String message)
    {
        return "MonitorErrorMessage=" + (message == null ? "-" : message);//No I18N
    }

    /**
     * Reads the metrics of a JSON spec list ([{Namespace, Name, Dimensions, Stats, Period, MappingName, TableID,
     * PrimaryColumn, isRecentDataPointNeeded}]) whose MappingName is in mappingNames, over the last poll interval
     * (minutes). Scalar: "MappingName=value" lines. Otherwise the PrimaryColumn dimension holds a comma list, and each
     * of its values is a row of table TableID. A metric with no datapoint is -1; isRecentDataPointNeeded "Yes" takes
     * the newest datapoint, else the average of the interval's datapoints.
     */
    public static CloudWatchInstance fetchCloudwatchMetrics(AWSCredentials credentials, String region, int pollInterval, String serviceType, HashMap<String, String> dimensions, boolean isScalar, String metricSpec, List<String> mappingNames)
    {
        StringBuilder scalarOutput = new StringBuilder();
        HashMap<String, HashMap<String, HashMap<String, Double>>> tables = new HashMap<String, HashMap<String, HashMap<String, Double>>>();
        AmazonCloudWatch cw = ServicesRequests.getCloudWatchBuilder(credentials).withRegion(region).build();
        try
        {
            JSONArray specs = new JSONArray(metricSpec);
            for (int i = 0; i < specs.length(); i++)
            {
                JSONObject spec = specs.getJSONObject(i);
                String mappingName = spec.getString("MappingName");//No I18N
                if (!mappingNames.contains(mappingName))
                {
                    continue;
                }
                JSONArray dimNames = spec.getJSONArray("Dimensions");//No I18N
                String primary = isScalar ? null : spec.getString("PrimaryColumn");//No I18N
                String[] rows = primary == null ? new String[] {null} : dimensions.get(primary).split(",");
                for (String row : rows)
                {
                    Map<String, String> dims = new HashMap<String, String>(dimensions);
                    if (row != null)
                    {
                        dims.put(primary, row.trim());
                    }
                    List<Dimension> metricDims = new ArrayList<Dimension>();
                    for (int d = 0; d < dimNames.length(); d++)
                    {
                        metricDims.add(new Dimension().withName(dimNames.getString(d)).withValue(dims.get(dimNames.getString(d))));
                    }
                    Double value = CloudWatchRequests.getMetricValue(cw, spec.getString("Namespace"), spec.getString("Name"), metricDims, spec.optInt("Period", 60), Math.max(pollInterval, 5), spec.getString("Stats"), "yes".equalsIgnoreCase(spec.optString("isRecentDataPointNeeded")));//No I18N
                    value = value == null ? -1.0 : value;
                    if (row == null)
                    {
                        scalarOutput.append(mappingName).append('=').append(value).append('\n');
                    }
                    else
                    {
                        tables.computeIfAbsent(spec.getString("TableID"), k -> new HashMap<String, HashMap<String, Double>>()).computeIfAbsent(row.trim(), k -> new HashMap<String, Double>()).put(mappingName, value);//No I18N
                    }
                }
            }
        }
        finally
        {
            cw.shutdown();
        }
        AMLog.debug("AWSUtil.fetchCloudwatchMetrics " + serviceType + " " + region + " " + dimensions + ": " + scalarOutput + tables);//No I18N
        return new CloudWatchInstance(scalarOutput.toString(), tables);
    }
}
