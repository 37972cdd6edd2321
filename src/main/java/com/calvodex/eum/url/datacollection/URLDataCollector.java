package com.calvodex.eum.url.datacollection;

import java.io.File;

/** URL monitoring: where the client certificates that URL monitors present are kept. */
public class URLDataCollector
{
    public static String clientCertificateDirectory = System.getProperty("webnms.rootdir", System.getProperty("user.dir")) + File.separator + "working" + File.separator + "clientcertificates";//No I18N
}
