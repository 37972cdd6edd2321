package com.adventnet.appmanager.cloud.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class CloudConstants
{

    /** UTC time without milliseconds, as the cloud APIs take it (2021-03-15T14:37:05Z). */
    public static final DateFormat SDFWITHOUTMILLISEONDS = utcFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");//No I18N

    private static DateFormat utcFormat(String pattern)
    {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));//No I18N
        return format;
    }
}
