package com.adventnet.appmanager.util;

/** The OAuth provider stored for an integration (AM_OAUTH_PROVIDER_MAPPING: RESOURCEID -> PROVIDERID). */
public class OAuthProviderUtil
{
    /** The provider id, -1 when none is stored. */
    public static int getOAuthForResId(int resourceId)
    {
        java.util.ArrayList<java.util.ArrayList> rows = DBUtil.getRowsWithParams("select PROVIDERID from AM_OAUTH_PROVIDER_MAPPING where RESOURCEID=?", (long) resourceId);//No I18N
        return rows.isEmpty() ? -1 : Integer.parseInt((String) rows.get(0).get(0));
    }
}
