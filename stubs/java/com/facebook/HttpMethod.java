// Stand-in for the Facebook Android SDK 3 class com.facebook.HttpMethod (only what this app calls).
package com.facebook;

/**
 * HTTP method of a Graph request. The app only posts.
 */
public enum HttpMethod {
	/**
	 * Only POST exists here. The SDK's enum also has GET and DELETE.
	 */
	POST
}
