/*
 * Contract for the cache that APM Insight code keeps its lookups in; APMInsightCacheAPI holds the
 * instance in use. Plain entries are CacheHolder objects under string keys, which
 * getCacheKeyWithId builds as name_id. Other methods treat a key as a map, list, set, sorted set
 * or counter, and removeFromCacheWithNS removes by namespace.
 */
package com.calvodex.apminsight.server;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.calvodex.apminsight.framework.cache.CacheHolder;

/** The cache APM Insight keeps its lookups in (key -> holder; map-valued entries; list, set and counter operations). */
public interface APMInsightCache
{
    /**
     * Example: APMAttrAndThresholdManager stores an agent's communication time for resource 5
     * under AGENT_COMMUNICATION_TIME_5 and AGENT_LAST_COMMUNICATION_TIME_5.
     */
    void addToCache(String cacheKey, CacheHolder cacheHolder);

    void addToCache(String cacheKey, CacheHolder cacheHolder, boolean toRedis);

    CacheHolder getFromCache(String cacheKey);

    void updateCache(String cacheKey, long objKey, CacheHolder object);

    void removeFromCache(String cacheKey);

    void removeFromCache(String cacheKey, boolean toRedis);

    void removeFromCacheWithNS(String nameSpace);

    Long addToList(String listKey, String value, String... values);

    void addToMap(String cacheKey, String mapKey, String value);

    void addToRedisCache(String cacheKey, Object object);

    void addToRedisCache(String cacheKey, String field, Object value);

    void decrementValue(String cacheKey, Long amount);

    Map getMap(String cacheKey);

    String getMapValue(String cacheKey, String mapKey);

    Set getSet(String cacheKey);

    Object getValue(String cacheKey);

    Object getValue(String cacheKey, String mapKey);

    Long incrAndGetValueInMap(String cacheKey, String mapKey, Long amount);

    void incrementInMap(String cacheKey, String mapKey);

    void incrementValue(String cacheKey);

    String popFromList(String listKey, String value);

    void removeFromMap(String cacheKey, String... keysToBeDeleted);

    void setExpire(String cacheKey, int seconds);

    void updateMap(String cacheKey, Map<String, String> map);

    Long countByRangeInSortedSet(String setKey, Double min, Double max);

    Long countInSortedSet(String setKey);

    Set<String> getMembersByRangeInSortedSet(String setKey, Double min, Double max);

    /**
     * min and max bound the scores, and each returned member is mapped to its score.
     */
    Map<String, Double> getMembersWithScoreByRangeFromSortedSet(String setKey, Double min, Double max);

    Double incrementInSortedSet(String setKey, String member);

    Double incrementInSortedSet(String setKey, String member, Double amount);

    List<String> getFromList(String listKey, int start, int end);
}
