/*
 * Static front for an APMAttrAndThresholdManager: init stores the manager in a static field and
 * both calls delegate to it, so init must run before either one or they throw
 * NullPointerException.
 */
package com.calvodex.apminsight.server.attributes;

import com.calvodex.apminsight.apm.attribute.APMAttrAndThresholdManager;
import com.calvodex.apminsight.server.dao.ResourceType;

public class AttributeAndThresholdAPI
{
    private static APMAttrAndThresholdManager manager;

    public static void init(APMAttrAndThresholdManager attrManager)
    {
        manager = attrManager;
    }

    /** The attribute id of the attribute for the resource type, -1 when it has none. */
    public static Long getAttributeResId(Attribute attribute, ResourceType resourceType)
    {
        return manager.getAttributeId(attribute, resourceType);
    }

    /**
     * ScheduledAttributeUpdater calls this with instance ids and application ids alike, each
     * paired with the newest collection time it found.
     */
    public static void updateAgentCommunicationTime(Long resourceId, Long time)
    {
        manager.updateAgentCommunicationTime(resourceId, time);
    }
}
