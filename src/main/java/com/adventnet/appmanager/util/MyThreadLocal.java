package com.adventnet.appmanager.util;

/** The language of the request that the current thread serves (set by the request filter). */
public class MyThreadLocal
{
    private static final ThreadLocal<String> USER_LANGUAGE = new ThreadLocal<String>();

    public static String getUserLanguage()
    {
        return USER_LANGUAGE.get();
    }

    public static void setUserLanguage(String language)
    {
        USER_LANGUAGE.set(language);
    }
}
