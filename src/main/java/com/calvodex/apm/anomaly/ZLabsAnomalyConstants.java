package com.calvodex.apm.anomaly;

import java.io.File;

public class ZLabsAnomalyConstants
{
    /** Models live in ML_DATA_FOLDER/output/&lt;modelId&gt;, relative to the product home (the working directory). */
    public static String ML_DATA_FOLDER = "mldata" + File.separator + "models";//No I18N
}
