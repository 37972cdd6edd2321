/*
 * Keeps an in-memory cache of CacheHolder objects keyed by string, held in one static
 * ConcurrentHashMap that every instance and the nested CacheCleaner share. Constructing an
 * instance schedules a CacheCleaner, which sweeps the map every hour and drops holders whose last
 * access time is more than 24 hours old. addToMap, getMap, getMapValue and removeFromMap treat a
 * holder's cached object as a map of strings. The read paths fetch content through
 * getCacheAndUpdateStats, while addToMap reads getCachedObject directly.
 */
package com.calvodex.apminsight.apm;

import com.calvodex.apminsight.framework.cache.CacheHolder;
import com.calvodex.apminsight.framework.common.ExecutorsUtil;
import com.calvodex.apminsight.server.APMInsightCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * This class will manage cache for APM Insight
 *
 */
public class InsightCacheForAPM implements APMInsightCache {

    /**
     * Static, so all instances read and write the same entries; the arguments set initial capacity
     * 500, load factor 0.5 and concurrency level 16.
     */
    private static Map<String, CacheHolder> cache = new ConcurrentHashMap(500, 0.5f, 16);
    /**
     * A Thread is a Runnable, so the executor calls its run() on the executor's own worker thread,
     * which then delegates to the CacheCleaner target.
     */
    private static Thread cleanerThread;

    public InsightCacheForAPM() {
        // 60 * 60 * 1000 = 3,600,000 ms, so the cleaner sleeps one hour between sweeps.
        cleanerThread = new Thread(new CacheCleaner(60 * 60 * 1000l));
        // The first run starts after 24 hours. After that, run() loops on its own every hour and
        // does not return unless interrupted or iterateAndClean throws, so the fixed delay seldom applies again.
        ExecutorsUtil.getSingleThreadScheduledExecutor().scheduleWithFixedDelay(cleanerThread, 24 * 60 * 60 * 1000l,  24 * 60 * 60 * 1000l, TimeUnit.MILLISECONDS);
    }

    @Override
    public void addToCache(String cacheKey, CacheHolder cacheHolder) {
        // put replaces any holder already stored under the same key.
        cache.put(cacheKey, cacheHolder);
    }

    @Override
    public CacheHolder getFromCache(String cacheKey) {
        return cache.get(cacheKey);
    }

    @Override
    public void updateCache(String cacheKey, long objKey, CacheHolder object) {

    }

    @Override
    public void removeFromCache(String cacheKey) {
        cache.remove(cacheKey);
    }

    @Override
    public void removeFromCacheWithNS(String nameSpace) {
        // The key-set iterator of a ConcurrentHashMap removes entries from the map itself and
        // tolerates concurrent changes, though keys added during the loop may or may not be seen.
        Iterator<String> keys = cache.keySet().iterator();
        while( keys.hasNext() ) {
            String cacheKey = keys.next();
            // A plain prefix test: nameSpace "app:7" removes both "app:7" and "app:70:txn".
            if(cacheKey.startsWith(nameSpace))
                keys.remove();
        }
    }

    static class CacheCleaner implements Runnable {

        /**
         * Sleep interval in milliseconds between sweeps.
         */
        private final long minTimeLimit;

        CacheCleaner( long minTimeLimit ) {
            this.minTimeLimit = minTimeLimit;
        }

        @Override
        public void run() {
            while(true) {
                try {
                    // An interrupt ends the loop and restores the thread's interrupt status.
                    Thread.sleep(minTimeLimit);
                }
                catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                }
                // An exception thrown here ends run(); under scheduleWithFixedDelay a task that
                // throws also has its later scheduled runs suppressed.
                iterateAndClean();
            }

        }

