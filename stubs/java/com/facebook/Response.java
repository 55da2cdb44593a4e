// Stand-in for the Facebook Android SDK 3 class com.facebook.Response (only what this app calls).
package com.facebook;

/**
 * Answer to a {@link Request}. In this stand-in every request succeeds: the graph object holds a
 * new "id" and there is no error.
 */
public class Response {
	private final Request request;
	private final GraphObject graphObject;

	Response(Request request, GraphObject graphObject) {
		this.request = request;
		this.graphObject = graphObject;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	@Override
	public String toString() {
		// The error is always null here, whereas the SDK's Response carries any request error.
		return "Response{request: " + request.getHttpMethod() + " " + request.getGraphPath()
				+ ", graphObject: " + graphObject.getInnerJSONObject() + ", error: null}";
	}
}
