package com.calvodex.apminsight.apm.mo;

/**
 * The product side of agent registration (adding applications and instances as monitors). Agents register through the
 * web tier, which is not in this repository, so the start only registers this handle.
 */
public class ApmInsightMOManager
{
}
