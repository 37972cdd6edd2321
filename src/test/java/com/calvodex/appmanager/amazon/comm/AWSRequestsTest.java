/*
 * Each test creates resources directly with SDK clients, built through MotoStandIn.builder or the
 * ServicesRequests builders with MotoStandIn.KEYS, and then reads them back through the project's
 * request classes. Most readers take a list of regions and return results keyed by region.
 * Resources are only ever made in us-west-2, so anything reported for us-east-1 would show a
 * mix-up between regions. The last tests cover paging, the ENDPOINT_SETTING request handler, and
 * memory conversion under a locale that writes decimals with a comma.
 */
package com.calvodex.appmanager.amazon.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClientBuilder;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.MetricDatum;
import com.amazonaws.services.cloudwatch.model.PutMetricDataRequest;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.CreateSubnetRequest;
import com.amazonaws.services.ec2.model.CreateVpcRequest;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ecs.model.CreateClusterRequest;
import com.amazonaws.services.eks.model.VpcConfigRequest;
import com.amazonaws.services.elasticbeanstalk.model.CreateApplicationRequest;
import com.amazonaws.services.elasticbeanstalk.model.CreateEnvironmentRequest;
import com.amazonaws.services.elasticloadbalancingv2.model.CreateLoadBalancerRequest;
import com.amazonaws.services.elasticloadbalancingv2.model.LoadBalancer;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClientBuilder;
import com.amazonaws.services.identitymanagement.model.CreateRoleRequest;
import com.amazonaws.services.lambda.model.CreateFunctionRequest;
import com.amazonaws.services.lambda.model.FunctionCode;
import com.amazonaws.services.rds.AmazonRDSClientBuilder;
import com.amazonaws.services.rds.model.CreateDBInstanceRequest;

/** The AWS request wrappers against the AWS stand-in: resource lists per region, instance actions, missing resources, CloudWatch reads. */
public class AWSRequestsTest
{
    private static final String REGION = "us-west-2";
    /**
     * us-east-1 stays empty in every test and is listed only to check that readers keep regions
     * apart.
     */
    private static final String[] REGIONS = {"us-east-1", REGION};

    @BeforeEach
    void setUp()
    {
        // Runs before every test and before any client is built through MotoStandIn.
        MotoStandIn.start();
    }

