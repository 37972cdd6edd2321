package com.me.apm.core.common.monitors;

/** The JSON views of a monitor: which fields each REST answer shows. */
public class MonitorView
{
    public interface Basic
    {
    }

    public interface Extended extends Basic
    {
    }

    public interface MonitorType extends Basic
    {
    }

    public interface MonitorGroup extends Basic
    {
    }

    public interface ALL extends Extended, MonitorType, MonitorGroup
    {
    }
}
