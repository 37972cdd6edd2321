package com.calvodex.apminsight.framework.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TemplateAPI
{
    /** Named SQL loaded from the query files: name -> SQL with {0}, {1}... slots. */
    public static final Map<String, String> configMap = new ConcurrentHashMap<String, String>();
}
