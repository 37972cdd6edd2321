package com.adventnet.appmanager.server.framework.extprod;

import com.adventnet.appmanager.util.DBUtil;
import java.util.Properties;

public class SDPODIntegConfig
{

    /** The integration id that the SDP On-Demand OAuth provider is stored under. */
    public static final int SDPOD_INTEGRATION = 2;

    private static SDPODIntegConfig sdpOdIntegConfig;

    public static synchronized SDPODIntegConfig getInstance()
    {
        if (sdpOdIntegConfig == null)
        {
            sdpOdIntegConfig = new SDPODIntegConfig();
        }
        return sdpOdIntegConfig;
    }

    /**
     * The stored integration (AM_GLOBALCONFIG am.sdpod.*): url (https://host/app/portal), accessToken, technKey; isOAuth
     * is the start's SDPODOAuthModel setting.
     */
    public Properties getSdpOdConfig()
    {
        Properties props = new Properties();
        props.setProperty("isOAuth", String.valueOf(DBUtil.getGlobalConfigValueasBoolean("SDPODOAuthModel")));//No I18N
        for (String key : new String[] {"url", "accessToken", "technKey"})//No I18N
        {
            String value = DBUtil.getGlobalConfigValue("am.sdpod." + key);//No I18N
            if (value != null)
            {
                props.setProperty(key, value);
            }
        }
        return props;
    }

    public boolean isSdpOdConfigured()
    {
        return DBUtil.getGlobalConfigValue("am.sdpod.url") != null;//No I18N
    }
}
