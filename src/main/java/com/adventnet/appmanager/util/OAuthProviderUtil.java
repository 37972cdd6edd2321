package com.adventnet.appmanager.util;

/** The OAuth provider stored for an integration (AM_OAUTH_PROVIDER_MAPPING: RESOURCEID -> PROVIDERID). */
public class OAuthProviderUtil
{
    /** The provider id, -1 when none is stored. */
    public static int getOAuthForResId(int resourceId)
    {
        String id = DBUtil.getSingleDataFromDB("select PROVIDERID from AM_OAUTH_PROVIDER_MAPPING where RESOURCEID=" + resourceId);//No I18N
        return id == null ? -1 : Integer.parseInt(id);
    }
}
