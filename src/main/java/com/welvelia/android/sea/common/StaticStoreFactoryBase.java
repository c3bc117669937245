/*
 * Supplies no-op versions of every StoreFactory component, which StaticStoreFactory returns when
 * StoreFactoryImpl cannot be loaded or invoked. Each accessor builds a new anonymous object on
 * every call and ignores its Context and AppInfo arguments, so nothing is cached or shared between
 * callers. Writes are discarded, boolean checks report false, and most getters return null, zero
 * or fresh empty objects. The init and usage managers report INIT_APP_V4, while the update manager
 * reports no init version.
 */
package com.welvelia.android.sea.common;

import android.content.Context;

import okhttp3.OkHttpClient;

import com.welvelia.android.http.api.HttpException;
import com.welvelia.android.http.api.HttpService;
import com.welvelia.android.http.HttpClient;
import com.welvelia.android.sea.errors.report.ErrorReport;
import com.welvelia.android.sea.service.ServiceHandler;
import com.welvelia.android.sea.appinfo.AppInfo;
import com.welvelia.android.sea.service.model.ServiceResponse;
import com.welvelia.android.sea.service.parser.XmlResultHandler;
import com.welvelia.android.sea.session.SessionListener;
import com.welvelia.android.sea.session.helper.SessionHelper;
import com.welvelia.android.sea.update.UpdateAppManager;
import com.welvelia.android.sea.update.model.data.ServiceEntry;
import com.welvelia.android.sea.update.model.data.UpdateInfo;
import com.welvelia.android.sea.update.model.data.UpdateResult;
import com.welvelia.android.sea.usage.UseAppManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class StaticStoreFactoryBase implements StoreFactory {

    /**
     * HTTP service whose requests all fail: get and post throw an IOException carrying this
     * class's simple name as its message, and getClient returns null.
     */
    private HttpService httpClient = new HttpService () {

        @Override
        public OkHttpClient getClient ( Context context ) {
            return null;
        }

        @Override
        public String post ( String url, String body, Map<String, String> headers ) throws HttpException, IOException {
            throw new IOException ( StaticStoreFactoryBase.class.getSimpleName () );
        }

        @Override
        public String get ( String url, Map<String, String> headers ) throws HttpException, IOException {
            throw new IOException ( StaticStoreFactoryBase.class.getSimpleName () );
        }
    };

    @Override
    public XmlResultHandler getInitAppHandler () {
        // SAX handler that ignores every parse callback, so parsing with it consumes a document
        // without recording anything; only getResult produces a value.
        XmlResultHandler result = new XmlResultHandler () {

            @Override
            public void setDocumentLocator ( Locator locator ) {

            }

            @Override
            public void startElement ( String s, String s1, String s2, Attributes attributes ) throws SAXException {

            }

            @Override
            public void characters ( char[] chars, int i, int i1 ) throws SAXException {

            }

            @Override
            public void endElement ( String s, String s1, String s2 ) throws SAXException {

            }

            @Override
            public void startDocument () throws SAXException {

            }

            @Override
            public ServiceResponse getResult () {
                // A new empty ServiceResponse per call, so callers get a non-null result even
                // though nothing was parsed.
                return new ServiceResponse ();
            }

            @Override
            public void endDocument () throws SAXException {

            }

            @Override
            public void startPrefixMapping ( String s, String s1 ) throws SAXException {

            }

            @Override
            public void endPrefixMapping ( String s ) throws SAXException {

            }

            @Override
            public void ignorableWhitespace ( char[] chars, int i, int i1 ) throws SAXException {

            }

            @Override
            public void processingInstruction ( String s, String s1 ) throws SAXException {

            }

            @Override
            public void skippedEntity ( String s ) throws SAXException {

            }
        };
        return result;
    }

	@Override
	public ServiceHandler getInitAppManager ( Context context, AppInfo infos ) {
        // Init-app manager that never succeeds: handleResponse reports false whatever forceInit
        // is, getVersion reports 0 and getResponse hands back a new empty ServiceResponse.
        return new ServiceHandler () {

            @Override
            public void onMessage ( String key ) {

            }

            @Override
            public boolean handleResponse ( HttpClient client, boolean forceInit ) {

                boolean result = false;

                return result;
            }

            @Override
            public int getVersion () {
                return 0;
            }

            @Override
            public SeaTypes.InitAppVersion getInitVersion () {
                // Reports the V4 protocol, the same value the usage fallback below reports.
                return SeaTypes.InitAppVersion.INIT_APP_V4;
            }

            @Override
            public ServiceResponse getResponse () {
                return new ServiceResponse ();
            }
        };
	}

	@Override
	public StorePreferencesHelper getStorePreferencesHelper() {
		// Preferences helper that persists nothing: every save, set and clear call is a no-op, so
		// reads never reflect earlier writes.
		return new StorePreferencesHelper() {
			
			@Override
			public void savePushToken ( Context context, String pushToken ) {
				
			}
			
			@Override
			public void savePushConnector ( Context context, String pushConnector ) {
				
			}
			
			@Override
			public void saveTimeOffset ( Context context, long timeOffset ) {
				
			}
			
			@Override
			public void savePushSettings ( Context context, String pushSettings ) {
				
			}
			
			@Override
			public void setRegistered ( Context context ) {
				
			}
			
			@Override
			public boolean isRegistered ( Context context ) {
				// Always false since setRegistered stores nothing, so callers see the app as
				// unregistered on every check.
				return false;
			}
			
			@Override
			public String getPushToken ( Context context ) {
				return null;
			}
			
			@Override
			public String getPushConnector ( Context context ) {
				return null;
			}
			
			@Override
			public int incrementLaunchCount ( Context context ) {
				// Returns 1 on every call because no count is kept, so each launch looks like the
				// first.
				return 1;
			}
			
			@Override
			public long getTimeOffset ( Context context ) {
				// Zero offset, so times derived from it equal device time.
				return 0;
			}
			
		
			@Override
			public String getCurrentTimestamp ( Context context, boolean asMillis ) {
				// Epoch seconds regardless of asMillis; for example 1234567 ms since epoch gives
				// "1234", because integer division drops the remainder.
				return String.valueOf ( System.currentTimeMillis () / 1000 );
			}
			
			@Override
			public String getPushSettings ( Context context ) {
				return null;
			}
			
			@Override
			public void saveCredentials ( Context context, String login,
					String password ) {
				
			}

			@Override
			public void saveAppList ( Context context, ArrayList<UpdateInfo> list ) {

			}

			@Override
			public ArrayList<UpdateInfo> getAppList ( Context context ) {
				return null;
			}

            @Override
            public void saveUpdateList ( Context context, List<ServiceEntry> list ) {

            }

            @Override
            public void saveUpdateStatus ( Context context, List<ServiceEntry> update ) {

            }

            @Override
            public void clearPushToken ( Context context ) {

            }

            @Override
            public void clearSessionTimestamp ( Context context ) {

            }

            @Override
            public void clearTokens ( Context context ) {

            }

        };
	}

	@Override
	public SessionListener getSessionManager ( Context context, AppInfo infos ) {
		// Session listener whose start, stop, logging, NPS and error callbacks all do nothing, so
		// tracking calls are dropped.
		return new SessionListener ( ) {
			@Override
			public void startSession(String origin) {
			}
			
			@Override
			public void stop ( ) {
			}
			
			@Override
			public void start  ( ) {
			}
			
			@Override
			public void logUserAction ( String action, String detail ) {
				
			}
			
			@Override
			public void logError ( String key, String value ) {
				
			}
			
			@Override
			public void logStoreRedirect ( String packageName ) {
				
			}
			
			@Override
			public void logAppLaunch ( String packageName ) {
				
			}
			
			@Override
			public void reset ( ) {
				
			}
			
			@Override
			public void logNpsScore ( int score, String comment ) {
			}
			
			@Override
			public void onError ( ErrorReport report ) {
				
			}
			
			@Override
			public void logEvent ( String category, String event,
					String label ) {
				
			}
			
			@Override
			public void handleNpsEvent ( SeaTypes.NpsEvent event ) {
			}
			
			@Override
			public void logPageView ( String page, String detail ) {
				
			}
		};
	}

	@Override
	public SessionHelper getSessionHelper() {
		// Session helper whose abstract hooks are no-ops; the inherited SessionHelper methods such
		// as saveSession, getSession and clearSession still read and write shared preferences.
		return new SessionHelper() {

            @Override
            protected long getTimeOffset ( Context context ) {
                // With a zero offset, createSessionId yields the current epoch seconds, e.g.
                // 1234567 ms gives session id "1234".
                return 0;
            }

            @Override
			public void onSessionOpened( Context context) {
			}

			// Because this does nothing, SessionHelper.resetSessionStore clears the stored session
			// list but leaves the current session entry in place.
			@Override
			public void onSessionClosed( Context context) {
			}

			@Override
			public ArrayList<?> loadSessionList( Context context) {
				// A fresh empty list each time, so no previous sessions are ever reported.
				return new ArrayList<>();
			}};
	}

	@Override
	public UseAppManager getUseAppManager(final Context context, final AppInfo infos) {
		// Usage manager that drops trackUsage calls; it reports version 0 and the V4 init
		// protocol.
		return new UseAppManager() {
			@Override
			public void trackUsage ( HttpClient client, String applicationId, String versionName ) {
			}

            @Override
            public void onMessage ( String key ) {

            }

            @Override
            public int getVersion () {
                return 0;
            }

            @Override
            public SeaTypes.InitAppVersion getInitVersion () {
                return SeaTypes.InitAppVersion.INIT_APP_V4;
            }
        };
	}

	@Override
	public UpdateAppManager getUpdateAppManager(Context context, AppInfo infos) {
		// Update manager that declines everything: validate, checkIdentities, requestChannels,
		// checkUpdate and isPushRegistrationEnabled all return false.
		return new UpdateAppManager () {

            @Override
            public void onMessage ( String key ) {

            }

            @Override
			public boolean validate ( HttpClient client, List<UpdateInfo> apps ) {
				return false;
			}

			@Override
			public boolean checkIdentities ( List<ServiceEntry> updates ) {
				return false;
			}

			@Override
			public boolean requestChannels ( List<UpdateInfo> apps ) {
				return false;
			}

            @Override
            public int getVersion () {
                return 0;
            }

            @Override
            public SeaTypes.InitAppVersion getInitVersion () {
                // Null, unlike the INIT_APP_V4 that the init-app and usage fallbacks report.
                return null;
            }

            @Override
            public boolean checkUpdate () {
                return false;
            }

            @Override
            public UpdateResult getUpdateResult () {
                // A new empty UpdateResult each call, so callers always receive a non-null result
                // object.
                return new UpdateResult ();
            }

            @Override
            public boolean isPushRegistrationEnabled () {
                return false;
            }
        };
	}
}
