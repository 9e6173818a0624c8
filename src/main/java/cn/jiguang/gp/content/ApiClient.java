/*
 * Sends JSON POST requests to paths under ServiceClient.localUrl. One reports a playtime id and
 * ignores the reply. The other asks for a recommend list and passes the outcome to a caller's
 * Handler as a Message. Each call builds a new AsyncHttpClient, using ServiceClient's scheme
 * registry when SSL is enabled, with a 10000 ms timeout and up to two retries. A JSON or encoding
 * error while building a body is passed to ErrorReporter with code 153.
 */
package cn.jiguang.gp.content;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.jiguang.gp.access.ErrorReporter;
import cn.jiguang.gp.access.ServiceClient;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps only the Context, which is used for the SSL scheme registry, for the post calls and for
 * error reports.
 */
public class ApiClient {
	private Context context = null;

	public ApiClient(Context context) {
		this.context = context;
	}

	/**
	 * Posts {"id": playtimeId} and returns at once because the client is asynchronous; the empty
	 * onSuccess means the caller never learns the result.
	 */
	public void reportPlaytime(int playtimeId) {

		final int id = playtimeId;

		String url = ServiceClient.localUrl + "handlePlaytimes";
		com.loopj.android.http.AsyncHttpClient client;
		if (ServiceClient.isSslEnabled()) {
			client = new com.loopj.android.http.AsyncHttpClient(ServiceClient.getSchemeRegistry(this.context));
		} else {
			client = new com.loopj.android.http.AsyncHttpClient();
		}
		client.setTimeout(10000);
		// Allows up to two retries; the timeout set on the line above still applies to each
		// attempt.
		client.setMaxRetriesAndTimeout(2, 10000);

		StringEntity entity = null;
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("id", id);
			entity = new StringEntity(jsonObj.toString());
		} catch (UnsupportedEncodingException | JSONException e1) {
			ErrorReporter.reportError(this.context, 153);
		}

		client.post(this.context, url, entity, "application/json", new com.loopj.android.http.JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
			}
		});
	}

	/**
	 * The body is the user and device JSON from ServiceClient with "offset" and "refreshtype"
	 * added. On success the handler gets a message with what 17, the array response in obj,
	 * refreshType in arg1 and extra in arg2. Every failure path sends what 34 with only arg1 set.
	 */
	public void fetchRecommendList(final Handler handler, final int offset, final int refreshType, final int extra) {
		String url = ServiceClient.localUrl + "getRecommendList";
		com.loopj.android.http.AsyncHttpClient client;
		if (ServiceClient.isSslEnabled()) {
			client = new com.loopj.android.http.AsyncHttpClient(ServiceClient.getSchemeRegistry(this.context));
		} else {
			client = new com.loopj.android.http.AsyncHttpClient();
		}
		client.setTimeout(10000);
		client.setMaxRetriesAndTimeout(2, 10000);

		StringEntity entity = null;
		try {
			JSONObject jsonObj = ServiceClient.buildUserDeviceInfo(this.context);
			jsonObj.put("offset", offset);
			jsonObj.put("refreshtype", refreshType);
			entity = new StringEntity(jsonObj.toString());
		} catch (UnsupportedEncodingException | JSONException e1) {
			ErrorReporter.reportError(this.context, 153);
		}

		client.post(this.context, url, entity, "application/json", new com.loopj.android.http.JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				// Only status 200 counts as success. Any other code that reaches this callback,
				// such as 201, produces message 34.
				if (statusCode == 200) {
					Message message = handler.obtainMessage();
					message.what = 17;
					message.obj = response;
					message.arg1 = refreshType;
					message.arg2 = extra;
					handler.sendMessage(message);
				} else {
					Message message = handler.obtainMessage();
					message.what = 34;
					message.arg1 = refreshType;
					handler.sendMessage(message);
				}
			}

			// Called when the response handling itself throws. It still sends message 34, so the
			// caller's Handler hears about the outcome.
			@Override
			public void onUserException(Throwable error) {
				super.onUserException(error);
				Message message = handler.obtainMessage();
				message.what = 34;
				message.arg1 = refreshType;
				handler.sendMessage(message);
			}

			// Three overloads cover error bodies parsed as a JSON object, a JSON array or a raw
			// string. All three send the same message 34.
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Message message = handler.obtainMessage();
				message.what = 34;
				message.arg1 = refreshType;
				handler.sendMessage(message);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Message message = handler.obtainMessage();
				message.what = 34;
				message.arg1 = refreshType;
				handler.sendMessage(message);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				Message message = handler.obtainMessage();
				message.what = 34;
				message.arg1 = refreshType;
				handler.sendMessage(message);
			}
		});
	}
}
