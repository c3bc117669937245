/*
 * Gathers the identity of the app, platform and device once at construction and hands it out
 * through getters. The constructor reads the OS release and SDK level, the device model, a
 * build-derived device version and a device id, then makes sure an HTTP service exists. After
 * that, only the alert id changes, through onMessage. loadDeviceId and getHttpService hold the
 * logic; the other methods return stored fields or a constant.
 */
package com.welvelia.android.request;

import android.content.Context;
import android.os.Build;

import okhttp3.OkHttpClient;

import com.welvelia.android.device.DeviceIdException;
import com.welvelia.android.device.DeviceIds;
import com.welvelia.android.http.api.HttpService;
import com.welvelia.android.http2.HttpRequester;
import com.welvelia.android.sea.common.AppManager;
import com.welvelia.android.sea.common.SeaTypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestManager implements AppManager {
   private static final Logger logger = LoggerFactory.getLogger(RequestManager.class);

   private String mDeviceName;
   private String mDeviceVersion;
   private String mDeviceId;
   private String mApplicationId;
   private String mApplicationKey;
   private String mApplicationVersion;
   private int mApplicationVersionCode;
   private String mAnAlertId;
   private String mOperatorName="";
   private String mPlatformName;
   private String mPlatformVersion;
   private final int mPlatformSDK;
   protected Object lock = new Object();
   protected Context context;

   protected HttpService httpService;


   public RequestManager(Context context,String applicationId,String applicationKey, String versionName, int buildVersion) {
      this.context = context;
      mApplicationId = applicationId;
      mApplicationKey = applicationKey;
      mApplicationVersion = versionName;
      mApplicationVersionCode = buildVersion;

      mPlatformName = "android";
      mPlatformVersion = Build.VERSION.RELEASE;
      mPlatformSDK = Build.VERSION.SDK_INT;

      mDeviceName = DeviceIds.getModel();
      // Build.TIME is the build time in milliseconds; when it is not positive, the display build
      // label is used instead.
      mDeviceVersion = Build.TIME > 0 ? Long.toString(Build.TIME) : Build.DISPLAY;
      mDeviceId = loadDeviceId(this.context);

      // Called here so the HTTP service exists before any request; the returned client is not
      // kept.
      getHttpService(context);
   }

   /**
    * Asks DeviceIds for the id. On failure it clears the DeviceIds cache and tries once more, and
    * if that also fails it returns the fixed fallback "generic_error_device_id".
    */
   public static String loadDeviceId(Context context) {
      String ret;
      try {
         ret = DeviceIds.getDeviceId(context);
      } catch (DeviceIdException ex) {
         DeviceIds.resetCache(context);
         ret = "generic_error_device_id";
         try {
            ret = DeviceIds.getDeviceId(context);
         } catch (DeviceIdException e) {
            // best effort
         }
      }
      return ret;
   }

   /**
    * Lazily creates the HttpRequester under a lock on the class, so concurrent first calls on one
    * instance create it only once, and returns its OkHttp client. Later calls reuse it and don't
    * use the context passed.
    */
   public OkHttpClient getHttpService(Context context) {
      synchronized (RequestManager.class) {
         if (httpService == null) {
            httpService = new HttpRequester(context);
         }
         return httpService.getClient(context);
      }
   }

   public String getOperatorName() {
      return mOperatorName;
   }

   @Override
   public void onMessage(String message) {
      // Stores the incoming message as the alert id that getAlertId returns, replacing any earlier
      // one.
      mAnAlertId = message;
   }

   public String getPlatformName() {
      return mPlatformName;
   }

   public String getPlatformVersion() {
      return mPlatformVersion;
   }

   public int getPlatformSdk() {
      return mPlatformSDK;
   }

   public String getApplicationId() {
      return mApplicationId;
   }

   public String getApplicationKey() {
      return mApplicationKey;
   }

   public String getApplicationVersion() {
      return mApplicationVersion;
   }

   @Override
   public int getVersion() {
      return mApplicationVersionCode;
   }

   public String getDeviceVersion() {
      return mDeviceVersion;
   }

   public String getDeviceId() {
      return mDeviceId;
   }

   public String getAlertId() {
      return mAnAlertId;
   }

   @Override
   public SeaTypes.InitAppVersion getInitVersion() {
      return SeaTypes.InitAppVersion.INIT_APP_V4;
   }

   @Override
   public String toString() {
      return "RequestManagerSUN{" +
            "mDeviceName='" + mDeviceName + '\'' +
            ", mDeviceVersion='" + mDeviceVersion + '\'' +
            ", mDeviceId='" + mDeviceId + '\'' +
            ", mPlatformName='" + mPlatformName + '\'' +
            ", mApplicationId='" + mApplicationId + '\'' +
            ", mApplicationKey='" + mApplicationKey + '\'' +
            ", mApplicationVersion='" + mApplicationVersion + '\'' +
            ", mApplicationVersionCode=" + mApplicationVersionCode +
            ", mAnAlertId='" + mAnAlertId + '\'' +
            ", mOperatorName='" + mOperatorName + '\'' +
            ", mPlatformVersion='" + mPlatformVersion + '\'' +
            ", mPlatformSDK=" + mPlatformSDK +
            '}';
   }
}
