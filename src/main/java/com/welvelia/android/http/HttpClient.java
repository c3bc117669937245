package com.welvelia.android.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

/**
 * Http client for use with hot spots.
 * Handle:
 * - Network preferences
 * - Authentication
 * - Redirects
 *
 */
@SuppressWarnings("unused")
public class HttpClient {

	/**
	 * Error codes
	 */
	public static final int HTTP_INTERRUPTED = 10;
	public static final int HTTP_CREDENTIALS_EXCEPTION = 9;
	public static final int HTTP_NO_CREDENTIALS = 8;
	public static final int HTTP_FAILED_CONNECTION = 7;
	public static final int HTTP_NETWORK_TIMEOUT = 3;
	public static final int HTTP_INVALID_RESPONSE = 5;
	public static final int HTTP_INVALID_REQUEST = 4;
	public static final int HTTP_TOO_MANY_REDIRECTS = 6;
	public static final int HTTP_GENERAL_EXCEPTION = 1;
	public static final int HTTP_NETWORK_PREFS_EXCEPTION = 2;

	/**
	 * Add APN headers to requests
	 */
	public static boolean useApnHeaders = false;

	/**
	 * System context 
	 */
	protected final Context context;

	/**
	 * WifiManager 
	 */
	protected final WifiManager wifiManager;

	/**
	 * Connectivity Manager 
	 */
	protected final ConnectivityManager connectivityManager;

	/**
	 * TelephonyManager
	 */
	protected final TelephonyManager telephonyManager;

	/**
	 * Default network policy
	 */
	protected NetworkPolicy networkPolicy;

	/**
	 * Android network to use for non default network. L+
	 */
	protected Network network;
	
	/**
	 * Wifi state at the time of object creation
	 */
	protected boolean wifiEnabledAtStart = false;

	/**
	 * Connect timeout
	 */
	protected int connectTimeout = 2000;

	/**
	 * Read timeout
	 */
	protected int readTimeout = 10000;

	/**
	 * Authentication credentials
	 */
	protected String username = null;
	protected String password = null;

	/**
	 * Used user-agent
	 */
	protected String userAgent = null;

	/**
	 * Last created connection. May be null if none has been created yet;
	 */
	protected HttpURLConnection lastConnection = null;

    /**
     * Extra request headers
     */
    protected Map<String, String> extraHeaders;


	/**
	 * @param context Application context
	 */
	public HttpClient(Context context) {
		this(context, 2000, 10000);
	}

	/**
	 * @param context Application context
	 * @param connectionTimeout Connection timeout
	 * @param readTimeout read timeout
	 */
	public HttpClient(Context context, int connectionTimeout, int readTimeout) {
		this.context = context;
		this.connectTimeout = connectionTimeout;
		this.readTimeout = readTimeout;
		if (this.context == null) {
			wifiManager = null;
			connectivityManager = null;
			telephonyManager = null;
			wifiEnabledAtStart = false;
		} else {
			wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
			connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
			wifiEnabledAtStart = wifiManager.isWifiEnabled();
		}
		networkPolicy = new NetworkPolicy();
	}

