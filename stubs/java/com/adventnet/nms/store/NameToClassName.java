// Stand-in for the WebNMS platform's name cache (com.adventnet.nms.store.NameToClassName): names to values in memory.
package com.adventnet.nms.store;

import java.util.concurrent.ConcurrentHashMap;

public class NameToClassName
{
    private final ConcurrentHashMap<String, String> names = new ConcurrentHashMap<String, String>();

    public void add(String name, String value)
    {
        names.put(name, value);
    }

    public void remove(String name)
    {
        names.remove(name);
    }

    public String get(String name)
    {
        return names.get(name);
    }
}
