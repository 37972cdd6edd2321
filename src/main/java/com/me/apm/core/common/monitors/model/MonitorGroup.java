package com.me.apm.core.common.monitors.model;

/** A monitor group that a monitor belongs to. */
public class MonitorGroup
{
}
