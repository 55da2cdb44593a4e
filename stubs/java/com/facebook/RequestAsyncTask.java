// Stand-in for the Facebook Android SDK 3 class com.facebook.RequestAsyncTask (only what this app
// calls).
package com.facebook;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends its requests without any network: execute() adds each request to {@link #sentRequests}
 * (on the calling thread), the background step answers each with a graph object holding a new
 * unique "id", and each request's callback is then called on the main thread, in order.
 */
public class RequestAsyncTask extends AsyncTask<Void, Void, List<Response>> {

	/** Every request executed so far, in order, for a test run to read (and clear). */
	public static final List<Request> sentRequests =
			Collections.synchronizedList(new ArrayList<Request>());

	private static final AtomicLong lastId = new AtomicLong();

	private final Request[] requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	@Override
	protected void onPreExecute() {
		for (Request request : requests) {
			sentRequests.add(request);
		}
	}

	@Override
	protected List<Response> doInBackground(Void... params) {
		List<Response> responses = new ArrayList<Response>();
		for (Request request : requests) {
			JSONObject answer = new JSONObject();
			try {
				// Ids rise across all tasks in the process and are not reset when sentRequests is
				// cleared. Unlike the Graph API, this stub answers every request with one,
				// whatever its path.
				answer.put("id", "stub-" + lastId.incrementAndGet());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			responses.add(new Response(request, new GraphObject(answer)));
		}
		return responses;
	}

	@Override
	protected void onPostExecute(List<Response> responses) {
		for (int i = 0; i < requests.length; i++) {
			Request.Callback callback = requests[i].getCallback();
			if (callback != null) {
				callback.onCompleted(responses.get(i));
			}
		}
	}
}
