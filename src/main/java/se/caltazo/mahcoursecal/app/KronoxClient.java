/*
 * Sends GET requests to the autocomplete endpoint in MAH_URL through one AsyncHttpClient, each
 * with a "typ" and a "term" parameter. The JSON reply goes to the caller's handler asynchronously.
 * The two name lookups are the same request with "typ" fixed to "kurs" or "signatur".
 */
package se.caltazo.mahcoursecal.app;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

class KronoxClient {

	private static final String MAH_URL = "http://kronox.mah.se/ajax/ajax_autocompleteResurser.jsp";

	/**
	 * Each KronoxClient has its own client, and each ScheduleAdapter creates its own KronoxClient.
	 */
	private final AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

	public KronoxClient() {
	}

	/**
	 * type is passed as "typ" unchanged, so the caller chooses which kind of resource term is
	 * matched against.
	 */
	public void getPrograms(JsonHttpResponseHandler responseHandler, String type, String term) {
		RequestParams params = new RequestParams();
		params.put("typ", type);
		params.put("term", term);
		asyncHttpClient.get(MAH_URL, params, responseHandler);
	}

	public void getCourseRealName(JsonHttpResponseHandler responseHandler, String id) {
		RequestParams params = new RequestParams();
		params.put("typ", "kurs");
		params.put("term", id);
		asyncHttpClient.get(MAH_URL, params, responseHandler);
	}

	public void getTeacherRealName(JsonHttpResponseHandler responseHandler, String id) {
		RequestParams params = new RequestParams();
		params.put("typ", "signatur");
		params.put("term", id);
		asyncHttpClient.get(MAH_URL, params, responseHandler);
	}
}
