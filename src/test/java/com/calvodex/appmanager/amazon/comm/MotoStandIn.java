package com.calvodex.appmanager.amazon.comm;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Assumptions;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;

/** Test helper: the AWS stand-in (moto_server, started by .ci/run; URL from MOTO_URL, default http://127.0.0.1:5055). */
public final class MotoStandIn
{
    public static final AWSCredentials KEYS = new BasicAWSCredentials("AKIAIOSFODNN7EXAMPLE", "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY");

    private MotoStandIn()
    {
    }

    /** Points the AWS clients at the stand-in and empties it; skips the test when it does not answer. */
    public static void start()
    {
        String url = System.getenv().getOrDefault("MOTO_URL", "http://127.0.0.1:5055");
        boolean up;
        try
        {
            up = post(url + "/moto-api/reset", "") == 200;
        }
        catch (Exception e)
        {
            up = false;
        }
        Assumptions.assumeTrue(up, "moto_server does not answer at " + url);
        System.setProperty(ServicesRequests.ENDPOINT_SETTING, url);
    }

    /** Turns the stand-in's key check on (every request needs a key it issued) or off. */
    public static void checkKeys(boolean on) throws Exception
    {
        post(System.getProperty(ServicesRequests.ENDPOINT_SETTING) + "/moto-api/reset-auth", on ? "0" : "inf");
    }

    /** A builder with the test keys, pointed at the stand-in. */
    public static <B extends AwsClientBuilder<B, ?>> B builder(B builder)
    {
        return ServicesRequests.withSettings(builder, KEYS);
    }

    private static int post(String url, String body) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setConnectTimeout(2000);
        c.setRequestProperty("Content-Type", "text/plain");
        try (OutputStream out = c.getOutputStream())
        {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        c.disconnect();
        return code;
    }
}
