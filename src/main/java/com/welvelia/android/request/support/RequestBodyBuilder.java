/*
 * Builds the JSON payload and headers that describe the app, device, OS and network for requests.
 * The constructor fixes the headers once: a JSON Content-Type and a Basic Authorization made from
 * the application key. build stamps the current UTC time, then adds nested device, os, application
 * and network objects. Their values come from the RequestManager, a DeviceInfoImpl, the shared
 * store preferences and the system connectivity service. putString writes null as an empty string,
 * while putIfNotEmpty leaves the property out.
 */
package com.welvelia.android.request.support;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.welvelia.android.network.NetworkUtils;
import com.welvelia.android.request.RequestManager;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.common.StorePreferencesHelper;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestBodyBuilder {

   private Map<String, String> headers = new HashMap<>();

   protected final RequestManager requestManager;
   private final Context context;
   private final DeviceInfo deviceInfo;
   private static final String empty = "";
   /**
    * Taken from StaticStoreFactory when the class loads and shared by every builder.
    */
   private static  StorePreferencesHelper storePreferences=StaticStoreFactory.getInstance().getStorePreferencesHelper();


   public RequestBodyBuilder(Context context, RequestManager requestManager) {
      this.context = context;
      this.requestManager = requestManager;
      headers.put("Content-Type",  "application/json");
      // The Content-Type entry satisfies HttpRequester.post, which rejects a header map without
      // one.
      headers.put("Authorization", "Basic " + encodeAuth(requestManager) );
      deviceInfo = new DeviceInfoImpl(context);
   }

   /**
    * Base64 of the key's UTF-8 bytes with NO_WRAP, so no line break ends up in the header; if the
    * encoding is unsupported, the credential part is empty.
    */
   private String encodeAuth(RequestManager manager) {
      String enc = "";
      try {
         enc = Base64.encodeToString( manager.getApplicationKey().getBytes("UTF-8"), Base64.NO_WRAP);
      } catch (UnsupportedEncodingException ignored) {

      }
      return enc;
   }

   /**
    * Shifting right by 20 divides by 1,048,576 and truncates, e.g. 4,096,000 bytes gives "3".
    */
   protected String toMegabytes(long freeSpace) {
      return String.valueOf(freeSpace >> 20);
   }

   /**
    * Formats as yyyyMMddHHmmss in UTC with a trailing Z; zero gives an empty string, which
    * putIfNotEmpty then skips.
    */
   protected String formatTimestamp(Long timestamp) {
      String ret = "";
      if (timestamp != 0) {
         SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
         sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
         ret = sdf.format(new Date(timestamp)) + "Z";
      }
      return ret;
   }

   /**
    * Returns the live map, so changes a caller makes show up in later calls to getHeaders.
    */
   public Map<String, String> getHeaders() {
      return headers;
   }

   /**
    * Attaches a new empty object under property and returns it, so the caller fills it in place.
    */
   protected JSONObject createObject(JSONObject obj, String property) throws JSONException {
      JSONObject ret = new JSONObject();
      obj.put(property, ret );
      return ret;
   }

   protected void addNetworkInfo(JSONObject object) throws JSONException {
      String operator = requestManager.getOperatorName();
      JSONObject res = createObject(object, "network");
      putString(res, "operator", operator);
      String simCode = NetworkUtils.getCachedSimCode(context);
      putIfNotEmpty(res, "simCode", simCode);
      NetworkInfo activeNetworkInfo=((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
      // bearer is added only when there is an active network, whereas operator is always written,
      // as an empty string when null.
      if(activeNetworkInfo!=null){
         String bearer=activeNetworkInfo.getTypeName();
         putIfNotEmpty(res, "bearer",bearer);
      }
   }

   protected void putString(JSONObject json, String property, String value) throws JSONException {
      json.put(property, ((value == null) ? empty : value));
   }

   protected JSONArray createArray(JSONObject obj, String property) throws  JSONException {
      JSONArray ret = new JSONArray();
      obj.put(property, ret);
      return ret;
   }

   /**
    * Sections are added in a fixed order under ts, device, os, application and network, and a
    * JSONException from any section aborts the whole build.
    */
   public JSONObject build() throws JSONException {
      long timestamp = System.currentTimeMillis();

      JSONObject res = new JSONObject();
      putString(res, "ts",formatTimestamp(timestamp));
      addDeviceInfo(res);
      addOsInfo(res);
      addApplicationInfo(res);
      addNetworkInfo(res);

      return res;
   }
   protected void addApplicationInfo(JSONObject object) throws JSONException {
      String applicationId = requestManager.getApplicationId();
      String versionName = requestManager.getApplicationVersion();
      int versionCode = requestManager.getVersion();
      JSONObject res = createObject(object, "application");
      putString(res, "id",applicationId);
      putString(res, "versionName",versionName);
      // pushToken and pushSettings are always present (empty when null), while pushConnector
      // appears only when set.
      String pushToken=storePreferences.getPushToken(context);
      putString(res, "pushToken",pushToken);
      String pushConnector=storePreferences.getPushConnector(context);
      putIfNotEmpty(res, "pushConnector",pushConnector);
      putString(res, "pushSettings",storePreferences.getPushSettings(context));
      res.put("versionCode",versionCode);

   }

   protected void putIfNotEmpty(JSONObject json, String property, String value) throws JSONException {
      if((value!=null)&&(!value.equals(""))){
         putString(json, property, value);
      }
   }

   protected void addOsInfo(JSONObject object) throws JSONException {
      String platformName = requestManager.getPlatformName();
      int platformSdk = requestManager.getPlatformSdk();
      String platformVersion = requestManager.getPlatformVersion();
      JSONObject res = createObject(object, "os");
      putString(res, "name",platformName);
      putString(res, "versionName",platformVersion);
      res.put("versionCode",platformSdk);
   }


   protected void addDeviceInfo(JSONObject object) throws JSONException {

      JSONObject res = createObject(object, "device");

      String deviceId = requestManager.getDeviceId();
      putString(res, "id",deviceId);
      String model = deviceInfo.getModel();
      putIfNotEmpty(res, "name", model);
      String deviceVersion = requestManager.getDeviceVersion();
      putIfNotEmpty(res, "version", deviceVersion);
      Long lastReboot = deviceInfo.getBootTime();
      String lastRebootAsString = formatTimestamp(lastReboot);
      putIfNotEmpty(res, "lastReboot",lastRebootAsString);
      String serialNumber = deviceInfo.getSerialNumber();
      putIfNotEmpty(res, "processor",serialNumber);

      try {
         // The Play services version name is cut at its first space, keeping only the leading
         // version token; if the package is not installed, the property is left out.
         String playServiceVersion = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionName;
         String[] versions = playServiceVersion.split(" ");
         putIfNotEmpty(res, "playServicesVersion",versions[0]);
      } catch (PackageManager.NameNotFoundException e) {
         // ignore not installed or unavailable
      }

      long freeSpace = deviceInfo.getFreeSpace();
      putIfNotEmpty(res, "freeSpaceInMb",toMegabytes(freeSpace));
      String manufacturer = deviceInfo.getManufacturer();
      putIfNotEmpty(res, "manufacturer",manufacturer );
   }
}