	/**
	 * Handle an IO error during an HTTP request
	 * @param e IO exception which caused the error
	 * @param msg
	 * @param retryLeft Indicates wether more retries are possible or not
	 * @throws HttpException Retry fails or is not possible
	 */
	protected void handleIoError(IOException e, String msg, boolean retryLeft) throws HttpException {
		if (retryLeft) {
			// Try  again after two seconds
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ex) {
				throw new HttpException(HTTP_INTERRUPTED);
			}
		} else {
			throw new HttpException(HTTP_FAILED_CONNECTION, e);
		}
	}

	/**
	 * Apply given (or default if it is null) network policy
	 * @param policy Network policy to apply
	 * @return Applied network policy, or null if it cannot be applied now
	 * @throws HttpException 
	 */
	protected NetworkPolicy applyNetworkPolicy(NetworkPolicy policy) throws HttpException {
		NetworkPolicy applied = policy;
		if (applied == null) {
			applied = networkPolicy;
		}
		if (context != null) {
			NetworkInfo ni = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			int netType = telephonyManager.getNetworkType();

			if (applied.isWifiOff()) {
				// Disable wifi for current request
				if (wifiManager.isWifiEnabled()) {
					wifiManager.disconnect();
					wifiManager.setWifiEnabled(false);
				}
				if (wi.isConnectedOrConnecting()) {
					return null;
				}
			} else if (applied.isWifiForced()) {
				// Enable Wifi for current request
				if (!wifiManager.isWifiEnabled()) {
					wifiManager.setWifiEnabled(true);
				}
				if (!wi.isConnectedOrConnecting()) {
					wifiManager.reconnect();
				}
				if (ni.isConnectedOrConnecting()) {
					return null;
				}

			} else if (applied.isMobilePreferred()) {
				if (ni.isAvailable() && netType != TelephonyManager.NETWORK_TYPE_GPRS && netType != TelephonyManager.NETWORK_TYPE_EDGE) {
					wifiManager.disconnect();
				} else {
					if (!wifiManager.isWifiEnabled()) {
						wifiManager.setWifiEnabled(true);
					}
					if (!wi.isConnectedOrConnecting()) {
						wifiManager.reconnect();
					}
				}
			} else if (applied.isWifiRequired()) {
				if (!wifiManager.isWifiEnabled()) {
					wifiManager.setWifiEnabled(true);
				}
				if (!wi.isConnectedOrConnecting()) {
					wifiManager.reconnect();
				}
			}
			
			if (applied.isMobileOnly()) {
				if (ni.isConnected() && (netType == TelephonyManager.NETWORK_TYPE_GPRS || netType == TelephonyManager.NETWORK_TYPE_EDGE)) {
					applied = null;
				}
			} 
		}
		return applied;
	}
	
	/**
	 * Request URL data with a plain text body, result decoded as UTF-8.
	 * @param url Url to request
	 * @param body Content to send in request body, may be null
	 * @return
	 * @throws HttpException In case of error
	 */
	public String requestText(String url, String body, NetworkPolicy policy) throws HttpException {
		return requestText(url, "text/plain", body, "UTF-8", policy);
	}
	
	/**
	 * Request URL data using POST method and url-encoded parameters
	 * @param url URL to request
	 * @param body Content to send in request body
	 * @param charset Charset to use to construct result
	 * @return
	 * @throws HttpException In case of error
	 */
	public String requestText(String url, String contentType, String body, String charset, NetworkPolicy policy) throws HttpException {
		return requestText(url, contentType, body, charset, null, policy);
	}

	/**
	 * Request URL data using POST method and url-encoded parameters
	 * @param url URL to request
	 * @param body Content to send in request body
	 * @param charset Charterer set for the request body
	 * @return
	 * @throws HttpException In case of error
	 */
	public String requestText(String url, String contentType, String body, String charset, String cookies, NetworkPolicy policy) throws HttpException {
		String res = null;
		HttpURLConnection connection = null;
		InputStream is = null;
		try {
			if (body != null) {
				byte[] data = null;
				try {
					data = body.getBytes(charset);
				} catch (UnsupportedEncodingException e) {
					throw new HttpException(HTTP_GENERAL_EXCEPTION);
				}
				connection = this.openConnection(url, contentType, data, data.length, "gzip,zip", cookies, policy);
			} else {
				connection = this.openConnection(url, null, null, 0, "gzip,zip", cookies, policy);
			}
			if (connection == null) {
				throw new HttpException(HTTP_FAILED_CONNECTION);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new HttpException(HTTP_INVALID_RESPONSE);
			}
			// Get resulting data
			is = connection.getInputStream();
			InputStreamReader reader = null;
			String encoding = connection.getContentEncoding();
			if (encoding != null && encoding.contains("gzip")) {
				GZIPInputStream gzis = new GZIPInputStream(is);
				reader = new InputStreamReader(gzis, charset);
			} else if (encoding != null && encoding.contains("zip")) {
				ZipInputStream zis = new ZipInputStream(is);
				reader = new InputStreamReader(zis, charset);
			} else {
				reader = new InputStreamReader(is, charset);
			}

			try{
				res = readText(reader, charset);		
			} catch(NullPointerException e){
			}
			if (res == null) {
				throw new HttpException(HTTP_GENERAL_EXCEPTION);
			}
			
		} catch (IOException ex) {
			throw new HttpException(HttpClient.HTTP_GENERAL_EXCEPTION);
		} finally {
			if (is != null) {
				try {is.close();} catch (IOException ex) {};
			}
		}
		return res;
	}

	
	/**
	 * Read from a reader
	 * @param reader Reader to read
	 * @param charset Charset to use to create resulting String. May be null, in that case system default charset is used
	 * @return String containing read data, or null if reading failed
	 */
	public static String readText(Reader reader, String charset) {
		String res = "";
		
		BufferedReader br = null;
		try{
			br = new BufferedReader(reader, 8192);
			String line;
			StringBuilder sb = new StringBuilder();
			while ((line = br.readLine()) != null) {
	            sb.append(line).append('\n');
	        }
			res = sb.toString();
		} catch (IOException e) {
			res = null;
		} finally{
			if(br != null){
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
		return res;
	}
	
	/**
	 * Open an HTTP Connection
	 * @param url URL to open
	 * @return
	 * @throws HttpException
	 */
	public HttpURLConnection openConnection(String url) throws HttpException {
		return this.openConnection(url, null, null, 0, null, null);
	}

	/**
	 * Load a given Url, and return the result as a bitmap
	 * @param url Url of the Bitmap to load
	 * @param decodeWidth Result width
	 * @param decodeHeight Result height
	 * @return
	 * @throws HttpException
	 */
	public Bitmap loadBitmap(String url, int decodeWidth, int decodeHeight) throws HttpException {
		InputStream is = null;
		BufferedInputStream bis = null;
		try{
			Bitmap res = null;
			HttpURLConnection connection = null;
			try {
				connection = this.openConnection(url, null, null, 0, "identity", new NetworkPolicy());
				if (connection == null) return null;

				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK
						|| connection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
					// Get resulting bitmap
					is = connection.getInputStream();
					bis = new BufferedInputStream(is, 8192);
					BitmapFactory.Options options = new BitmapFactory.Options();
					if (decodeWidth > 0) {
						options.outWidth = decodeWidth;
					}
					if (decodeHeight > 0) {
						options.outHeight = decodeHeight;
					}
					options.outMimeType = connection.getContentType();
					int size = connection.getContentLength();
					if (size > 0) {
						byte[] data = new byte[size];
						int total = 0;
						int read;
						do {
							read = bis.read(data, total, size-total);
							total += read;
						} while (total < size && read >= 0);
						res = BitmapFactory.decodeByteArray(data, 0, data.length, options);
					} else {
						res = BitmapFactory.decodeStream(new SkippingInputStream(bis), null, options);
					}
					if (res != null && (decodeWidth > 0 || decodeHeight > 0)) {
						int w = decodeWidth > 0 ? decodeWidth : res.getWidth();
						int h = decodeHeight > 0 ? decodeHeight : res.getHeight();
						res = Bitmap.createScaledBitmap(res, w, h, true);
					}
				}
			} catch (IOException e) { 
				throw new HttpException(HTTP_GENERAL_EXCEPTION); 
			} catch (OutOfMemoryError e) {
				throw new HttpException(HTTP_GENERAL_EXCEPTION); 
			}

			return res;
		} finally {
			try{
				if(bis != null){
					bis.close();
				}
				if(is != null){
					is.close();
				}
			} catch(IOException e){
			}
		}

	}

	/**
	 * Open connection to given URL, following redirects.
	 * @param url URL to open
	 * @param body Request body to post, may be null
	 * @return 
	 * @throws HttpException In case of connection error
	 */
	protected HttpURLConnection openConnection(String url, RequestBody body, String acceptedEncodings, String cookies, NetworkPolicy policy, int redirectsHop) throws HttpException {
		return openConnection(url, body, acceptedEncodings, cookies, policy, redirectsHop, null);
	}

	/**
	 * Open connection to given URL, following redirects.
	 * @param url URL to open
	 * @param body Request body to post, may be null
	 * @param authHost Host that authentication credentials are sent to, or null for the host of url
	 * @return 
	 * @throws HttpException In case of connection error
	 */
	@SuppressWarnings("deprecation")
	private HttpURLConnection openConnection(String url, RequestBody body, String acceptedEncodings, String cookies, NetworkPolicy policy, int redirectsHop, String authHost) throws HttpException {
		final int MAX_RETRIES = 5;
		final int RETRY_TIMEOUT = 2000;

		if (redirectsHop > 10) 
			throw new HttpException(HTTP_TOO_MANY_REDIRECTS);

		if (url == null || !url.startsWith("http")) 
			throw new HttpException(HTTP_INVALID_REQUEST);

		HttpURLConnection connection = null;

		int retries = MAX_RETRIES;

		DataOutputStream os = null;

		NetworkPolicy netPolicy = policy;
		while (retries-- > 0) {
			// Apply network preferences
			try {
				netPolicy = applyNetworkPolicy(policy);
				if (netPolicy == null) {
					if (retries >0) {
						try {
							Thread.sleep(RETRY_TIMEOUT);
						} catch (InterruptedException ex) {
							throw new HttpException(HTTP_INTERRUPTED);
						}
						continue;
					} else {
						throw new HttpException(HTTP_NETWORK_PREFS_EXCEPTION);
					}
				} else {
					URL hurl;
					if (netPolicy.isHttpsRequired(connectivityManager != null ? connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null) && redirectsHop == 0) {
						String httpsUrl = url.replaceFirst("http:", "https:");
						if (netPolicy.hasCredentials()) {
							if (httpsUrl.indexOf('?') >= 0) {
								httpsUrl += "&";
							} else {
								httpsUrl += "?";
							}
							httpsUrl += "login=" + URLEncoder.encode(netPolicy.getLogin(), "UTF-8") + "&password=" + URLEncoder.encode(netPolicy.getPassword(), "UTF-8");
						}
						hurl = new URL(httpsUrl.replace(" ", "%20"));
					} else {
						hurl = new URL(url.replace(" ", "%20"));
					}

					if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						connection = (HttpURLConnection)network.openConnection(hurl);
					} else {
							connection = (HttpURLConnection)hurl.openConnection();
						}
				}
			} catch (UnknownHostException e) {
				handleIoError(e, "UnknownHostException error in HTTP request: ", retries>0);
				// Will retry. In case of last retry success the loop process will be resumed
				continue;
			} catch (SocketException e) {						
				handleIoError(e, "Network error in HTTP request: ", retries>0);
				// Will retry. In case of last retry success the loop process will be resumed
				continue;
			} catch (IOException e) {
				handleIoError(e, "IO Error in HTTP request: ", retries>0);
				continue;
			}
			// Process connection request

			try {

				// Configure connection
				connection.setConnectTimeout(connectTimeout);
				connection.setReadTimeout(readTimeout);
				connection.setInstanceFollowRedirects(true);

				
                // Handle headers
                if (extraHeaders != null) {
                    for (String header: extraHeaders.keySet()) {
                        connection.setRequestProperty(header, extraHeaders.get(header));
                    }
                }

				if (acceptedEncodings != null) {
					String encodings = connection.getRequestProperty("Accept-Encoding");
					if (encodings != null) {
						encodings += "," + acceptedEncodings;
						connection.setRequestProperty("Accept-Encoding", encodings);
					} else {
						connection.setRequestProperty("Accept-Encoding", acceptedEncodings);
					}
				}

				if (cookies != null) {
					connection.setRequestProperty("Cookie", cookies);
				}

				String requestHost = connection.getURL().getHost();
				if (netPolicy.usesApn() && username != null && password != null
						&& (authHost == null || authHost.equalsIgnoreCase(requestHost))) {
					// Add authentication if  required by policy
					String credentials = username + ":" + password;
					connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
				}
				if (userAgent != null) {
					connection.setRequestProperty("User-agent", userAgent);
				}
				//Ajout des infos APN pour les terminaux Nokia
				if (useApnHeaders) {
					connection.setRequestProperty("Apn", "sl2sfr");
					connection.setRequestProperty("x-up-calling-line-id", "33600000000");
					connection.setRequestProperty("x-nokia-bearer", "UMTS");
				}
				
				// Open connection
				if (body != null && body.getContentType() != null && body.getLength() > 0) {
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", body.getContentType());
					connection.setRequestProperty("Content-Length", Long.toString(body.getLength()));
					connection.setUseCaches(false);
					connection.setDoInput(true);
					connection.setDoOutput(true);

					// Writing encoded data
					os = new DataOutputStream(connection.getOutputStream());
					body.writeTo(os);
					os.flush();
				} else {
					connection.setRequestMethod("GET");
					connection.setUseCaches(false);
					connection.setDoInput(true);
					connection.setDoOutput(false);
					connection.connect();
				}
				lastConnection = connection;

				// Handle redirects
				if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM
						|| connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
					String newUrl = connection.getHeaderField("Location");
					if (newUrl == null) {
						throw new HttpException(HTTP_INVALID_RESPONSE);
					}
					String nextAuthHost = authHost != null ? authHost : requestHost;
					return openConnection(newUrl, body, acceptedEncodings, cookies, policy, redirectsHop+1, nextAuthHost);
				}
				else if (connection.getResponseCode() ==  -1){
				    throw new IOException("Socket not opened");
				}
				break;
			} catch (UnknownHostException e) {
				handleIoError(e, "UnknownHostException error in HTTP request: ", retries>0);
				// Will retry. In case of last retry success the loop process will be resumed
				continue;
			} catch (SocketException e) {
                handleIoError(e, "Network error in HTTP request: ", retries>0);
				// Will retry. In case of last retry success the loop process will be resumed
				continue;
			} catch (IOException e) {
				handleIoError(e, "IO Error in HTTP request: ", retries>0);
				continue;
			} finally {
				if (os != null) try{os.close();} catch(Exception e){}
			}
			
		}
		return connection;
	}

	/**
	 * Open connection to given URL.
	 * @param url 
	 * @return 
	 * @throws HttpException
	 */
	public HttpURLConnection openConnection(String url, String contentType, byte[] data, int contentSize, String acceptedEncodings) throws HttpException {
		return openConnection(url, contentType, data, contentSize, acceptedEncodings, null);
	}
	
	/**
	 * Open connection to given URL.
	 * @param url 
	 * @param data
	 * @return 
	 * @throws HttpException
	 */
	public HttpURLConnection openConnection(String url, String contentType, byte[] data, int contentSize, String acceptedEncodings, NetworkPolicy policy) throws HttpException {
		return openConnection(url, contentType, data, contentSize, acceptedEncodings, null, policy);
	}
	
	/**
	 * Open connection to given URL.
	 * @param url 
	 * @param data
	 * @return 
	 * @throws HttpException
	 */
	public HttpURLConnection openConnection(String url, String contentType, byte[] data, int contentSize, String acceptedEncodings, String cookies, NetworkPolicy policy) throws HttpException {
		RequestBody body = null;
		if (data != null && data.length > 0)  {
			body = new ByteArrayRequestBody(data, contentType);
		}
		return openConnection(url, body, acceptedEncodings, cookies, policy, 0);
	}
	
	/**
	 * Set user credentials for authentication
	 * @param user User login/name
	 * @param pwd User password
	 */
	public void setCredentials(String user, String pwd) {
		username = user;
		password = pwd;
	}

	public void setExtraHeaders(Map<String, String> headers) {
		if (headers != null){
			extraHeaders = headers;
		}
	}
	
	/**
	 * FilterInputStream que skippe vraiment (sans warning)
	 */
	static class SkippingInputStream extends FilterInputStream {

		public SkippingInputStream(InputStream in) {
			super(in);
		}

		@Override
		public long skip(long n) throws IOException {
			long m = 0L;
			while (m < n) {
				long _m = this.in.skip(n-m);
				if (_m == 0) {
					// Check EOS
					if (this.read() < 0) {
						_m = 0;
						break;
					} else {
						// Skip the byte read
						_m = 1;
					}
				}
				m += _m;
			}
			return m;
		}
	}
}
