/*
 * Process-wide singleton that broadcasts resource-change events to registered ChangeObservers. The
 * post methods pack their arguments into a Message and hand it to a Handler, so observers run
 * later on that handler's looper thread, not inside the caller. The Handler is built with the
 * no-argument constructor, so it binds to the looper of the thread that first calls getInstance.
 * Each dispatch copies the observer list under its lock, which lets observers unregister during a
 * callback. Exceptions thrown by an observer are swallowed, so the remaining observers are still
 * notified.
 */
package com.welvelia.android.homescope.notify;

import android.database.Observable;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Notifier extends Observable {
	
	private static final Logger log = LoggerFactory.getLogger(Notifier.class);

	/**
	 * Two distinct message codes, 1<<14 = 16384 and 16385, let handleMessage tell the two event
	 * kinds apart.
	 */
	private static final int EVENT_CHANGE = 1<<14;
	private static final int EVENT_CHANGE_PAIR = EVENT_CHANGE+1;
	
	private static Notifier instance = null;
	
	private final NotifierHandler handler = new NotifierHandler();
	
	private Notifier() {
	}

	public static Notifier getInstance() {
		if (instance == null) {
			instance = new Notifier();
		}
		return instance;
	}
	
	protected void dispatchChangedPair(int resourceId, int from, String[] objectIds) {
		List<ChangeObserver> oList;
		synchronized (mObservers) {
			// The snapshot lets the loop run outside the lock while observers are added or
			// removed.
			oList = (List<ChangeObserver>) new ArrayList (mObservers);
		}
		
		for (ChangeObserver changeObserver : oList) {
            try {
            	changeObserver.onChangedPair(resourceId, from, objectIds);
            } catch (Exception e) {
            	
            }
        }
	}
	
	protected void dispatchChanged(int resourceId, String[] objectIds) {
		List<ChangeObserver> oList;
		synchronized (mObservers) {
			oList = (List<ChangeObserver>) new ArrayList (mObservers);
		}
		
		for (ChangeObserver changeObserver : oList) {
            try {
            	changeObserver.onChanged(resourceId, objectIds);
            } catch (Exception e) {
            	
            }
        }
	}
	
	public void removeObserver(ChangeObserver observer) {
		try {
			// android.database.Observable throws IllegalStateException for an observer that is not
			// registered; swallowing it makes a repeated removal harmless.
			super.unregisterObserver(observer);
		} catch (IllegalStateException e) {
			
		}
	}
	
	public void postChangedPair(int resourceId, int from, String... objectIds) {
		final Message m = Message.obtain();
		// For a pair event, from goes in arg1 and resourceId in arg2; handleMessage reads them
		// back in that order.
		m.obj = objectIds;
        m.arg1 = from;
        m.arg2 = resourceId;
        m.what = EVENT_CHANGE_PAIR;
        
        handler.sendMessage(m);
	}
	
	public void postChanged(int resourceId, String... objectIds) {
		final Message m = Message.obtain();
		m.obj = objectIds;
        // For a plain change, resourceId travels in arg1 and arg2 is unused.
        m.arg1 = resourceId;
        m.what = EVENT_CHANGE;
        
        handler.sendMessage(m);
	}
	
	protected final class NotifierHandler extends Handler {
		
        public NotifierHandler() {
		}

		@Override
        public void handleMessage (android.os.Message message) {
        	switch (message.what) {
        	case EVENT_CHANGE:
        		dispatchChanged(message.arg1, (String[]) message.obj);
        		break;
        	case EVENT_CHANGE_PAIR:
        		dispatchChangedPair(message.arg2, message.arg1, (String[]) message.obj);
        		break;
        	}
        	super.handleMessage(message);
        }
    }

	/**
	 * Routes the generic removal through removeObserver, which calls the superclass method
	 * directly and so avoids recursion. Passing an object that is not a ChangeObserver fails on
	 * the cast.
	 */
	@Override
	public void unregisterObserver(Object observer) {
		removeObserver((ChangeObserver) observer);
	}
}
