// Stand-in for the Facebook Android SDK 3 class com.facebook.Session (only what this app calls).
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * A Facebook session. No sign-in happens: opening a session makes it OPENED at once and calls its
 * status callbacks on the calling thread before returning.
 */
public class Session {

	/** Told of the session's state after it changes. */
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/** What to ask for when opening a session: the permissions and a status callback. */
	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		/** No sign-in happens here, so the permissions are not used. */
		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static final String SAVED_STATE_KEY = "com.facebook.Session.state";

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Makes a new session the active one and opens it, calling callback once it is OPENED. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		// allowLoginUI is ignored and the session always opens, whereas the SDK, given false,
		// opens only from a cached token.
		session.open(callback);
		return session;
	}

	/** Puts the session's state into bundle, for restoreSession. */
	public static void saveSession(Session session, Bundle bundle) {
		if (session != null && bundle != null) {
			// Only the state name is saved, whereas the SDK puts the whole session, token
			// included, into the bundle.
			bundle.putString(SAVED_STATE_KEY, session.state.name());
		}
	}

	/**
	 * Returns a session in the state saved in bundle by saveSession, with callback added, or null
	 * when bundle holds none. The token caching strategy is not used here.
	 */
	public static Session restoreSession(Context context, Object tokenCachingStrategy,
			StatusCallback callback, Bundle bundle) {
		String savedState = bundle == null ? null : bundle.getString(SAVED_STATE_KEY);
		if (savedState == null) {
			return null;
		}
		Session session = new Session(context);
		session.state = SessionState.valueOf(savedState);
		session.addCallback(callback);
		return session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	/** A stand-in session is never closed. */
	public boolean isClosed() {
		return false;
	}

	/** Opens the session; it is OPENED on return. */
	public void openForPublish(OpenRequest openRequest) {
		open(openRequest.callback);
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/** No login activity is ever started, so there is no result to take: returns false. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode,
			Intent data) {
		return false;
	}

	/** Adds callback, makes the session OPENED and calls each of its status callbacks. */
	private void open(StatusCallback callback) {
		addCallback(callback);
		// There is no check of the current state, so opening again re-sends OPENED. The SDK throws
		// on opening a session that is already open.
		state = SessionState.OPENED;
		for (StatusCallback each : new ArrayList<StatusCallback>(callbacks)) {
			each.call(this, state, null);
		}
	}
}
