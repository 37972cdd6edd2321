package com.calvodex.appmanager.amazon.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.TestDatabase;
import com.adventnet.appmanager.server.framework.datacollection.AMDataCollectionHandler;
import com.adventnet.appmanager.server.framework.datacollection.CustomDCHandler;
import com.adventnet.appmanager.util.DBUtil;
import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClientBuilder;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.MetricDatum;
import com.amazonaws.services.cloudwatch.model.PutMetricDataRequest;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.BlockDeviceMapping;
import com.amazonaws.services.ec2.model.CreateSnapshotRequest;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.CreateVolumeRequest;
import com.amazonaws.services.ec2.model.EbsBlockDevice;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.Tag;
import com.calvodex.appmanager.amazon.comm.EC2Requests;
import com.calvodex.appmanager.amazon.comm.MotoStandIn;

/** An EC2 instance monitor added and polled by the data-collection runner, against the AWS stand-in. */
public class EC2InstanceDataCollectorTest
{
    private static final String REGION = "eu-west-1";
    private List<Instance> instances;

    @BeforeEach
    void setUp() throws Exception
    {
        MotoStandIn.start();
        TestDatabase.create("ec2");
        DBUtil.ec2InstanceOSMapping.clear();
        AMDataCollectionHandler.getInstance().parse("conf/AMDataCollection.xml");
        AmazonEC2 ec2 = MotoStandIn.builder(AmazonEC2ClientBuilder.standard()).withRegion(REGION).build();
        String ami = ec2.describeImages().getImages().stream().filter(i -> i.getPlatform() == null).findFirst().get().getImageId();
        // root volumes made from the image's snapshot, as EC2 makes them
        String volume = ec2.createVolume(new CreateVolumeRequest(8, REGION + "a")).getVolume().getVolumeId();
        String snapshot = ec2.createSnapshot(new CreateSnapshotRequest(volume, "root")).getSnapshot().getSnapshotId();
        instances = ec2.runInstances(new RunInstancesRequest(ami, 2, 2).withInstanceType("t2.micro").withBlockDeviceMappings(
                new BlockDeviceMapping().withDeviceName("/dev/sda1").withEbs(new EbsBlockDevice().withSnapshotId(snapshot).withVolumeSize(8)))).getReservation().getInstances();
        ec2.createTags(new CreateTagsRequest().withResources(instances.get(0).getInstanceId()).withTags(new Tag("Name", "web-1")));
    }

    private Properties args(String accessKey, String instanceId)
    {
        Properties args = new Properties();
        args.setProperty("accessKey", accessKey);
        args.setProperty("Password", MotoStandIn.KEYS.getAWSSecretKey());
        args.setProperty("REGION", REGION);
        args.setProperty("InstanceId", instanceId);
        return args;
    }

    /** Latest data of the monitor: "table|row|attribute" to value. */
    private static Map<String, String> latestData(String resourceId)
    {
        Map<String, String> data = new HashMap<String, String>();
        for (List row : DBUtil.getRows("select TABLENAME, ROWKEY, ATTRIBUTE, VALUE from AM_CUSTOMDC_LATESTDATA where RESOURCEID=" + resourceId))
        {
            data.put(row.get(0) + "|" + row.get(1) + "|" + row.get(2), (String) row.get(3));
        }
        return data;
    }

