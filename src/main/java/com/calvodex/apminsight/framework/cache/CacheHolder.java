package com.calvodex.apminsight.framework.cache;

/** A cached object with the time it was last read, which the cache cleaner uses to drop idle entries. */
public class CacheHolder
{
    private final String key;
    private final Object object;
    private volatile long lastAccessTime = System.currentTimeMillis();

    public CacheHolder(String key, Object object)
    {
        this.key = key;
        this.object = object;
    }

    public long getLastAccessTime()
    {
        return lastAccessTime;
    }

    public Object getCachedObject()
    {
        return object;
    }

    public Object getCacheAndUpdateStats()
    {
        lastAccessTime = System.currentTimeMillis();
        return object;
    }

    @Override
    public String toString()
    {
        return key + "=" + object;
    }
}
