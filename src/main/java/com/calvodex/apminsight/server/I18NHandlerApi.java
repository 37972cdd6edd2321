/*
 * Keeps the ApmI18NHandler registered at start in a static field.
 */
package com.calvodex.apminsight.server;

import com.calvodex.apminsight.apm.ApmI18NHandler;

public class I18NHandlerApi
{
    private static ApmI18NHandler handler;

    public static void init(ApmI18NHandler i18nHandler)
    {
        handler = i18nHandler;
    }
}
