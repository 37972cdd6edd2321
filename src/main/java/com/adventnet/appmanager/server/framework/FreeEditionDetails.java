package com.adventnet.appmanager.server.framework;

import java.util.Properties;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.DBUtil;

public class FreeEditionDetails
{

    private static FreeEditionDetails freeEditionDetails;
    private String userType = Constants.getUserType();

    public static synchronized FreeEditionDetails getFreeEditionDetails()
    {
        if (freeEditionDetails == null)
        {
            freeEditionDetails = new FreeEditionDetails();
        }
        return freeEditionDetails;
    }

    /** The licence's user type ("F" free, "T" trial, "R" registered), from the licence reader. */
    public String getUserType()
    {
        return userType;
    }

    /** Reads the edition again once the database is up, and records it in AM_GLOBALCONFIG type. */
    public void callAfterMysqlStartUp()
    {
        userType = Constants.getUserType();
        DBUtil.insertOrUpdateGlobalConfigValue("type", userType);//No I18N
    }

    /** add-on name -> licensed ("true"/"false"): no add-on licence ships, so each add-on of am.addons is "false". */
    public Properties getAddonStatus()
    {
        Properties p = new Properties();
        for (String addon : System.getProperty("am.addons", "APMInsight,RUM,EUM").split(","))//No I18N
        {
            p.setProperty(addon.trim(), "false");//No I18N
        }
        return p;
    }

    /** Add-on module -> days left in its evaluation, for the licence pages. */
    public static Properties addOnEvalDaysProps = new Properties();

    /** A time the product recorded in AM_GLOBALCONFIG (e.g. a service pack's install time), -1 when none. */
    public long loadTime(String key)
    {
        String value = DBUtil.getGlobalConfigValue(key);
        try
        {
            return value == null ? -1 : Long.parseLong(value.trim());
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    public long getEvaluationDays()
    {
        return com.adventnet.tools.prevalent.Wield.getInstance().getEvaluationDays();
    }

    /** No licence is installed, so there is no expiry date. */
    public String getDateOfLicenseExpiry()
    {
        return "";
    }
}
