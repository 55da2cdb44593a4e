// Stand-in for the Facebook Android SDK 3 class com.facebook.SessionState (only what this app calls).
package com.facebook;

/**
 * State of a {@link Session}. A new session is CREATED; opening it makes it OPENED at once.
 * CREATED_TOKEN_LOADED is never reached here, as no token is ever cached.
 */
public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	/**
	 * The SDK enum also has OPENING, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED and CLOSED.
	 */
	OPENED
}