        void iterateAndClean() {

            // Read once so every entry in a sweep is measured against the same instant.
            long currentTime = System.currentTimeMillis();
            for (Iterator<CacheHolder> iterator = cache.values().iterator(); iterator.hasNext(); ) {
                CacheHolder cHolder = iterator.next();
                long lastAccessTime = cHolder.getLastAccessTime();
                long diff = currentTime - lastAccessTime;
                // 24 hours is 86,400,000 ms and the test is strict, so an entry idle for exactly
                // that long survives; with hourly sweeps, an entry idle since 10:00 goes at the
                // first sweep after 10:00 the next day.
                if (diff > 24 * 60 * 60 * 1000l) {
                    // Removing through the values iterator deletes the whole key-to-holder
                    // mapping.
                    iterator.remove();
                }
            }
        }


    }

    @Override
    public void addToCache(String cacheKey, CacheHolder cacheHolder, boolean toRedis) {
        // The toRedis flag is ignored and the entry is stored locally like the two-argument form.
        addToCache(cacheKey, cacheHolder);
    }

    @Override
    public Long addToList(String listKey, String value, String... values) {
        return null;
    }

    @Override
    public void addToMap(String cacheKey, String mapKey, String value) {
        // Locking on the map makes this check-then-put atomic against other addToMap calls, so two
        // callers adding to a missing key cannot each create a holder and lose one entry.
        synchronized (cache) {
            CacheHolder tempCacheHolder = cache.get(cacheKey);
            // The stored object is cast unchecked, so a holder with non-map content throws
            // ClassCastException; a holder with null content is replaced by a new one.
            if (tempCacheHolder != null && tempCacheHolder.getCachedObject() != null) {
                ((Map<String, String>) tempCacheHolder.getCachedObject()).put(mapKey, value);
            } else {
                // Wrapped with synchronizedMap so single puts and removes on the shared map from
                // other threads are serialized.
                Map<String, String> map = Collections.synchronizedMap(new HashMap<String, String>());
                map.put(mapKey, value);
                tempCacheHolder = new CacheHolder(cacheKey, map);
                cache.put(cacheKey, tempCacheHolder);
            }
        }

    }

    @Override
    public void addToRedisCache(String cacheKey, Object object) {


    }

    @Override
    public void addToRedisCache(String cacheKey, String field, Object value) {

    }

    @Override
    public void decrementValue(String cacheKey, Long amount) {

    }

    @Override
    public Map getMap(String cacheKey) {
        Map appInfoMap = null;
        CacheHolder cacheHolder = getFromCache(cacheKey);
        if (cacheHolder != null) {
            Object cacheObj = cacheHolder.getCacheAndUpdateStats();
            if (cacheObj != null) {
                appInfoMap = (Map) cacheObj;
                return appInfoMap;
            }
        }

        return null;
    }

    @Override
    public String getMapValue(String cacheKey, String applicationId) {

        CacheHolder cacheHolder = getFromCache(cacheKey);
        if (cacheHolder != null) {
            Object cacheObj = cacheHolder.getCacheAndUpdateStats();
            if (cacheObj != null) {
                Map appInfoMap = (Map) cacheObj;
                // A key mapped to null and an absent key both give null.
                if (appInfoMap.containsKey(applicationId))
                    return (String) appInfoMap.get(applicationId);
            }
        }
        return null;
    }

    @Override
    public Set getSet(String cacheKey) {
        return null;
    }

    @Override
    public Object getValue(String cacheKey) {
        CacheHolder cacheHolder = getFromCache(cacheKey);
        // String.valueOf turns null content into the text "null", so a present holder never gives
        // null here; only a missing key does.
        return cacheHolder != null ? String.valueOf(cacheHolder.getCacheAndUpdateStats()) : null;
    }

    @Override
    public Long incrAndGetValueInMap(String cacheKey, String mapKey, Long amount) {

        return null;
    }

    @Override
    public void incrementInMap(String cacheKey, String mapKey) {

    }

    @Override
    public void incrementValue(String cacheKey) {

    }

    @Override
    public String popFromList(String listKey, String value) {
        return null;
    }

    @Override
    public void removeFromCache(String cacheKey, boolean toRedis) {

    }

    @Override
    public void removeFromMap(String cacheKey, String... keysToBeDeleted) {

        CacheHolder cacheHolder = getFromCache(cacheKey);
        if (cacheHolder != null) {
            Object cacheObj = cacheHolder.getCacheAndUpdateStats();
            if (cacheObj != null) {
                Map appInfoMap = (Map) cacheObj;
                // Keys absent from the map are ignored, and an empty varargs removes nothing.
                for (String key : keysToBeDeleted)
                    appInfoMap.remove(key);
            }
        }

    }

    @Override
    public void setExpire(String cacheKey, int seconds) {

    }

    @Override
    public void updateMap(String cacheKey, Map<String, String> map) {

    }

    @Override
    public Object getValue(String cacheKey, String mapKey) {
        return null;
    }

    @Override
    public Long countByRangeInSortedSet(String setKey, Double min, Double max) {
        return null;
    }

    @Override
    public Long countInSortedSet(String setKey) {
        return null;
    }

    @Override
    public Set<String> getMembersByRangeInSortedSet(String setKey, Double min, Double max) {
        return null;
    }

    @Override
    public Map<String, Double> getMembersWithScoreByRangeFromSortedSet(String setKey, Double min, Double max) {
        return null;
    }

    @Override
    public Double incrementInSortedSet(String setKey, String member) {
        return null;
    }

    @Override
    public Double incrementInSortedSet(String setKey, String member , Double amount) {
        return null;
    }

    @Override
    public List<String> getFromList(String listKey, int start, int end) {
        return null;
    }


}