    @Test
    void addedMonitorIsPolledAndItsInstanceAndVolumeDataStored() throws Exception
    {
        Instance web = instances.get(0);
        String volumeId = web.getBlockDeviceMappings().get(0).getEbs().getVolumeId();
        Date minuteAgo = new Date(System.currentTimeMillis() - 60000);
        AmazonCloudWatch cw = MotoStandIn.builder(AmazonCloudWatchClientBuilder.standard()).withRegion(REGION).build();
        cw.putMetricData(new PutMetricDataRequest().withNamespace("AWS/EC2").withMetricData(new MetricDatum().withMetricName("CPUUtilization")
                .withDimensions(new Dimension().withName("InstanceId").withValue(web.getInstanceId())).withValue(42.5).withTimestamp(minuteAgo)));
        cw.putMetricData(new PutMetricDataRequest().withNamespace("AWS/EBS").withMetricData(new MetricDatum().withMetricName("VolumeIdleTime")
                .withDimensions(new Dimension().withName("VolumeId").withValue(volumeId)).withValue(150.0).withTimestamp(minuteAgo)));

        Properties added = CustomDCHandler.addMonitor("EC2Instance", "web-1", args(MotoStandIn.KEYS.getAWSAccessKeyId(), web.getInstanceId()));
        assertEquals("passed", added.getProperty("authentication"));
        String resourceId = added.getProperty("resourceid");

        CustomDCHandler.pollDueMonitors(System.currentTimeMillis());
        CustomDCHandler.pollDueMonitors(System.currentTimeMillis());

        Map<String, String> data = latestData(resourceId);
        assertEquals(web.getInstanceId(), data.get("||InstanceId"));
        assertEquals("running", data.get("||InstanceState"));
        assertEquals("web-1", data.get("||NameTag"));
        assertEquals("0", data.get("||script_availability"));
        assertEquals("42.5", data.get("||CPUUtilization"));
        assertEquals("null", data.get("||NetworkIn"));
        assertEquals(volumeId, data.get("Volume Details|" + volumeId + "|VolumeId"));
        assertEquals("50.0", data.get("Volume Details|" + volumeId + "|VolumeIdleTime"));
        assertEquals("-", data.get("Volume Details|" + volumeId + "|VolumeQueueLength"));
        assertEquals(Collections.singletonList(List.of("1", "5")), DBUtil.getRows("select AVAILABILITY, HEALTH from AM_ManagedObjectData where RESID=" + resourceId));
        assertEquals("-", DBUtil.getSingleDataFromDB("select INSTANCEOS from AM_Amazon_EC2InstanceOSMAPPING where RESOURCEID=" + resourceId));
    }

    @Test
    void stoppedInstanceReportsDown() throws Exception
    {
        String instanceId = instances.get(1).getInstanceId();
        String resourceId = CustomDCHandler.addMonitor("EC2Instance", "db-1", args(MotoStandIn.KEYS.getAWSAccessKeyId(), instanceId)).getProperty("resourceid");
        EC2Requests.stopInstances(MotoStandIn.builder(AmazonEC2ClientBuilder.standard()), REGION, Collections.singletonList(instanceId));

        CustomDCHandler.pollMonitor(Integer.parseInt(resourceId), "EC2Instance");

        Map<String, String> data = latestData(resourceId);
        assertEquals("1", data.get("||script_availability"));
        assertEquals("stopped", data.get("||InstanceState"));
        assertEquals("The instance is not running.", data.get("||script_message"));
        assertNull(data.get("||CPUUtilization"));
        assertEquals("0", DBUtil.getSingleDataFromDB("select AVAILABILITY from AM_ManagedObjectData where RESID=" + resourceId));
    }

    /** An instance looked for in another region: the collector answers the service's error only, and the poll is stored down. */
    @Test
    void wrongRegionIsStoredDown() throws Exception
    {
        Properties args = args(MotoStandIn.KEYS.getAWSAccessKeyId(), instances.get(0).getInstanceId());
        args.setProperty("REGION", "us-west-2");
        String resourceId = CustomDCHandler.addMonitor("EC2Instance", "web-1", args).getProperty("resourceid");

        CustomDCHandler.pollMonitor(Integer.parseInt(resourceId), "EC2Instance");

        assertEquals("0", DBUtil.getSingleDataFromDB("select AVAILABILITY from AM_ManagedObjectData where RESID=" + resourceId));
        assertEquals("The request failed: The instance ID '" + args.getProperty("InstanceId") + "' does not exist", latestData(resourceId).get("||custom_dc_error_message"));
    }

    @Test
    void badKeyFailsTheCheckAndAddsNoMonitor() throws Exception
    {
        MotoStandIn.checkKeys(true);
        try
        {
            Properties result = CustomDCHandler.addMonitor("EC2Instance", "web-1", args("AKIABADBADBADBADBAD1", instances.get(0).getInstanceId()));
            assertEquals("failed", result.getProperty("authentication"));
            assertTrue(result.getProperty("error").contains("Status Code: 403"), result.getProperty("error"));
            assertNull(result.getProperty("resourceid"));
            assertEquals("0", DBUtil.getSingleDataFromDB("select count(*) from AM_ManagedObject"));

            String output = new EC2InstanceDataCollector().callMain(args("AKIABADBADBADBADBAD1", instances.get(0).getInstanceId()));
            assertTrue(output.startsWith("script_availability=1\n"), output);
            assertTrue(output.contains("script_message=Authentication failed: ") && output.contains("Status Code: 403"), output);
        }
        finally
        {
            MotoStandIn.checkKeys(false);
        }
    }
}
