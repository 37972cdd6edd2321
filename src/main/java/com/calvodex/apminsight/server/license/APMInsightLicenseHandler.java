/*
 * Licence checks APM Insight needs from the host product; an implementation is handed to
 * InsightUtilApi.init. The checks take an agent type, a host name or an instance id, and several
 * answer with a ResponseCode rather than a boolean.
 */
package com.calvodex.apminsight.server.license;

import com.calvodex.apminsight.common.response.ResponseCode;

/** The licence checks APM Insight asks of the product. */
public interface APMInsightLicenseHandler
{
    long getEvaluationDays();

    String getDateOfLicenseExpiry();

    ResponseCode isLicenseOKToAddNewInstance(String agentType);

    Long isHostAllowed(String hostName) throws Exception;

    boolean isHostAllowed(Long instanceId) throws Exception;

    boolean isHostLicenseOKay();

    ResponseCode isHostLicenseOkToAddNewInstance(String hostName);

    ResponseCode isHostLicenseOkToAddNewInstance(long instanceId);

    ResponseCode isLicenseOkToAddNewInstanceIgnoringNonCommunicatingInstance();
}
