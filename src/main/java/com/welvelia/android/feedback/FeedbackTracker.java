/*
 * Records app and NPS poll events as ElementRecords in the "com.welvelia.android.sea.elements"
 * preferences, and sessions as SessionRecords in "com.welvelia.android.sea.sessions", keyed by
 * session id. Every logging method funnels into logEventDetailed. Under the static lock, that
 * method makes sure a current, unexpired session exists, opening a background "auto" session if
 * not, and then appends the element. Opening a session first calls stop, so the previous session
 * is closed before the new one is saved. The current session id and its background flag live in
 * the CacheManager singleton, while timestamps and push settings come from the shared
 * SessionStore.
 */
package com.welvelia.android.feedback;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvelia.android.f.report.ReportClient;
import com.welvelia.android.request.support.SessionStore;
import com.welvelia.android.feedback.cache.CacheManager;
import com.welvelia.android.sea.common.SeaTypes;
import com.welvelia.android.sea.common.StorePreferencesHelper;
import com.welvelia.android.sea.errors.ErrorReporter;
import com.welvelia.android.sea.errors.report.ErrorData;
import com.welvelia.android.sea.errors.report.ErrorReport;
import com.welvelia.android.sea.session.SessionListener;
import com.welvelia.android.sea.session.helper.SessionHelper;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedbackTracker implements SessionListener {
	
	private static final Logger log = LoggerFactory.getLogger(FeedbackTracker.class);
	
	private final Context context;	
	/**
	 * Static, so every instance shares one monitor. Nested calls such as logEventDetailed to
	 * openSession to stop re-enter it, which Java monitors allow.
	 */
	protected static final Object lock = new Object();
	private final ErrorReporter reportClient;
    /**
     * CacheManager singleton holding the current session id and background flag, so all trackers
     * see the same session.
     */
    private SessionHelper cache;	
    private StorePreferencesHelper state = SessionStore.getInstance();
	
	public FeedbackTracker(Context context, String applicationId, String applicationKey, String versionName, int versionCode)
	{
			this.context = context;
			this.reportClient = new ReportClient(context, applicationId, applicationKey, versionName, versionCode);
			this.cache = CacheManager.getInstance();
	}
	
	private void clearCurrentSession (Context context)
	{
		cache.getSession(context);
		cache.isBackground(context);
		cache.clearSession(context);
	}
	
	private void storeSession(Context ctx, FeedbackTracker mgr, String sessionId, String origin, String lastSessionId, boolean inBackground)
	{	
		// The session is set in the cache before the record is persisted, so elements logged
		// afterwards carry this id.
		cache.saveSession(ctx, sessionId, inBackground);
		
		// The label is empty and the limit slot receives the report client's version value.
		SessionRecord rsession = new SessionRecord(ctx, sessionId, inBackground, origin, "", this.reportClient.getVersion());
		SharedPreferences persist = ctx.getSharedPreferences("com.welvelia.android.sea.sessions", Context.MODE_PRIVATE);
    	SharedPreferences.Editor persistEditor = persist.edit();
    	String sshared = rsession.serialize();
        persistEditor.putString(sessionId, sshared);
        persistEditor.apply();
	}
	
	private void storeElement(Context ctx, String category, String action, String detail, String value)
	{		
		String sessionId = cache.getSession(ctx);
		// The element timestamp comes from createSessionId, the same source that background
		// session ids use.
		String timestamp = cache.createSessionId(ctx);
		
		ElementRecord nps = new ElementRecord(sessionId, category, action, detail, value, timestamp);
		
		SharedPreferences elems = ctx.getSharedPreferences("com.welvelia.android.sea.elements", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = elems.edit();
    	String shared = nps.serialize();
        // The key is the current entry count, so entries are numbered 0, 1, 2 and onward;
        // onSessionClosed renumbers them from 0.
        editor.putString("" + elems.getAll().size(), shared);
        editor.apply();
	}
	
	private boolean isExpired(String lastSessionId)
	{
		// Both values must parse as long; the session counts as expired once the current value
		// exceeds its id by more than 86400, for example 100000 against 10000.
		long currentId = Long.parseLong(cache.createSessionId(context));
		long lastId = Long.parseLong(lastSessionId);
		return ((currentId - lastId) > 86400);
	}

	private void openSession(String origin) 
	{
		synchronized (lock) {
			boolean isBackground = false;
			// "toskip" leaves the current session untouched. "auto" opens a background session
			// with an id from createSessionId, and any other origin opens a foreground session
			// keyed by getCurrentTimestamp.
			if (!origin.equals("toskip")) {
				if (origin.equals("auto")) {
					isBackground = true;
				}
				// Closes the current session first, recording a terminate element if it was in the
				// foreground.
				this.stop();

				String pushSettings = state.getPushSettings(context);
				String newSession = isBackground ? cache.createSessionId(context) : this.getState().getCurrentTimestamp(context, false);

				this.storeSession(context, this, newSession, origin, pushSettings, isBackground);
			}
		}
	}

	@Override
	public void start() 
	{
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The report is created off the calling thread and its result is not kept.
					ErrorData reportData = reportClient.createReport(Collections.<String, Object>emptyMap());
				} catch (Exception e) {
					// report failures are ignored
				}					
			}
		});
         
		thread.start();		
	}
	
	@Override
	public void logNpsScore(int score, String comment)
	{
		// The free-text comment is escaped through the cache before it is stored as the element
		// detail, with the score as the action.
		String escaped = cache.escapeSpecialChars(comment);
		logEvent("polls_nps", String.valueOf(score), escaped);
	}

	@Override
	public void onError(ErrorReport error) 
	{
		logEventDetailed(error.getType(), error.getKey(), error.getValue(), error.getDetails());
	}
	
	@Override
	public void handleNpsEvent(SeaTypes.NpsEvent event) 
	{
		switch(event)
		{	
			case TIMEOUT_PARTICIPATE_TOAST:
				logEvent("polls_nps", "timeout_participate_toast", null);
				break;
			case DISMISS_PARTICIPATE_TOAST:
				logEvent("polls_nps", "dismiss_participate_toast", null);
				break;
			case DISMISS_NPS_SCREEN:
				logEvent("polls_nps", "dismiss_nps_screen", null);
				break;
			case REDIRECT_TO_STORE:
				// The redirect uses its own category and no action, so isNps does not count it as
				// an NPS element.
				logEvent("polls_redirect_to_store", null,null);
				break;
			default:
				// Other events are logged under polls_nps, with the enum constant name as the
				// action.
				logEvent("polls_nps", event.name(), null);
		}
	}

	@Override
	public void startSession(String origin) 
	{
		this.openSession(origin);
	}

	@Override
	public void logUserAction(String key, String value) 
	{
		logEvent("user_action", key, value);
	}

	@Override
	public void logEvent(String category, String action, String detail)
	{
		logEventDetailed(category, action, detail, null);
	}
	
	public void logEventDetailed(String category, String action, String detail, String value)
	{
		synchronized (lock)
		{
			// A missing session, or one past the isExpired window, starts an "auto" background
			// session first, so the element is stored under a fresh session id.
			String sessionId = cache.getSession(context);	
			if (null == sessionId) {
				this.startSession("auto");
			} else {
				if (this.isExpired(sessionId)) {
					this.startSession("auto");
				}
			}
			this.storeElement(context,category,action,detail,value);
		}
	}
	
	@Override
	public void stop()
	{
		synchronized (lock)
		{	
			String sessionId = cache.getSession(context);
			boolean inBackground = cache.isBackground(context);
			
			// Only foreground sessions record a terminate element and clear the session timestamp. With no
			// current session nothing happens.
			if (null != sessionId){
				if (!inBackground) {
					this.storeElement(context, "lifecycle", "terminate", null, null);
					this.getState().clearSessionTimestamp(context);
				}
				this.clearCurrentSession(context);
			}
		}
	}
	
	@Override
	public void logAppLaunch(String packageName) {
		this.logUserAction("open_app",packageName);

	}
	
	@Override
	public void logError(String key, String value) {
		this.logEvent("error",key, value);

	}
	
	@Override
	public void logPageView(String page, String detail) {
		this.logEvent("view", page, detail);

	}

	@Override
	public void reset() {
		this.logUserAction("reset", null);
	}

	@Override
	public void logStoreRedirect(String packageName) {
		this.logUserAction("download_app", packageName);
	}

	public StorePreferencesHelper getState() {
		return state;
	}

}
