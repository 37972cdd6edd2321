package com.calvodex.appmanager.amazon.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.TestDatabase;
import com.adventnet.appmanager.util.DBUtil;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.CreateSubnetRequest;
import com.amazonaws.services.ec2.model.CreateVpcRequest;
import com.amazonaws.services.eks.model.CreateClusterRequest;
import com.amazonaws.services.eks.model.VpcConfigRequest;
import com.amazonaws.services.kinesis.model.CreateStreamRequest;
import com.calvodex.appmanager.amazon.comm.MotoStandIn;
import com.calvodex.appmanager.amazon.comm.ServicesRequests;

/** The AWS usage inventory counted from the AWS stand-in and kept in METRACK_CLOUD. */
public class AWSInventoryTest
{
    @Test
    void countsAreStoredOnceADay() throws Exception
    {
        MotoStandIn.start();
        TestDatabase.create("awsinventory");
        for (String flag : new String[] {"usagestatistics", "cloudUsageStatistics", "am.amazon.fetch.inventory"})
        {
            DBUtil.insertOrUpdateGlobalConfigValue(flag, "true");
        }
        String region = "eu-central-1";
        AmazonEC2 ec2 = MotoStandIn.builder(AmazonEC2ClientBuilder.standard()).withRegion(region).build();
        String vpc = ec2.createVpc(new CreateVpcRequest("10.2.0.0/16")).getVpc().getVpcId();
        String subnet = ec2.createSubnet(new CreateSubnetRequest(vpc, "10.2.1.0/24")).getSubnet().getSubnetId();
        ServicesRequests.getAmazonEKSClientBuilder(MotoStandIn.KEYS).withRegion(region).build().createCluster(new CreateClusterRequest().withName("k8s")
                .withRoleArn("arn:aws:iam::123456789012:role/eks").withResourcesVpcConfig(new VpcConfigRequest().withSubnetIds(subnet)));
        System.setProperty("com.amazonaws.sdk.disableCbor", "true");
        ServicesRequests.getAmazonKinesisClientBuilder(MotoStandIn.KEYS).withRegion(region).build().createStream(new CreateStreamRequest().withStreamName("clicks").withShardCount(1));
        String[] regions = {region, "eu-west-3"};

        new AWSInventory(MotoStandIn.KEYS, regions, 7, region).checkAndUpdateMeTrack();
        System.setProperty("com.amazonaws.sdk.disableCbor", "true");
        ServicesRequests.getAmazonKinesisClientBuilder(MotoStandIn.KEYS).withRegion(region).build().createStream(new CreateStreamRequest().withStreamName("orders").withShardCount(1));
        new AWSInventory(MotoStandIn.KEYS, regions, 7, region).checkAndUpdateMeTrack();

        JSONArray stored = new JSONArray(DBUtil.getSingleDataFromDB("select VALUE from METRACK_CLOUD where NAME='AmazonInventory'"));
        assertEquals(1, stored.length());
        JSONObject counts = stored.getJSONObject(0);
        assertEquals(7, counts.getInt("ResourceId"));
        assertEquals(1, counts.getInt("EKS"));
        assertEquals(1, counts.getInt("Kinesis"));
        assertEquals(0, counts.getInt("RedShift"));
        assertEquals(0, counts.getInt("ElastiCache"));
        assertEquals(0, counts.getInt("CloudFront"));
    }
}
