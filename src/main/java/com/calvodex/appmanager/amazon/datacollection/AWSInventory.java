/*
 * Counts a few kinds of AWS resources for one monitored account and passes the counts to
 * CloudInventoryUtil as usage data. The entry point is checkAndUpdateMeTrack. When the config
 * flags allow it, that method asks the util whether to write. Only then does insertOrUpdateData
 * build the JSON, which runs one pass of per-region service queries. Each count field starts at -1
 * and becomes a running sum once any region answers, so -1 in the JSON means no successful
 * response. The static meTrackerCache is shared by every instance and is replaced with whatever
 * each util call returns.
 */
package com.calvodex.appmanager.amazon.datacollection;

import com.adventnet.appmanager.cloud.utils.CloudInventoryUtil;
import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.util.DBUtil;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.cloudfront.AmazonCloudFront;
import com.amazonaws.services.cloudfront.AmazonCloudFrontClientBuilder;
import com.amazonaws.services.cloudfront.model.ListDistributionsRequest;
import com.amazonaws.services.cloudfront.model.ListDistributionsResult;
import com.amazonaws.services.eks.AmazonEKS;
import com.amazonaws.services.eks.AmazonEKSClientBuilder;
import com.amazonaws.services.eks.model.ListClustersRequest;
import com.amazonaws.services.eks.model.ListClustersResult;
import com.amazonaws.services.elasticache.AmazonElastiCache;
import com.amazonaws.services.elasticache.AmazonElastiCacheClientBuilder;
import com.amazonaws.services.elasticache.model.DescribeCacheClustersResult;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.AmazonKinesisClientBuilder;
import com.amazonaws.services.kinesis.model.ListStreamsResult;
import com.amazonaws.services.redshift.AmazonRedshift;
import com.amazonaws.services.redshift.AmazonRedshiftClientBuilder;
import com.amazonaws.services.redshift.model.DescribeClustersResult;
import com.calvodex.appmanager.amazon.comm.ServicesRequests;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AWSInventory {

    CloudInventoryUtil cloudInventoryUtil = null;

    private AWSCredentials credentials = null;
    private String[] regions = null;
    private boolean isEKSSupported = false;

    /**
     * The -1 value marks "no successful response yet". The first answering region sets a counter
     * to 0 before adding to it. Counters are never reset, so calling getJSONObjectData twice on
     * one instance adds onto the earlier totals.
     */
    private int eks = -1;
    private int cloudFront = -1;
    private int elastiCache = -1;
    private int kinesis = -1;
    private int redShift = -1;
    private int resourceID = -1;
    private String dateCollected = null;
    private String defaultRegion = null;

    /**
     * This cache is static, so every AWSInventory instance in the JVM reads and replaces the same
     * array, whatever resourceID it was built for.
     */
    private static JSONArray meTrackerCache = null;
    private static final String AMAZON_INVENTORY_NAME = "AmazonInventory";
    public static final String AMAZON_METHOD_NAME = "fetchAmazonInventoryData";

    /**
     * The collection timestamp uses local time in the form day, abbreviated month name and year,
     * then 24-hour time. The month name depends on the default locale.
     */
    public static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm:ss");
    
    public AWSInventory(AWSCredentials credentials, String[] regions, int resourceID, String defaultRegion){
        cloudInventoryUtil = CloudInventoryUtil.getInstance();
        this.credentials = credentials;
        this.regions = regions;
        this.resourceID = resourceID;
        this.defaultRegion = defaultRegion;
        // This runs a database lookup while the object is being built. A failed lookup leaves the
        // flag false.
        this.isEKSSupported = isSupportedService("ElasticKubernetesService");
    }

    private void getEKSClustersCount(){
        // The per-region EKS count runs only when the resource type lookup returned false.
        if(!isEKSSupported){
            int errorCount = 0;
            for(String region : regions) {
                AmazonEKS eksClient = null;
                try {
                    // After five failed regions, the remaining regions are skipped. With seven
                    // regions where the first five throw, the sixth and seventh are never queried,
                    // and eks stays -1.
                    if(errorCount >= 5) return;
                    eksClient = ServicesRequests.getAmazonEKSClientBuilder(credentials)
                    .withRegion(region).build();
                    ListClustersRequest listClustersRequest = new ListClustersRequest();
                    ListClustersResult listClustersResult = eksClient.listClusters(listClustersRequest);
                    if (listClustersResult != null && listClustersResult.getClusters() != null) {
                        if(eks == -1) eks = 0;
                        eks += eksClient.listClusters(listClustersRequest).getClusters().size();
                    }
                }
                catch (Exception ex) {
                    errorCount++;
                    continue;
                }
                finally {
                    // The client is shut down in finally so that each region's client is released
                    // whether the call succeeded or threw.
                    if(eksClient != null) eksClient.shutdown();
                }
            }    
        }
    }

    /**
     * Unlike the other counters, CloudFront is queried in a single region. Any exception is
     * swallowed, which leaves cloudFront at -1. The added value is the quantity the response
     * reports, not the size of the item list.
     */
    private void getCloudFrontDistributions(String region){
        AmazonCloudFront cloudFrontClient = null;
        try {
            cloudFrontClient = ServicesRequests.getAmazonCloudFrontClientBuilder(credentials)
                    .withRegion(region).build();
            ListDistributionsRequest listDistributionsRequest = new ListDistributionsRequest();
            ListDistributionsResult listDistributionsResult = cloudFrontClient.listDistributions(listDistributionsRequest);
            if (listDistributionsResult != null && listDistributionsResult.getDistributionList() != null && listDistributionsResult.getDistributionList().getItems() != null) {
                if(cloudFront == -1) cloudFront = 0;
                cloudFront += listDistributionsResult.getDistributionList().getQuantity();
            }
        }
        catch (Exception ex) {}
        finally {
            if(cloudFrontClient != null) cloudFrontClient.shutdown();
        }
    }

    private void getElastiCacheClusters(){
        int errorCount = 0;
        for(String region : regions) {
            AmazonElastiCache elastiCacheClient = null;
            try {
                if(errorCount >= 5) return;
                elastiCacheClient = ServicesRequests.getAmazonElastiCacheClientBuilder(credentials)
                    .withRegion(region).build();
                DescribeCacheClustersResult cacheClusterResult = elastiCacheClient.describeCacheClusters();
                if(cacheClusterResult != null && cacheClusterResult.getCacheClusters() != null) {
                    if(elastiCache == -1) elastiCache = 0;
                    // Example: three regions answer with 2, 0 and 3 clusters and a fourth throws.
                    // elastiCache goes from -1 to 0, then ends at 5, and errorCount ends at 1.
                    elastiCache += cacheClusterResult.getCacheClusters().size();
                }
            } catch (Exception ex) {
                errorCount++;
            } finally {
                if(elastiCacheClient != null) elastiCacheClient.shutdown();
            }
        }
    }

    private void getKinesisStreams(){
        // This AWS SDK system property makes clients use plain JSON instead of CBOR for the
        // Kinesis calls. It is process-wide, so other threads building clients meanwhile see it
        // too.
        System.setProperty("com.amazonaws.sdk.disableCbor", "true");
        int errorCount = 0;
        for(String region : regions) {
            AmazonKinesis kinesisClient = null;
            try {
                // This uses break rather than return, unlike the other loops, so the property
                // below is still set back after five failures.
                if(errorCount >= 5) break;
                kinesisClient = ServicesRequests.getAmazonKinesisClientBuilder(credentials)
                .withRegion(region).build();
                ListStreamsResult listStreamsResult = kinesisClient.listStreams();
                if (listStreamsResult != null && listStreamsResult.getStreamNames() != null) {
                    if(kinesis == -1) kinesis = 0;
                    kinesis += listStreamsResult.getStreamNames().size();
                }
            }
            catch (Exception ex) {
                errorCount++;
            }
            finally {
                if(kinesisClient != null) kinesisClient.shutdown();
            }
        }
        // The property is set to false afterwards whatever its value was before this method ran.
        System.setProperty("com.amazonaws.sdk.disableCbor", "false");
    }

    private void getRedShiftClusters(){
        int errorCount = 0;
        for(String region : regions) {
            AmazonRedshift redshiftClient = null;
            try {
                if(errorCount >= 5) return;
                redshiftClient = ServicesRequests.getAmazonRedshiftClientBuilder(credentials)
                .withRegion(region).build();
                DescribeClustersResult describeClustersResult = redshiftClient.describeClusters();
                if(describeClustersResult != null && describeClustersResult.getClusters() != null) {
                    if(redShift == -1) redShift = 0;
                    redShift += describeClustersResult.getClusters().size();
                }
            }
            catch (Exception ex) {
                errorCount++;
            }
            finally {
                if(redshiftClient != null) redshiftClient.shutdown();
            }
        }
    }

    public String getDateCollected() {
        return this.dateCollected;
    }

    public void setDateCollected(String dateCollected) {
        this.dateCollected = dateCollected;
    }

    private void getResourcesCount(){
        // The timestamp is taken before any service call, so it marks the start of collection, not
        // its end.
        setDateCollected(LocalDateTime.now().format(formatter).toString());
        // CloudFront is queried in cn-northwest-1 when the default region is cn-north-1
        getCloudFrontDistributions("cn-north-1".equalsIgnoreCase(defaultRegion) ? "cn-northwest-1" : defaultRegion);
        // The remaining counts are gathered one service after another, each looping over every
        // region in turn. Total time therefore grows with services times regions.
        getEKSClustersCount();
        getElastiCacheClusters();
        getKinesisStreams();
        getRedShiftClusters();
    }

    /**
     * Calling this triggers the full remote collection first, so the JSON always holds fresh
     * counts plus any totals left from earlier calls on this instance. A JSONException stops the
     * remaining puts, but the partly filled object is still returned.
     */
    protected JSONObject getJSONObjectData(){
        getResourcesCount();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("DateCollected", getDateCollected());
            jsonObject.put("EKS", this.eks);
            jsonObject.put("CloudFront", this.cloudFront);
            jsonObject.put("ElastiCache", this.elastiCache);
            jsonObject.put("Kinesis", this.kinesis);
            jsonObject.put("RedShift", this.redShift);
            jsonObject.put("ResourceId", this.resourceID);
        }
        catch (JSONException ignored) {}
        return jsonObject;
    }

    /**
     * The result is true when at least one AM_ManagedResourceType row has the given resourcetype.
     * Any exception, such as a pool or SQL failure, yields false.
     */
    private boolean isSupportedService(String serviceName){
        boolean isService = false;
        String resourceTypeQuery = "select * from AM_ManagedResourceType where resourcetype=?";
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try{
            preparedStatement = AMConnectionPool.getPreparedStatement(resourceTypeQuery);
            preparedStatement.setString(1, serviceName);
            resultSet = preparedStatement.executeQuery();
            if(resultSet != null && resultSet.next()) isService = true;
        }catch(Exception e){
        }finally{
            AMConnectionPool.closeResultSetandPrepStmt(resultSet, preparedStatement);
        }
        return isService;
    }

    public void checkAndUpdateMeTrack(){
        // The conditions are checked in order and short-circuit, so the three global config flags
        // are all read before checkUsageStatisticsInAdminServer is called. If any one is false,
        // nothing is collected and the cache is left unchanged.
        if(DBUtil.getGlobalConfigValueasBoolean("usagestatistics") && DBUtil.getGlobalConfigValueasBoolean("cloudUsageStatistics") && DBUtil.getGlobalConfigValueasBoolean("am.amazon.fetch.inventory") && cloudInventoryUtil.checkUsageStatisticsInAdminServer(resourceID)) {
            if(checkCacheAndInsertOrUpdate()){
                insertOrUpdateData();
            }
            // This runs whether or not new data was written, and the returned array replaces the
            // shared cache.
            meTrackerCache = cloudInventoryUtil.checkPushForAdminServer(meTrackerCache, resourceID, AMAZON_INVENTORY_NAME, AMAZON_METHOD_NAME);
        }
    }

    public boolean checkCacheAndInsertOrUpdate(){
        // The last stored data is loaded only once per JVM. Later calls from any instance reuse
        // whatever the cache holds.
        if(meTrackerCache == null){
            meTrackerCache = cloudInventoryUtil.getLastUpdatedData(AMAZON_INVENTORY_NAME, resourceID);
        }
        return cloudInventoryUtil.checkCacheAndInsertOrUpdate(meTrackerCache,resourceID);
    }

    public void insertOrUpdateData(){
        // This line performs all the network calls. The util then gets the cache, resource id,
        // counts and the inventory and method names, and its result becomes the new cache.
        JSONObject jsonString = getJSONObjectData();
        meTrackerCache = cloudInventoryUtil.insertOrUpdateData(meTrackerCache, resourceID, jsonString,AMAZON_INVENTORY_NAME,AMAZON_METHOD_NAME);
    }
}
