package com.adventnet.appmanager.server.framework.extprod;

public class SDPODIntegConfig
{

    /** The integration id that the SDP On-Demand OAuth provider is stored under. */
    public static final int SDPOD_INTEGRATION = 2;
}
