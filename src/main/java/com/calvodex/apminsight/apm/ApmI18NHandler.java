package com.calvodex.apminsight.apm;

/** The product side of APM Insight texts. Nothing in this repository asks for them, so the start only registers this handle. */
public class ApmI18NHandler
{
}
