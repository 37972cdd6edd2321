package com.calvodex.eum.url.datacollection;

import java.io.File;
import com.adventnet.nms.util.NmsUtil;

/** URL monitoring: where the client certificates that URL monitors present are kept. */
public class URLDataCollector
{
    public static String clientCertificateDirectory = NmsUtil.AIM_ROOT + "working" + File.separator + "clientcertificates";//No I18N
}
