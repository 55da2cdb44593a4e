// Stand-in for the Facebook Android SDK 3 class com.facebook.Request (only what this app calls).
package com.facebook;

import android.os.Bundle;

/**
 * A Graph API request. It is only sent through a {@link RequestAsyncTask}, which records it and
 * answers it locally. The getters let a test read what was asked for.
 */
public class Request {

	/** Called on the main thread with the request's response. */
	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
			Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		// The bundle is stored as given, even null. The SDK's Request copies the bundle, or uses a
		// new empty one for null.
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	public Session getSession() {
		return session;
	}

	public String getGraphPath() {
		return graphPath;
	}

	public Bundle getParameters() {
		return parameters;
	}

	public HttpMethod getHttpMethod() {
		return httpMethod;
	}

	public Callback getCallback() {
		return callback;
	}
}
