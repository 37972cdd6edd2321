package com.calvodex.apminsight.common.response;

/** Answers to an agent that asks to add an instance. */
public enum ResponseCode
{
    LICENSE_OK, LICENSE_EXPIRED, LICENSE_INSTANCES_EXCEEDED, INSTANCE_ADD_FAILED_ADMINSERVER
}
