package com.adventnet.appmanager.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;
import com.adventnet.nms.util.NmsUtil;

/**
 * The product's texts: keys looked up in conf/ApplicationResources.properties under the product home; a key that is
 * not there is its own text.
 */
public class FormatUtil
{
    private static Properties resources;

    private static synchronized Properties getResources()
    {
        if (resources == null)
        {
            Properties p = new Properties();
            String home = NmsUtil.AIM_ROOT;
            File f = new File(home, "conf/ApplicationResources.properties");//No I18N
            try (InputStreamReader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))
            {
                p.load(r);
            }
            catch (Exception e)
            {
                // no texts: keys stand for themselves
            }
            resources = p;
        }
        return resources;
    }

    public static String getString(String key)
    {
        if (key == null)
        {
            return null;
        }
        return getResources().getProperty(key, key);
    }

    public static String getString(String key, Object[] args)
    {
        String text = getString(key);
        if (args == null || args.length == 0)
        {
            return text;
        }
        try
        {
            return MessageFormat.format(text.replace("'", "''"), args);
        }
        catch (IllegalArgumentException e)
        {
            return text;
        }
    }

    public static String getString(String key, String arg)
    {
        return getString(key, new Object[] { arg });
    }

    /** Replaces every occurrence of find in text with repl. */
    public static String findReplace(String text, String find, String repl)
    {
        if (text == null || find == null || find.isEmpty())
        {
            return text;
        }
        return text.replace(find, repl == null ? "" : repl);
    }

    /** The time (milliseconds since the epoch, as text) as a date and time; the text itself when it is not a number. */
    public static String formatDT(String millis)
    {
        try
        {
            return new java.text.SimpleDateFormat("MMM d, yyyy h:mm:ss a").format(new java.util.Date(Long.parseLong(millis.trim())));//No I18N
        }
        catch (Exception e)
        {
            return millis;
        }
    }

    public static String join(java.util.List<String> values, String separator)
    {
        return String.join(separator, values);
    }

    /** Undoes the HTML escaping of special characters (&amp;amp;, &amp;lt;, &amp;#39; ...) that form values arrive with. */
    public static String decodeSplCharacters(String value)
    {
        return value == null ? null : org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(value);
    }
}
