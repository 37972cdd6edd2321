/*
 * Sends one push message to a set of Android device tokens through the FCM HTTP endpoint. The
 * constructor copies each device's token into androidTargets; sendPushNotificationToAndroid stores
 * the message, builds the JSON body with getAlertPayload, sends it to fcm.googleapis.com at
 * /fcm/send, going through the configured proxy when needed, and logs whether the reported success
 * count covers every token. Exceptions are logged and not passed to the caller.
 */
package com.calvodex.apm.pns;

import HTTPClient.HTTPConnection;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.ProxyUtil;
import com.calvodex.eum.util.URLDatacollectorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javapns.devices.Device;

import org.json.JSONArray;
import org.json.JSONObject;

public class AMFcmDispatcher {

    /**
     * Tokens in the order of the device list; the same list is sent as registration_ids and its
     * size is the expected success count.
     */
    private List<String> androidTargets = new ArrayList<String>();
    private String alertMessage = null;

    public AMFcmDispatcher(List<Device> deviceList) {
        Iterator devicesIt = deviceList.iterator();
        while(devicesIt.hasNext()) {
            Device device = (Device)devicesIt.next();
            this.androidTargets.add(device.getToken());
        }
    }

    public void sendPushNotificationToAndroid(String message) {
        Properties proxyProps;
        String responseString=null;
        HashMap<String,String> headers = new HashMap<String,String>();
        HashMap responseMap = new HashMap();
        int successCount =0,respCode=0;
        try {
            // The message must be stored before getAlertPayload runs, since that method reads it
            // for the notification body.
            this.alertMessage = message;
            URLDatacollectorUtil urlUtil = new URLDatacollectorUtil(true);
            headers.put("Authorization", "Key="+AMNotificationDevice.FCM_AUTH_KEY);
            headers.put("Content-Type", "application/json");
            headers.put("project_id", AMNotificationDevice.FCM_PROJECT_ID);
            urlUtil.setHeaders(headers);
            JSONObject jsonString = this.getAlertPayload();
            if(jsonString!= null && jsonString.length() != 0){
                AMLog.info("AMfcmDispatcher ::: Message data going to send is : "+jsonString);//No i18N
                proxyProps = new Properties();
                urlUtil.setFormSubmissionData("P", jsonString);
                boolean isProxyRequired = DBUtil.getGlobalConfigValueasBoolean("useproxy");
                // The proxy is used only when the global useproxy setting is on and the FCM host
                // is not in the non-proxy list.
                if(isProxyRequired && !HTTPConnection.matchNonProxy("fcm.googleapis.com") && !HTTPConnection.matchNonProxy("fcm.googleapis.com")){
                    proxyProps = ProxyUtil.getProxyProps(true);
                    responseMap = urlUtil.getData("fcm.googleapis.com", -1, true, null, null, "/fcm/send",isProxyRequired,proxyProps);
                }else{
                    responseMap = urlUtil.getData("fcm.googleapis.com", -1, true, null, null, "/fcm/send");
                }
            }
            // If the payload could not be built, no request is sent and the map stays empty, so
            // parsing the missing response throws and ends in the catch below.
            JSONObject responseData = new JSONObject((String)responseMap.get("htmlresponse"));//No i18N
            respCode = Integer.parseInt((String)responseMap.get("responsecode"));
            if(respCode == 200 && responseData.has("success")){//No i18N
                successCount = responseData.getInt("success");//No i18N
                // Every token must succeed for the all-sent log; with 3 tokens and a success count
                // of 2, the partial-failure branch logs the whole response.
                if(successCount == this.androidTargets.size()){
                    AMLog.info("AMFcmDispatcher ::: sendPushNotificationToAndroid ::: Notifiction send successfully for all Android devices");//No i18N
                }else{
                    AMLog.debug("AMFcmDispatcher ::: sendPushNotificationToAndroid ::: Notifiction send failed for few Android devices : "+responseMap.toString());//No i18N
                }
            }else{
                AMLog.debug("AMFcmDispatcher ::: sendPushNotificationToAndroid ::: Error occur in sending push notification with Error code as :"+respCode+" and Response is : "+responseData );//No i18N
            }
        }catch (Exception ex){
            AMLog.debug("AMFcmDisplatcher ::: sendPushNotificationToAndroid ::: Unable to send android push notification for devices : "+this.androidTargets);//No i18N
            ex.printStackTrace();
        }
    }

    /* This method return JSONObject payload containing the message data that needs to pass to the server
     Sample
     {
        "registration_ids": [
	        "<Device Token>"
        ],
        "priority": "high",
        "notification": {
         "sound": "default",
         "body": "<Message Body>"
         }
     }
    */


    private JSONObject getAlertPayload() {
        // Returns null on any JSON error, which sendPushNotificationToAndroid treats as nothing to
        // send.
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("registration_ids", new JSONArray(this.androidTargets));//No i18N
            jsonData.put("priority", "high");//No i18N
            jsonData.put("restricted_package_name","com.calvodex.apm");
            JSONObject data = new JSONObject();
            data.put("sound", "default");//No i18N
            data.put("body", this.alertMessage);//No i18N
            jsonData.put("notification", data);//No i18N
            return jsonData;
        }catch(Exception ex) {
            AMLog.debug("AMFCMDispatcher :: getAlertPayload ::: Exception occurred during JSON Object creation :"+ex.getMessage());//No i18N
            ex.printStackTrace();
            return null;
        }
    }

}
