package com.calvodex.apminsight.common.util;

import java.util.List;

public class StringUtils
{
    /** The values joined with commas; with quote, each is a SQL string literal ('x', quotes doubled). */
    public static String getAsCSV(Object[] values, boolean quote)
    {
        StringBuilder csv = new StringBuilder();
        for (Object v : values)
        {
            if (csv.length() > 0)
            {
                csv.append(',');
            }
            csv.append(quote ? "'" + String.valueOf(v).replace("'", "''") + "'" : String.valueOf(v));
        }
        return csv.toString();
    }

    /** The value as a Long, -1 when it is null or not a whole number. */
    public static Long getAsLong(Object value)
    {
        try
        {
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim());
        }
        catch (NumberFormatException e)
        {
            return -1L;
        }
    }

    public static String getUnionQuery(List<String> queries)
    {
        return String.join(" UNION ALL ", queries);//No I18N
    }

    public static boolean isEmptyString(String value)
    {
        return value == null || value.trim().isEmpty();
    }
}
