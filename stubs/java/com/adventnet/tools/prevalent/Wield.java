// Stand-in for the licence reader: no licence ships, so it always answers "no licence" (free edition); it never grants.
package com.adventnet.tools.prevalent;

import java.util.Properties;

public class Wield
{
    private static final Wield INSTANCE = new Wield();

    public static Wield getInstance()
    {
        return INSTANCE;
    }

    /** "F": the free edition, as no licence is installed. */
    public String getUserType()
    {
        return "F";//No I18N
    }

    /** No evaluation period runs. */
    public int getEvaluationDays()
    {
        return 0;
    }

    /** A module's licence properties: no licence is installed, so no module has any. */
    public Properties getModuleProperties(String moduleName)
    {
        return null;
    }
}