    @Test
    void resourcesAreListedPerRegion() throws Exception
    {
        AmazonEC2 ec2 = MotoStandIn.builder(AmazonEC2ClientBuilder.standard()).withRegion(REGION).build();
        // The first listed image is used, so no fixed image id is needed.
        String ami = ec2.describeImages().getImages().get(0).getImageId();
        // RunInstancesRequest(ami, 2, 2) asks for at least and at most two instances, which come
        // back as one reservation; the listing below counts 2 instances in 1 reservation.
        ec2.runInstances(new RunInstancesRequest(ami, 2, 2));
        String vpc = ec2.createVpc(new CreateVpcRequest("10.1.0.0/16")).getVpc().getVpcId();
        // Subnets are made in zones a and b because the EKS cluster and the load balancer below
        // are both given the pair.
        String subnetA = ec2.createSubnet(new CreateSubnetRequest(vpc, "10.1.1.0/24").withAvailabilityZone(REGION + "a")).getSubnet().getSubnetId();
        String subnetB = ec2.createSubnet(new CreateSubnetRequest(vpc, "10.1.2.0/24").withAvailabilityZone(REGION + "b")).getSubnet().getSubnetId();
        MotoStandIn.builder(AmazonRDSClientBuilder.standard()).withRegion(REGION).build().createDBInstance(new CreateDBInstanceRequest("orders-db", 20, "db.t3.micro", "postgres", "admin", "secret123"));
        // The role ARN is used by both the Lambda function and the EKS cluster.
        String role = MotoStandIn.builder(AmazonIdentityManagementClientBuilder.standard()).withRegion(REGION).build().createRole(new CreateRoleRequest().withRoleName("lambda-role")
                .withAssumeRolePolicyDocument("{\"Version\":\"2012-10-17\",\"Statement\":[]}")).getRole().getArn();
        // The function is created through ServicesRequests' own Lambda builder, so the listing
        // reads data written by the same builder the wrappers use.
        ServicesRequests.getLambdaClientBuilder(MotoStandIn.KEYS).withRegion(REGION).build().createFunction(new CreateFunctionRequest().withFunctionName("resize").withRuntime("python3.11")
                .withRole(role).withHandler("main.handler").withCode(new FunctionCode().withZipFile(ByteBuffer.wrap(new byte[] {'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}))));
        ServicesRequests.getAmazonSQSClientBuilder(MotoStandIn.KEYS).withRegion(REGION).build().createQueue("jobs");
        MotoStandIn.builder(AmazonDynamoDBClientBuilder.standard()).withRegion(REGION).build().createTable(new CreateTableRequest().withTableName("users")
                .withAttributeDefinitions(new AttributeDefinition("id", "S")).withKeySchema(new KeySchemaElement("id", KeyType.HASH)).withProvisionedThroughput(new ProvisionedThroughput(1L, 1L)));
        ServicesRequests.getAmazonECSClientBuilder(MotoStandIn.KEYS).withRegion(REGION).build().createCluster(new CreateClusterRequest().withClusterName("web"));
        ServicesRequests.getAmazonEKSClientBuilder(MotoStandIn.KEYS).withRegion(REGION).build().createCluster(new com.amazonaws.services.eks.model.CreateClusterRequest().withName("k8s")
                .withRoleArn(role).withResourcesVpcConfig(new VpcConfigRequest().withSubnetIds(subnetA, subnetB)));
        ServicesRequests.getAmazonELBBuilder(MotoStandIn.KEYS).withRegion(REGION).build().createLoadBalancer(new CreateLoadBalancerRequest().withName("front").withSubnets(subnetA, subnetB));
        com.amazonaws.services.elasticbeanstalk.AWSElasticBeanstalk eb = ServicesRequests.getAmazonElasticBeanstalkClientBuilder(MotoStandIn.KEYS).withRegion(REGION).build();
        eb.createApplication(new CreateApplicationRequest("shop"));
        eb.createEnvironment(new CreateEnvironmentRequest("shop", "shop-prod").withSolutionStackName("64bit Amazon Linux 2 v3.5.0 running Python 3.8"));

        // getAllInstances walks both regions, and only us-west-2 holds instances, so exactly one
        // reservation is returned.
        List<Reservation> reservations = new EC2Requests().getAllInstances(MotoStandIn.builder(AmazonEC2ClientBuilder.standard()), REGIONS);
        assertEquals(2, reservations.get(0).getInstances().size());
        assertEquals(1, reservations.size());
        assertEquals(Collections.singletonList("orders-db"), new RDSRequests().getRdsInstances(MotoStandIn.builder(AmazonRDSClientBuilder.standard()), REGIONS).stream().map(d -> d.getDBInstanceIdentifier()).collect(Collectors.toList()));
        assertEquals("resize", new LambdaRequests().getAllFunctions(MotoStandIn.KEYS, REGIONS, 1).get(REGION).get(0).getFunctionName());
        Map<String, List<String>> queues = new SQSRequests().getListOfSQSQueues(MotoStandIn.KEYS, REGIONS, 1);
        // Queue URLs end with the queue name. A region with no queues is left out of the map
        // rather than mapped to an empty list.
        assertTrue(queues.get(REGION).get(0).endsWith("/jobs"), queues.toString());
        assertFalse(queues.containsKey("us-east-1"), queues.toString());
        assertEquals(Collections.singletonList("users"), new DynamoDBRequests().getAllDynamoDBTables(MotoStandIn.builder(AmazonDynamoDBClientBuilder.standard()), REGIONS).get(REGION));
        assertTrue(new ECSRequests().listAllClusters(REGIONS, MotoStandIn.KEYS, 1).get(REGION).get(0).endsWith("cluster/web"));
        assertEquals(Collections.singletonList("k8s"), new EKSRequests().listAllClusters(REGIONS, MotoStandIn.KEYS, 1).get(REGION));
        LoadBalancer lb = new ELBRequests().getListOfLoadBalancers(MotoStandIn.KEYS, REGIONS, 1).get(REGION).get(0);
        assertEquals("front", lb.getLoadBalancerName());
        // describeLoadBalancer is given the ARN and name found by the listing and must find the
        // same balancer again.
        assertEquals("front", ELBRequests.describeLoadBalancer(MotoStandIn.KEYS, REGION, lb.getLoadBalancerArn(), "front", 1).getLoadBalancerName());
        assertEquals("shop-prod", new BeanstalkRequests().getAllEnvironments(MotoStandIn.KEYS, REGIONS, 1).get(REGION).get(0).getEnvironmentName());
    }

    @Test
    void instanceActionsChangeItsState() throws Throwable
    {
        AmazonEC2ClientBuilder builder = MotoStandIn.builder(AmazonEC2ClientBuilder.standard());
        AmazonEC2 ec2 = builder.withRegion(REGION).build();
        String id = ec2.runInstances(new RunInstancesRequest(ec2.describeImages().getImages().get(0).getImageId(), 1, 1)).getReservation().getInstances().get(0).getInstanceId();
        List<String> ids = Collections.singletonList(id);

        // stopInstances returns state changes, so it reports stopping while the later describe
        // already reports stopped. startInstances likewise reports pending.
        assertEquals("stopping", EC2Requests.stopInstances(builder, REGION, ids).get(0).getCurrentState().getName());
        assertEquals("stopped", EC2Requests.getInstanceDetailsOfInstance(builder, REGION, id, "1").getState().getName());
        assertEquals("pending", EC2Requests.startInstances(builder, REGION, ids).get(0).getCurrentState().getName());
        // Reboot returns nothing to check, so the describe after it must show running.
        EC2Requests.rebootInstances(builder, REGION, ids);
        assertEquals("running", EC2Requests.getInstanceDetailsOfInstance(builder, REGION, id, "1").getState().getName());
        assertEquals(id, EC2Requests.getConsoleOutput(builder, REGION, id).getInstanceId());
    }

    @Test
    void missingResourcesComeBackAsTheErrorPlaceholders() throws Exception
    {
        // Wrappers do not throw on missing resources. They return objects that carry the error
        // name in an otherwise unrelated field: keyName for EC2, engine for RDS, tableStatus for
        // DynamoDB, role for Lambda and scheme for ELB.
        Instance instance = EC2Requests.getInstanceDetailsOfInstance(MotoStandIn.builder(AmazonEC2ClientBuilder.standard()), REGION, "i-0123456789abcdef0", "1");
        assertEquals("AmazonServiceException", instance.getKeyName());
        // The EC2 result also carries a non-null client token.
        assertNotNull(instance.getClientToken());
        assertEquals("DBInstanceNotFoundException", RDSRequests.getDBInstance(MotoStandIn.builder(AmazonRDSClientBuilder.standard()), REGION, "gone-db", 1).getEngine());
        // The RDS cluster lookup differs from the rest and returns null for a missing cluster.
        assertNull(RDSRequests.getDBClusterInstance(MotoStandIn.builder(AmazonRDSClientBuilder.standard()), REGION, "gone-cluster"));
        assertEquals("ResourceNotFoundException", DynamoDBRequests.getTableDescription(MotoStandIn.builder(AmazonDynamoDBClientBuilder.standard()), REGION, "gone", 1).getTableStatus());
        assertEquals("LambdaFunctionNotFound", LambdaRequests.describeLambdaFunction(MotoStandIn.KEYS, REGION, "gone", "gone", "1").getConfiguration().getRole());
        String queueUrl = ServicesRequests.getAmazonSQSClientBuilder(MotoStandIn.KEYS).withRegion(REGION).build().createQueue("jobs").getQueueUrl();
        // An existing, empty queue reports ApproximateNumberOfMessages as the string "0".
        assertEquals("0", SQSRequests.getQueueAttributes(MotoStandIn.KEYS, queueUrl, REGION, 1).get("ApproximateNumberOfMessages"));
        // the stand-in's error code is not the one the SDK maps to QueueDoesNotExistException, so only the text is checked
        assertEquals(Collections.singletonList("The specified queue does not exist."), List.copyOf(SQSRequests.getQueueAttributes(MotoStandIn.KEYS, queueUrl.replace("/jobs", "/gone"), REGION, 1).values()));
        // The ARN names a balancer that was never created.
        assertEquals("LoadBalancerNotFound", ELBRequests.describeLoadBalancer(MotoStandIn.KEYS, REGION, "arn:aws:elasticloadbalancing:" + REGION + ":123456789012:loadbalancer/app/gone/50dc6c495c0c9188", "gone", 1).getScheme());
        // For ECS, EKS and Beanstalk, a missing resource makes these check methods return true.
        assertTrue(ECSRequests.isInactiveCluster("arn:aws:ecs:" + REGION + ":123456789012:cluster/gone", MotoStandIn.KEYS, "gone", 1));
        // The EKS check takes the cluster as region###name.
        assertTrue(EKSRequests.isDeletedOrFailedCluster(REGION + "###gone", MotoStandIn.KEYS, "gone", 1));
        assertTrue(BeanstalkRequests.isTerminatedEnvironment("arn:aws:elasticbeanstalk:" + REGION + ":123456789012:environment/shop/gone", MotoStandIn.KEYS, "gone", 1));
    }

    @Test
    void cloudWatchValuesReachTheEKSAndDynamoDBReaders()
    {
        AmazonCloudWatch cw = MotoStandIn.builder(AmazonCloudWatchClientBuilder.standard()).withRegion(REGION).build();
        // Points are stamped a minute in the past so they fall inside the look-back window the
        // readers are given.
        Date minuteAgo = new Date(System.currentTimeMillis() - 60000);
        for (String[] point : new String[][] {{"node-a", "12.5"}, {"node-b", "40.0"}})
        {
            cw.putMetricData(new PutMetricDataRequest().withNamespace("ContainerInsights").withMetricData(new MetricDatum().withMetricName("node_filesystem_utilization")
                    .withDimensions(new Dimension().withName("ClusterName").withValue("k8s"), new Dimension().withName("NodeName").withValue(point[0]))
                    .withValue(Double.valueOf(point[1])).withTimestamp(minuteAgo)));
        }
        cw.putMetricData(new PutMetricDataRequest().withNamespace("ContainerInsights").withMetricData(new MetricDatum().withMetricName("cluster_failed_node_count")
                .withDimensions(new Dimension().withName("ClusterName").withValue("k8s")).withValue(1.0).withTimestamp(minuteAgo)));
        cw.putMetricData(new PutMetricDataRequest().withNamespace("AWS/DynamoDB").withMetricData(new MetricDatum().withMetricName("ConsumedReadCapacityUnits")
                .withDimensions(new Dimension().withName("TableName").withValue("users")).withValue(30.0).withTimestamp(minuteAgo)));

        // Node names are passed as one comma-separated string, and the result maps each node to
        // its metric values. A metric with no data, such as running containers, reads -1.0.
        HashMap<String, HashMap<String, Double>> nodes = EKSRequests.getCwMetricsForNode("k8s", REGION, MotoStandIn.KEYS, 5, "node-a,node-b", 1);
        assertEquals(12.5, nodes.get("node-a").get("NodeFileSystemUsage"));
        assertEquals(40.0, nodes.get("node-b").get("NodeFileSystemUsage"));
        assertEquals(-1.0, nodes.get("node-a").get("NodeRunningContainersCount"));
        // The failed-node count comes back as text, name=value followed by a newline.
        assertEquals("FailedNodeCount=1.0\n", EKSRequests.getCwClusterFailedNodeCount("k8s", REGION, MotoStandIn.KEYS, 5, 1));
        // The DynamoDB reader differs from the EKS one: a metric with no data stays in the map
        // with a null value rather than -1.0.
        HashMap<String, Double> table = DynamoDBRequests.getTableMetrics(MotoStandIn.builder(AmazonCloudWatchClientBuilder.standard()), "users", REGION, 5, false);
        assertEquals(30.0, table.get("ConsumedReadCapacityUnits"));
        assertTrue(table.containsKey("QueryReturnedItemCount"));
        assertNull(table.get("QueryReturnedItemCount"));
    }

    @Test
    void loadBalancersBeyondTheFirstPageAreListed()
    {
        AmazonEC2 ec2 = MotoStandIn.builder(AmazonEC2ClientBuilder.standard()).withRegion(REGION).build();
        String vpc = ec2.createVpc(new CreateVpcRequest("10.3.0.0/16")).getVpc().getVpcId();
        String subnetA = ec2.createSubnet(new CreateSubnetRequest(vpc, "10.3.1.0/24").withAvailabilityZone(REGION + "a")).getSubnet().getSubnetId();
        String subnetB = ec2.createSubnet(new CreateSubnetRequest(vpc, "10.3.2.0/24").withAvailabilityZone(REGION + "b")).getSubnet().getSubnetId();
        com.amazonaws.services.elasticloadbalancingv2.AmazonElasticLoadBalancing elb = ServicesRequests.getAmazonELBBuilder(MotoStandIn.KEYS).withRegion(REGION).build();
        // the stand-in answers 50 load balancers a page
        for (int i = 0; i < 51; i++)
        {
            // 51 balancers give one full page and a second page holding a single balancer.
            elb.createLoadBalancer(new CreateLoadBalancerRequest().withName("front-" + i).withSubnets(subnetA, subnetB));
        }

        // All 51 must be listed, so getListOfLoadBalancers has to follow the next-page marker
        // rather than stop after the first page.
        assertEquals(51, new ELBRequests().getListOfLoadBalancers(MotoStandIn.KEYS, REGIONS, 1).get(REGION).size());
    }

    @Test
    void endpointSettingWithoutPortUsesTheSchemesPort()
    {
        // The earlier value is saved and put back in finally, so later tests see the original
        // setting.
        String before = System.getProperty(ServicesRequests.ENDPOINT_SETTING);
        System.setProperty(ServicesRequests.ENDPOINT_SETTING, "http://127.0.0.1");
        try
        {
            com.amazonaws.DefaultRequest<Void> request = new com.amazonaws.DefaultRequest<Void>("ec2");
            request.setEndpoint(java.net.URI.create("https://ec2." + REGION + ".amazonaws.com"));
            // Only the builder's request handlers run, so the endpoint rewrite is checked without
            // sending anything. With no port in the setting, the endpoint becomes http with no
            // explicit port, which means the scheme's default port applies, and the host stays as
            // asserted.
            MotoStandIn.builder(AmazonEC2ClientBuilder.standard()).getRequestHandlers().forEach(h -> h.beforeRequest(request));
            assertEquals(java.net.URI.create("http://ec2." + REGION + ".amazonaws.com"), request.getEndpoint());
        }
        finally
        {
            System.setProperty(ServicesRequests.ENDPOINT_SETTING, before);
        }
    }

    @Test
    void memorySizesConvertInACommaLocale()
    {
        Locale before = Locale.getDefault();
        // Under Locale.GERMANY decimals are written with a comma. The expected doubles still match
        // 1536 / 1024 = 1.5 and 2500000000 / 1024^3 ≈ 2.328, rounded to two places as 2.33.
        Locale.setDefault(Locale.GERMANY);
        try
        {
            assertEquals(1.5, EKSRequests.memoryConvertion(1, 1536));
            assertEquals(2.33, EKSRequests.memoryConvertion(3, 2500000000L));
        }
        finally
        {
            // The default locale is restored even when an assertion fails, so later tests format
            // numbers as before.
            Locale.setDefault(before);
        }
    }
}
