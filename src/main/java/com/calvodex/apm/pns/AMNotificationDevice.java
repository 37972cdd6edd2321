/*
 * Holds one push-notification target: its token, ID, user, configured notifications, registration
 * time and whether it is Android. It implements the javapns Device interface, so it can be passed
 * where devices are expected, such as AMFcmDispatcher. Constructors that take a token check it
 * with validateTokenFormat unless validate is false; the no-argument constructor and the setters
 * do not, so callers that change the token or type afterwards can call validateTokenFormat()
 * themselves. The device type is kept only as a boolean, and getDeviceType turns it back into
 * ANDROID or APPLE.
 */
package com.calvodex.apm.pns;

import java.sql.Timestamp;

import javapns.devices.Device;
import javapns.devices.exceptions.InvalidDeviceTokenFormatException;

public class AMNotificationDevice implements Device {
    public static final String ANDROID_DEVICE = "ANDROID";
    public static final String APPLE_DEVICE = "APPLE";
    /**
     * Read by AMFcmDispatcher as the project_id header value; FCM_AUTH_KEY below goes into its
     * Authorization header.
     */
    public static final String FCM_PROJECT_ID = "YOUR_FCM_PROJECT_ID";
    public static final String FCM_AUTH_KEY = "YOUR_FCM_SERVER_KEY";
    private String deviceId;
    private String token;
    private String userName;
    private String configuredNotifications;
    private Timestamp lastRegister;
    /**
     * Any type string other than exactly ANDROID, including null or a different case, leaves this
     * false and so counts as APPLE.
     */
    private boolean isAndroid;

    public AMNotificationDevice(String token) throws InvalidDeviceTokenFormatException {
        // A bare token is treated as an Apple token and must pass the 64-byte check.
        this(token, APPLE_DEVICE);
    }

    public AMNotificationDevice(String token, String deviceType) throws InvalidDeviceTokenFormatException {
        this(token, true, deviceType);
    }

    public AMNotificationDevice(String token, boolean validate, String deviceType) throws InvalidDeviceTokenFormatException {
        // The token doubles as the device ID here, and the user name and notification set get
        // fixed defaults.
        this.deviceId = token;
        this.token = token;
        this.configuredNotifications = "H1";
        this.userName = "dummy";
        this.isAndroid = ANDROID_DEVICE.equals(deviceType);
        try {
            this.lastRegister = new Timestamp(System.currentTimeMillis());
        } catch (Exception e) {
        }
        if (validate) {
            validateTokenFormat(token, isAndroid);
        }
    }

    /**
     * Leaves every field null and isAndroid false, so the device reports APPLE until changed;
     * nothing is validated.
     */
    public AMNotificationDevice() {
    }

    /**
     * Applies the rule of this device's type: an Apple token must be exactly 64 bytes.
     */
    public void validateTokenFormat() throws InvalidDeviceTokenFormatException {
        validateTokenFormat(token, isAndroid);
    }

    public static void validateTokenFormat(String token, boolean isAndroid) throws InvalidDeviceTokenFormatException {
        if (token == null) {
            throw new InvalidDeviceTokenFormatException("Device Token is null, Please check and try again...");
        } else if (token.getBytes().length != 64 && !isAndroid) {
            throw new InvalidDeviceTokenFormatException("Device Token has a length of [" + token.getBytes().length + "] and not the required 64 bytes!");
        }
    }

    public AMNotificationDevice(String id, String token, Timestamp register, String deviceType) throws InvalidDeviceTokenFormatException {
        this.deviceId = id;
        this.token = token;
        this.lastRegister = register;
        this.configuredNotifications = "H1";
        this.userName = "dummy";
        this.isAndroid = ANDROID_DEVICE.equals(deviceType);
        validateTokenFormat(token, isAndroid);
    }

    public AMNotificationDevice(String id, String token, Timestamp register, String configuredNotifications, String deviceType) throws InvalidDeviceTokenFormatException {
        this.deviceId = id;
        this.token = token;
        this.lastRegister = register;
        this.configuredNotifications = configuredNotifications;
        this.userName = "dummy";
        this.isAndroid = ANDROID_DEVICE.equals(deviceType);
        validateTokenFormat(token, isAndroid);
    }

    public AMNotificationDevice(String id, String token, Timestamp register, String configuredNotifications, String userName, String deviceType) throws InvalidDeviceTokenFormatException {
        this.deviceId = id;
        this.token = token;
        this.lastRegister = register;
        this.configuredNotifications = configuredNotifications;
        this.userName = userName;
        this.isAndroid = ANDROID_DEVICE.equals(deviceType);
        validateTokenFormat(token, isAndroid);
    }

    @Override
    public String getDeviceId() {
        return this.deviceId;
    }

    @Override
    public String getToken() {
        return this.token;
    }

    public String getConfiguredNotifications() {
        return this.configuredNotifications;
    }

    @Override
    public Timestamp getLastRegister() {
        return this.lastRegister;
    }

    public String getUserName() {
        return this.userName;
    }

    /**
     * Only these two values can come back, since the type is stored as a flag.
     */
    public String getDeviceType() {
        return this.isAndroid ? ANDROID_DEVICE : APPLE_DEVICE;
    }

    public boolean isAndroid() {
        return this.isAndroid;
    }

    public void setDeviceId(String id) {
        this.deviceId = id;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setConfiguredNotifications(String configuredNotifications) {
        this.configuredNotifications = configuredNotifications;
    }

    public void setLastRegister(Timestamp lastRegister) {
        this.lastRegister = lastRegister;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Unlike the constructors, this calls equals on the argument, so a null type throws
     * NullPointerException.
     */
    public void setDeviceType(String deviceType) {
        this.isAndroid = deviceType.equals(ANDROID_DEVICE);
    }

    public void setDeviceType(boolean isAndroid) {
        this.isAndroid = isAndroid;
    }
}
