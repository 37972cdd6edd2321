package com.adventnet.appmanager.util;

import com.adventnet.nms.util.NmsUtil;

public class OEMUtil
{

    private static java.util.Properties oemProps;

    /** A branding value from conf/OEMSettings.properties; the text "null" when the key is missing. */
    public static synchronized String getOEMString(String key)
    {
        if (oemProps == null)
        {
            oemProps = new java.util.Properties();
            String home = NmsUtil.AIM_ROOT;
            try (java.io.InputStream in = new java.io.FileInputStream(new java.io.File(home, "conf/OEMSettings.properties")))//No I18N
            {
                oemProps.load(in);
            }
            catch (Exception e)
            {
                com.adventnet.appmanager.logging.AMLog.debug("OEMUtil: " + e.getMessage());//No I18N
            }
        }
        return String.valueOf(oemProps.getProperty(key));
    }

    /** A rebranded build (OEMSettings isRebranded=true). */
    public static boolean isOEM()
    {
        return "true".equals(getOEMString("isRebranded"));//No I18N
    }

    /** Reads conf/OEMSettings.properties again. */
    public static synchronized void initializeProperties()
    {
        oemProps = null;
        getOEMString("product.name");//No I18N
    }
}
