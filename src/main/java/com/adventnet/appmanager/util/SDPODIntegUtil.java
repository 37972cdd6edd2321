/*
 * One shared instance, from getInstance, holds the integration's flags and OAuth provider id; the
 * setters fill them.
 */
package com.adventnet.appmanager.util;

/** The SDP On-Demand integration's state, set at start. */
public class SDPODIntegUtil
{
    private static final SDPODIntegUtil instance = new SDPODIntegUtil();
    private boolean sdpOd = false;
    private boolean oAuthModel = false;
    /**
     * Stays -1, the no-provider value of OAuthProviderUtil.getOAuthForResId, until set.
     */
    private int oAuthProviderId = -1;

    public static SDPODIntegUtil getInstance()
    {
        return instance;
    }

    public void setSdpOd(boolean on)
    {
        sdpOd = on;
    }

    public void setOAuthModel(boolean on)
    {
        oAuthModel = on;
    }

    public void setSDPODOAuthProviderId(int id)
    {
        oAuthProviderId = id;
    }
}
