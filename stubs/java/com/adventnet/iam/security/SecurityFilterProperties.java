// Stand-in for the IAM security library's SecurityFilterProperties: the named regex rules of a web context, read from
// <webContext>conf/security-regex.properties (key = rule name, value = regex).
package com.adventnet.iam.security;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class SecurityFilterProperties
{
    private static final ConcurrentHashMap<String, SecurityFilterProperties> INSTANCES = new ConcurrentHashMap<String, SecurityFilterProperties>();
    private final Properties regexes = new Properties();

    private SecurityFilterProperties(String webContext)
    {
        try (InputStream in = new FileInputStream(webContext + "conf/security-regex.properties"))//No I18N
        {
            regexes.load(in);
        }
        catch (Exception e)
        {
            System.err.println("SecurityFilterProperties: no regex rules for " + webContext + ": " + e.getMessage());//No I18N
        }
    }

    public static SecurityFilterProperties getInstance(String webContext)
    {
        return INSTANCES.computeIfAbsent(webContext, SecurityFilterProperties::new);
    }

    /** The rule of that name, or null when the settings hold none. */
    public RegexRule getRegexRule(String name)
    {
        String value = regexes.getProperty(name);
        return value == null ? null : new RegexRule(value);
    }
}
