/*
 * Reads a file in java.util.Properties format into a new Properties object; the stream is closed
 * even when loading fails.
 */
package com.calvodex.apminsight.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Utils
{
    public static Properties getContentAsProps(File file) throws IOException
    {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file))
        {
            props.load(in);
        }
        return props;
    }
}
