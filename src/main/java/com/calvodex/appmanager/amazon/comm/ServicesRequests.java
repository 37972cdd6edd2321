/*
 * Each public factory passes a fresh standard builder through withSettings, which always attaches
 * the given keys as static credentials. Only when the endpoint setting is non-blank does it also
 * add a client configuration and a request handler that redirect traffic. The builders come back
 * without a region, so callers must call withRegion before build, as the collectors here do. The
 * setting is read each time a builder is made, so a changed value affects only builders created
 * afterwards.
 */
package com.calvodex.appmanager.amazon.comm;

import java.net.InetAddress;
import java.net.URI;

import com.adventnet.appmanager.util.EnterpriseUtil;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.Request;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.handlers.RequestHandler2;
import com.amazonaws.services.cloudfront.AmazonCloudFrontClientBuilder;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClientBuilder;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ecs.AmazonECSClientBuilder;
import com.amazonaws.services.eks.AmazonEKSClientBuilder;
import com.amazonaws.services.elasticache.AmazonElastiCacheClientBuilder;
import com.amazonaws.services.elasticbeanstalk.AWSElasticBeanstalkClientBuilder;
import com.amazonaws.services.elasticloadbalancingv2.AmazonElasticLoadBalancingClientBuilder;
import com.amazonaws.services.kinesis.AmazonKinesisClientBuilder;
import com.amazonaws.services.lambda.AWSLambdaClientBuilder;
import com.amazonaws.services.redshift.AmazonRedshiftClientBuilder;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;

/**
 * A client builder per AWS service, holding the monitor's keys; callers set the region. When the setting
 * am.endpoint.amazonaws.com (system property, or conf/AMServer.properties) names a base URL (scheme, host and port),
 * every request goes there instead of to the region's AWS endpoint.
 */
public class ServicesRequests
{
    static final String ENDPOINT_SETTING = "am.endpoint.amazonaws.com";//No I18N

    /**
     * The self-typed bound lets the fluent calls return B, so callers keep the service-specific
     * builder type. The same builder object is changed in place and returned.
     */
    static <B extends AwsClientBuilder<B, ?>> B withSettings(B builder, AWSCredentials credentials)
    {
        builder.withCredentials(new AWSStaticCredentialsProvider(credentials));
        String endpoint = getEndpointSetting();
        // A null, empty or whitespace-only setting leaves the builder untouched, so requests go to
        // the region's normal AWS endpoint.
        if (endpoint != null && !endpoint.trim().isEmpty())
        {
            // each service keeps its regional host name (the region is signed and read from it), but the host is
            // looked up as the setting's host, with the setting's scheme and port
            URI endpointUri = URI.create(endpoint.trim());
            // HTTPS is chosen only when the scheme is exactly "https"; any other scheme, or none,
            // gives HTTP. The DNS resolver ignores the host it is asked for and always resolves
            // the setting's host, so every connection lands on that machine.
            builder.withClientConfiguration(new ClientConfiguration().withProtocol("https".equals(endpointUri.getScheme()) ? Protocol.HTTPS : Protocol.HTTP)//No I18N
                    .withDnsResolver(host -> InetAddress.getAllByName(endpointUri.getHost())));
            builder.withRequestHandlers(new RequestHandler2()
            {
                @Override
                public void beforeRequest(Request<?> request)
                {
                    URI e = request.getEndpoint();
                    // getPort() is -1 when the setting names no port, so none is appended and the
                    // scheme's default port applies.
                    request.setEndpoint(URI.create(endpointUri.getScheme() + "://" + e.getHost() + (endpointUri.getPort() == -1 ? "" : ":" + endpointUri.getPort())));//No I18N
                }
            });
        }
        return builder;
    }

    private static String getEndpointSetting()
    {
        // The null default is what makes an absent setting skip the override in withSettings.
        return EnterpriseUtil.setting(ENDPOINT_SETTING, null);
    }

    public static AmazonEC2ClientBuilder getEC2ClientBuilder(AWSCredentials credentials)
    {
        return withSettings(AmazonEC2ClientBuilder.standard(), credentials);
    }

    public static AmazonCloudWatchClientBuilder getCloudWatchBuilder(AWSCredentials credentials)
    {
        return withSettings(AmazonCloudWatchClientBuilder.standard(), credentials);
    }

    public static AWSElasticBeanstalkClientBuilder getAmazonElasticBeanstalkClientBuilder(AWSCredentials credentials)
    {
        return withSettings(AWSElasticBeanstalkClientBuilder.standard(), credentials);
    }

    public static AmazonECSClientBuilder getAmazonECSClientBuilder(AWSCredentials credentials)
    {
        return withSettings(AmazonECSClientBuilder.standard(), credentials);
    }

    public static AmazonEKSClientBuilder getAmazonEKSClientBuilder(AWSCredentials credentials)
    {
        return withSettings(AmazonEKSClientBuilder.standard(), credentials);
    }

    public static AmazonElasticLoadBalancingClientBuilder getAmazonELBBuilder(AWSCredentials credentials)
    {
        return withSettings(AmazonElasticLoadBalancingClientBuilder.standard(), credentials);
    }

    public static AWSLambdaClientBuilder getLambdaClientBuilder(AWSCredentials credentials)
    {
        return withSettings(AWSLambdaClientBuilder.standard(), credentials);
    }

    public static AmazonSQSClientBuilder getAmazonSQSClientBuilder(AWSCredentials credentials)
    {
        return withSettings(AmazonSQSClientBuilder.standard(), credentials);
    }

    public static AmazonCloudFrontClientBuilder getAmazonCloudFrontClientBuilder(AWSCredentials credentials)
    {
        return withSettings(AmazonCloudFrontClientBuilder.standard(), credentials);
    }

    public static AmazonElastiCacheClientBuilder getAmazonElastiCacheClientBuilder(AWSCredentials credentials)
    {
        return withSettings(AmazonElastiCacheClientBuilder.standard(), credentials);
    }

    public static AmazonKinesisClientBuilder getAmazonKinesisClientBuilder(AWSCredentials credentials)
    {
        return withSettings(AmazonKinesisClientBuilder.standard(), credentials);
    }

    public static AmazonRedshiftClientBuilder getAmazonRedshiftClientBuilder(AWSCredentials credentials)
    {
        return withSettings(AmazonRedshiftClientBuilder.standard(), credentials);
    }

    public static AWSSecurityTokenServiceClientBuilder getSTSClientBuilder(AWSCredentials credentials)
    {
        // STS goes through the same override, so the key check in AWSUtil contacts the same
        // endpoint as the metric reads.
        return withSettings(AWSSecurityTokenServiceClientBuilder.standard(), credentials);
    }
}
