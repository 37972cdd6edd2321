/*
 * Checks that AMFcmDispatcher sends a single FCM message for several Android devices, and that
 * AMNotificationDevice checks a token's format by its device type. The first test points the
 * am.endpoint.fcm.googleapis.com system property at a local FcmStandIn, sends one alert and reads
 * back the JSON bodies it recorded. The finally block stops the server and clears the property so
 * the setting does not leak into later tests. The second test shows that the one-argument
 * constructor applies the Apple rule, and that changing the type later changes which rule
 * validateTokenFormat applies.
 */
package com.calvodex.apm.pns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import javapns.devices.Device;
import javapns.devices.exceptions.InvalidDeviceTokenFormatException;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.appmanager.db.TestDatabase;

import standins.FcmStandIn;

class AMFcmDispatcherTest
{
    @Test
    void pushToTwoDevicesReachesFcm() throws Exception
    {
        TestDatabase.create("fcm");
        FcmStandIn fcm = new FcmStandIn(0);
        // The dispatcher finds the local server only through this property, so it must be set
        // before sendPushNotificationToAndroid runs; the port comes from getPort rather than the
        // constructor argument.
        System.setProperty("am.endpoint.fcm.googleapis.com", "http://127.0.0.1:" + fcm.getPort());
        try
        {
            List<Device> devices = Arrays.asList(new AMNotificationDevice("token-a", AMNotificationDevice.ANDROID_DEVICE),
                    new AMNotificationDevice("token-b", AMNotificationDevice.ANDROID_DEVICE));

            new AMFcmDispatcher(devices).sendPushNotificationToAndroid("Monitor web1 is down");

            // Two devices give exactly one recorded request, so tokens are batched rather than
            // sent once per device.
            assertEquals(1, fcm.getReceived().size());
            JSONObject msg = fcm.getReceived().get(0);
            // Tokens keep the order of the device list: token-a, then token-b.
            assertEquals("[\"token-a\",\"token-b\"]", msg.getJSONArray("registration_ids").toString());
            assertEquals("Monitor web1 is down", msg.getJSONObject("notification").getString("body"));
            assertEquals("com.calvodex.apm", msg.getString("restricted_package_name"));
        }
        finally
        {
            fcm.stop();
            System.clearProperty("am.endpoint.fcm.googleapis.com");
        }
    }

    @Test
    void tokensAreCheckedByDeviceType() throws Exception
    {
        assertThrows(InvalidDeviceTokenFormatException.class, () -> new AMNotificationDevice("short-apple-token"));
        assertThrows(InvalidDeviceTokenFormatException.class, () -> new AMNotificationDevice(null, AMNotificationDevice.ANDROID_DEVICE));
        // The one-argument constructor behaves like the Apple check, where a 64-character token
        // passes and a short one fails; the same short token passes as Android.
        new AMNotificationDevice("a".repeat(64)).validateTokenFormat();
        AMNotificationDevice android = new AMNotificationDevice("short-android-token", AMNotificationDevice.ANDROID_DEVICE);
        android.validateTokenFormat();
        // Changing the type after construction is not checked by the constructor; the stricter
        // Apple rule applies on the next validateTokenFormat call.
        android.setDeviceType(AMNotificationDevice.APPLE_DEVICE);
        assertThrows(InvalidDeviceTokenFormatException.class, android::validateTokenFormat);
    }
}
