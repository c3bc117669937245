/*
 * Reads back what FeedbackTracker stores in the two SharedPreferences files, acting as the single
 * shared SessionHelper. loadSessionList parses each stored session except the current one,
 * attaches its elements through loadElements, sorts by id and trims the list to ten unless a
 * session holds an NPS element. onSessionClosed compacts the element store down to the current
 * session's elements, renumbered from 0. Entries that fail to parse are skipped in both loads.
 */
package com.welvelia.android.feedback.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvelia.android.request.support.SessionStore;
import com.welvelia.android.feedback.ElementRecord;
import com.welvelia.android.feedback.SessionRecord;
import com.welvelia.android.sea.common.StorePreferencesHelper;
import com.welvelia.android.sea.session.helper.SessionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheManager extends SessionHelper {

	private static CacheManager instance;
	private static final StorePreferencesHelper state = SessionStore.getInstance();
	private static final Logger log = LoggerFactory.getLogger(CacheManager.class);
	
	/**
	 * Orders sessions by numeric id, largest first, with nulls last: for ids (300, 200) it returns
	 * 200 - 300 = -100, so 300 sorts first.
	 */
	private static class SessionComparator implements Comparator
	{
		public int compareSessions(SessionRecord c1, SessionRecord c2) {
			if (c1 == null) {
	            return (c2 == null) ? 0 : 1;
	        } else if (c2 == null) {
	            return -1;
	        } else {
	        	return (int)(Long.parseLong(c2.getSessionId()) - Long.parseLong(c1.getSessionId()));
	        }
	    }

		@Override
		public int compare(Object arg0, Object arg1) 
		{
			return this.compareSessions((SessionRecord)arg0,(SessionRecord)arg1);
		}
	}
	
	/**
	 * Orders elements by integer timestamp, largest first, with nulls last, in the same way.
	 */
	private static class ElementComparator implements Comparator
	{
		public int compareElements(ElementRecord c1, ElementRecord c2) {
			if (c1 == null) {
	            return (c2 == null) ? 0 : 1;
	        } else if (c2 == null) {
	            return -1;
	        } else {
	        	return (Integer.parseInt(c2.getTimestamp()) - Integer.parseInt(c1.getTimestamp()));
	        }
	    }

		@Override
		public int compare(Object lhs, Object rhs) 
		{
			return compareElements((ElementRecord)lhs,(ElementRecord)rhs);
		}
	}
	
	/**
	 * Lazily creates the instance under the class lock, so concurrent first calls get the same
	 * object.
	 */
	public static SessionHelper getInstance() {
        synchronized (CacheManager.class) {
            if (instance == null) {
                instance = new CacheManager();
            }
            return instance;
        }
    }
	
	private ArrayList<ElementRecord> loadElements(Context ctx, String sessionId)
	{
		SharedPreferences elems = ctx.getSharedPreferences("com.welvelia.android.sea.elements", Context.MODE_PRIVATE);
		Map <String, ?> all = elems.getAll();
		ArrayList<ElementRecord> slist = new ArrayList<ElementRecord>();
		if (!all.isEmpty()) {
            // Every stored element is parsed, and only those whose session id matches are kept.
            for (Object serialized : all.values()) {
            	try {
	            	ElementRecord nps = new ElementRecord(String.valueOf(serialized));
	            	if (nps != null && sessionId.equals(nps.getSessionId())) {
	            		slist.add(nps);
	            	}
            	} catch(Exception e) { // entries that cannot be parsed are skipped
            	}
             }
        }
		
		Collections.sort(slist, new ElementComparator());
		
		// After the descending sort, entries past position 200 are dropped unless they are NPS
		// elements. With 205 entries, indexes 204 down to 200 are checked, so the result can still
		// exceed 200.
		for (int i = slist.size(); i > 200; i--) {
			ElementRecord nps = slist.get(i - 1);
			if (nps != null && !nps.isNps()) {
				slist.remove(nps);
			}
		}
		
		return slist;
	}
	
	@Override
	protected long getTimeOffset(Context ctx) 
	{
		long timestamp = state.getTimeOffset(ctx);
		return timestamp;
	}
	
	@Override
	public void onSessionOpened(Context ctx)
	{
		resetSessionStore(ctx);
	}
	
	@Override
	public void onSessionClosed(Context ctx)
	{	
		String sessionId = getSession(ctx);
		ArrayList<ElementRecord> slist = new ArrayList<ElementRecord>();
		
		// With no current session the list stays empty, so the store is cleared completely.
		if (null != sessionId) {
			slist = this.loadElements(ctx, sessionId);
		}
        
		SharedPreferences elems = ctx.getSharedPreferences("com.welvelia.android.sea.elements", Context.MODE_PRIVATE);
        SharedPreferences.Editor storeEditor = elems.edit();
        // Clearing first and rewriting with keys 0 to n-1 removes other sessions' elements and
        // keeps the keys in line with the count that storeElement uses for its next key.
        storeEditor.clear();
        
        int count = 0;
        for (ElementRecord nps: slist) {
        	String shared = nps.serialize();
        	storeEditor.putString(count + "", shared);
        	count++;
        }   
        storeEditor.apply();
	}
	
	@Override
	public ArrayList<?> loadSessionList(Context ctx) 
	{
		String sessionId = getSession(ctx);
		
		SharedPreferences persist = ctx.getSharedPreferences("com.welvelia.android.sea.sessions", Context.MODE_PRIVATE);
		Map<String,?> all = persist.getAll();
		ArrayList<SessionRecord> slist = new ArrayList<SessionRecord>();
		if (!all.isEmpty()) {
            for (Object serialized : all.values()) {
            	try {
	            	SessionRecord session = new SessionRecord(String.valueOf(serialized));
	            	// The current session is left out; each other session gets its elements before
	            	// sorting, because hasNpsElement needs them.
	            	if (null!= session && !session.getSessionId().equals(sessionId)) {
	            		session.setElements(this.loadElements(ctx, session.getSessionId()));
	            		slist.add(session);
	            	}
            	} catch(Exception e){ // entries that cannot be parsed are skipped
            	}
             }
        }
        
		Collections.sort(slist, new SessionComparator());
		
		// Sessions past the tenth are checked from the end and removed unless they hold an NPS
		// element.
		for (int i = slist.size(); i > 10; i--) {
			SessionRecord session = slist.get(i - 1);
			if (session != null && !session.hasNpsElement()) {
				slist.remove(session);
			}
		}
		
		return slist;
	}

}
