// Stand-in for the Facebook Android SDK 3 graph object that Response.getGraphObject() returns (only
// what this app calls). The app never names its type, so it sits in com.facebook.
package com.facebook;

import org.json.JSONObject;

/**
 * The JSON object a Graph request answered with.
 */
public class GraphObject {
	private final JSONObject innerJSONObject;

	GraphObject(JSONObject innerJSONObject) {
		this.innerJSONObject = innerJSONObject;
	}

	public JSONObject getInnerJSONObject() {
		return innerJSONObject;
	}
}
