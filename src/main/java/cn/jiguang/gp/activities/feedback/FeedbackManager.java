/*
 * Sends the user's feedback requests to the server as JSON POSTs and mirrors the answers into the
 * local feedback store and onto the screen. Each public method builds its own asynchronous client,
 * posts the device info from ServiceClient plus any case id or message, and returns at once; the
 * rest of the work happens in the response handler. The two silent fetches only update
 * FeedbackDao. The four interactive requests share the loadingDialog field: onStart stores a
 * loading dialog, and the success or failure callback dismisses it and then shows a result dialog
 * or passes data to the caller's Handler.
 */
package cn.jiguang.gp.activities.feedback;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.jiguang.gp.R;
import cn.jiguang.gp.access.ErrorReporter;
import cn.jiguang.gp.access.ServiceClient;
import cn.jiguang.gp.cache.FeedbackDao;
import cn.jiguang.gp.model.Feedback;
import cn.jiguang.gp.views.DialogFactory;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈管理器
 *
 */
public class FeedbackManager {

    /**
     * Used for the client's scheme registry, the device info, each FeedbackDao, every dialog, and
     * as the first argument of each post call.
     */
    private Context context;

    /**
     * Shared by the four interactive requests: onStart stores the loading dialog here, and every
     * success, failure and setup-exit path dismisses it and sets the field back to null. The
     * failure callbacks show their error dialog only while this field is non-null. Only one dialog
     * is tracked at a time, so a second request's onStart replaces the stored reference.
     */
    private Dialog loadingDialog = null;

    /**
     * The manager keeps this context for its whole life and has no other state to set up, so any
     * method may be called right after construction.
     */
    public FeedbackManager(Context context){
        this.context = context;
    }

    /**
     * 从服务器上获取服务端已经存在的反馈信息。
     */
    public void fetchFeedbacks() {
        String url = ServiceClient.localUrl + "getUserFeedback";
        try {
            com.loopj.android.http.AsyncHttpClient client;
            // When ServiceClient reports SSL enabled, the client is built on its scheme registry,
            // so connections use whatever socket factories that registry holds; otherwise the
            // library's default client is used.
            if (ServiceClient.isSslEnabled()) {
                client = new com.loopj.android.http.AsyncHttpClient(ServiceClient
                        .getSchemeRegistry(context));
            } else {
                client = new com.loopj.android.http.AsyncHttpClient();
            }
            // This background fetch allows 20000 ms for connecting and for reading. That is twice
            // the 10000 ms used by the requests that show a loading dialog.
            client.setTimeout(20000);
            // Up to 3 retries with 10000 ms as the retry timeout. No failure callback is
            // overridden in this handler, so a fetch that finally fails changes nothing locally
            // and shows nothing.
            client.setMaxRetriesAndTimeout(3, 10000);
            // The request body is just the device info, with no case id or message added.
            final JSONObject params = ServiceClient.buildUserDeviceInfo(context);
            // No charset argument is given, so the entity uses its default character set, whereas
            // the interactive requests in this class pass utf-8.
            StringEntity entity = new StringEntity(params.toString());

            // post returns immediately and the handler runs later. An exception thrown inside the
            // handler is not caught by the surrounding try, which only covers building the
            // request.
            client.post(context, url, entity, "application/json",
                    new com.loopj.android.http.JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            // Only exactly 200 is handled, so other 2xx codes leave the store
                            // unchanged. A body that parses to a JSON array goes to the library's
                            // array onSuccess, which is not overridden here, so it is ignored as
                            // well.
                            if (statusCode == 200) {
                                // The local list receives exactly what this array holds, so an
                                // empty array is passed on as an empty list. An answer without
                                // the array leaves the local list as it is.
                                JSONArray feedback = response.optJSONArray("feedback");
                                if (feedback == null)
                                    return;
                                ArrayList<Feedback> feedbacks = new ArrayList<>();
                                // Example: an array of three entries whose middle entry is a
                                // string yields a list of two. getJSONObject throws for that
                                // entry, and the empty catch skips it.
                                for (int i = 0; i < feedback.length(); i++) {
                                    try {
                                        JSONObject fbObject = feedback.getJSONObject(i);
                                        Feedback feedbackObj = new Feedback();
                                        // Missing fields get optString's empty string and optInt's
                                        // 0. A record without "caseid" is therefore kept with case
                                        // id 0 rather than skipped.
                                        feedbackObj.setTitle(fbObject.optString("title"));
                                        feedbackObj.setCaseId(fbObject.optInt("caseid"));
                                        feedbackObj.setCreationDate(fbObject.optString("createtime"));
                                        feedbacks.add(feedbackObj);
                                    } catch (JSONException e) {
                                    }
                                }
                                // The whole parsed list goes to the DAO in one replaceAll call
                                // after the loop finishes, so nothing is written while parsing is
                                // still under way.
                                FeedbackDao feedbackDao = new FeedbackDao(context);
                                feedbackDao.replaceAll(feedbacks);

                            }

                        }

                    });

        } catch (UnsupportedEncodingException e) {
        }

    }

    /**
     * 删除指定的反馈信息。
     */
    public void deleteFeedback(final int caseId, final Handler handler, final int what) {
        // Everything that can throw while building the request sits in this try. Because post is
        // asynchronous, the catch and finally clauses run as soon as setup ends, not when the
        // response arrives.
        try {
            String url = ServiceClient.localUrl + "deleteFeedback";
            com.loopj.android.http.AsyncHttpClient client;
            if (ServiceClient.isSslEnabled()) {
                client = new com.loopj.android.http.AsyncHttpClient(ServiceClient
                        .getSchemeRegistry(context));
            } else {
                client = new com.loopj.android.http.AsyncHttpClient();
            }
            // setTimeout, together with the explicit connect and response calls below, leaves both
            // waits at 10000 ms.
            client.setTimeout(10000);
            client.setConnectTimeout(10000);
            client.setResponseTimeout(10000);
            // Allows 2 retries with a 10000 ms retry timeout. A server that never answers can keep
            // the loading dialog up through several of these waits before a failure callback
            // fires.
            client.setMaxRetriesAndTimeout(2, 10000);
            // The device info is extended with the case to delete. put declares JSONException,
            // which the catch below reports.
            JSONObject params = ServiceClient.buildUserDeviceInfo(context);
            params.put("caseid", caseId);
            StringEntity entity = new StringEntity(params.toString(), "utf-8");
            client.post(context, url, entity, "application/json",
                    new com.loopj.android.http.JsonHttpResponseHandler() {

                        /**
                         * 发送请求之前显示加载进度条。
                         */
                        @Override
                        public void onStart() {
                            super.onStart();
                            // The dialog reference goes into the shared field so that whichever
                            // callback ends the request can dismiss it. vpn_loading is its text
                            // resource.
                            loadingDialog = DialogFactory.createLoadingDialog(context,
                                    R.string.vpn_loading);
                        }

                        /**
                         * 请求回来之后显示消息并取消显示加载进度条。
                         *
                         * @param statusCode
                         *            http请求返回码
                         * @param response
                         *            服务器返回的信息。
                         */
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            // The loading dialog is dismissed before any parsing, so it disappears
                            // even when the body cannot be read and only an error report follows.
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            // A success code other than 200 dismisses the loading dialog and shows
                            // nothing else.
                            if (statusCode == 200) {
                                try {
                                    // getBoolean throws when "result" is absent or not
                                    // boolean-like, which skips every dialog and falls to the
                                    // outer catch. Example: "result":"true" as a string also
                                    // counts as true.
                                    boolean result = response.getBoolean("result");
                                    if (result) {
                                        try {
                                            FeedbackDao feedbackDao = new FeedbackDao(
                                                    context);
                                            // The local row is removed before the reply fields are
                                            // read. A success answer without reply text therefore
                                            // still deletes the case locally and then shows the
                                            // vpn_thanks dialog from the catch.
                                            feedbackDao.deleteByCaseId(caseId);
                                            String replyTitle = response
                                                    .getString("reply_message_title");
                                            String replyMessage = response
                                                    .getString("reply_message");
                                            // The caller's handler and what code are passed
                                            // straight to the dialog factory along with the
                                            // server's title and text.
                                            DialogFactory.createHandlerMessageDialog(context,
                                                    replyTitle, replyMessage, handler, what);

                                        } catch (JSONException e) {
                                            DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                                    R.string.vpn_thanks);
                                        }
                                    } else {
                                        try {
                                            // On a false result the server decides whether its own
                                            // text is shown. use_server_info true shows the reply
                                            // title and text through createTitledHtmlDialog.
                                            // False, or a missing flag or reply field, falls back
                                            // to the vpn_failed resource.
                                            boolean useServerInfo = response
                                                    .getBoolean("use_server_info");
                                            if (useServerInfo) {
                                                String replyTitle = response
                                                        .getString("reply_message_title");
                                                String replyMessage = response
                                                        .getString("reply_message");
                                                DialogFactory.createTitledHtmlDialog(context, replyTitle,
                                                        replyMessage);
                                            } else {
                                                DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                                        R.string.vpn_failed);
                                            }
                                        } catch (JSONException e) {
                                            DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                                    R.string.vpn_failed);
                                        }
                                    }
                                } catch (JSONException e) {
                                    // Reached when "result" is missing or not boolean. The loading
                                    // dialog is already gone, so the user sees no dialog and only
                                    // the error report with code 153 is made.
                                    ErrorReporter.reportError(context, 153);
                                }
                            }

                        }

                        /**
                         * 请求异常之后显示请求失败的提示对话框。
                         */
                        @Override
                        public void onUserException(Throwable error) {
                            // Library hook for an exception thrown from this handler's own
                            // callbacks. onSuccess clears the field before it parses, so an
                            // exception raised inside onSuccess finds the field null and shows no
                            // error dialog here.
                            super.onUserException(error);
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_server_error);
                            }
                        }

                        // JsonHttpResponseHandler sends text that cannot be parsed as JSON here.
                        // That includes a 200 answer with a plain-text body, so such an answer
                        // ends with the vpn_server_error dialog rather than a reply.
                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              String responseString, Throwable error) {
                            super.onFailure(statusCode, headers, responseString, error);
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_server_error);
                            }
                        }

                        // An error whose body parses as a JSON array lands here and is treated
                        // like the text case.
                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable error, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, error, errorResponse);
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_server_error);
                            }
                        }

                        // Reached for an error with a JSON object body, and also when the failure
                        // carries no body, for which the library passes null, as after a
                        // connection timeout. This overload alone shows the vpn_timeout text.
                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable error, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, error, errorResponse);
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_timeout);
                            }
                        }

                    });

        } catch (UnsupportedEncodingException e) {
            // The utf-8 entity constructor declares this exception. It is reported with the same
            // code 153 as the parse failures.
            ErrorReporter.reportError(context, 153);
        } catch (JSONException e) {
            // Thrown by put while adding caseid. The request is then never sent, and only the
            // report is made.
            ErrorReporter.reportError(context, 153);
        } finally {
            // Runs as soon as post returns or setup throws, not after the response. Any dialog
            // stored in the shared field at that moment is dismissed, and the field is cleared.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }

    }

    /**
     * 针对已有的反馈信息进行回复。
     */
    public void submitFeedbackDetail(final int caseId, final String message, final Handler handler, final int what) {
        // Replies to an existing case. Setup and callbacks match deleteFeedback, except that the
        // body also carries the message and no branch touches the local store.
        try {
            String url = ServiceClient.localUrl + "submitFeedbackDetail";
            com.loopj.android.http.AsyncHttpClient client;
            if (ServiceClient.isSslEnabled()) {
                client = new com.loopj.android.http.AsyncHttpClient(ServiceClient
                        .getSchemeRegistry(context));
            } else {
                client = new com.loopj.android.http.AsyncHttpClient();
            }
            client.setTimeout(10000);
            client.setConnectTimeout(10000);
            client.setResponseTimeout(10000);
            client.setMaxRetriesAndTimeout(2, 10000);
            JSONObject params = ServiceClient.buildUserDeviceInfo(context);
            params.put("caseid", caseId);
            // The reply text is sent as "message". Because the entity below is built with utf-8,
            // non-ASCII text reaches the server as utf-8 bytes.
            params.put("message", message);
            StringEntity entity = new StringEntity(params.toString(), "utf-8");
            client.post(context, url, entity, "application/json",
                    new com.loopj.android.http.JsonHttpResponseHandler() {

                        /**
                         * 发送请求前显示加载进度条。
                         */
                        @Override
                        public void onStart() {
                            super.onStart();
                            // Stored in the shared field, so the success and failure callbacks
                            // below, or another request's callbacks, can dismiss it.
                            loadingDialog = DialogFactory.createLoadingDialog(context,
                                    R.string.vpn_loading);
                        }

                        /**
                         * 请求回来之后显示消息并取消显示加载进度条。
                         *
                         */
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            // Cleared first, so every outcome of the parsing below starts with the
                            // loading dialog gone.
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            if (statusCode == 200) {
                                try {
                                    // A missing or non-boolean "result" goes to the outer catch
                                    // and is reported. Unlike deleteFeedback, neither branch calls
                                    // FeedbackDao, so the case's local row is left as it was.
                                    boolean result = response.getBoolean("result");
                                    if (result) {
                                        try {
                                            String replyTitle = response
                                                    .getString("reply_message_title");
                                            String replyMessage = response
                                                    .getString("reply_message");
                                            // On success with reply text, the title and text are
                                            // shown through createHandlerMessageDialog with the
                                            // caller's handler and what code. A missing reply
                                            // field shows the vpn_thanks resource instead.
                                            DialogFactory.createHandlerMessageDialog(context,
                                                    replyTitle, replyMessage, handler, what);

                                        } catch (JSONException e) {
                                            DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                                    R.string.vpn_thanks);
                                        }
                                    } else {
                                        // A false result shows the server's reply text without the
                                        // use_server_info check that deleteFeedback makes. Only a
                                        // missing reply field falls back to vpn_failed.
                                        try {
                                            String replyTitle = response
                                                    .getString("reply_message_title");
                                            String replyMessage = response
                                                    .getString("reply_message");
                                            DialogFactory.createTitledHtmlDialog(context, replyTitle,
                                                    replyMessage);
                                        } catch (JSONException e) {
                                            DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                                    R.string.vpn_failed);
                                        }
                                    }
                                } catch (JSONException e) {
                                    // Reports code 153 without showing a dialog, since the loading
                                    // dialog was already dismissed above.
                                    ErrorReporter.reportError(context, 153);
                                }
                            }

                        }

                        /**
                         * 请求异常之后显示提示对话框。
                         */
                        @Override
                        public void onUserException(Throwable error) {
                            // Shows vpn_server_error only if a loading dialog is still tracked
                            // when this hook runs.
                            super.onUserException(error);
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_server_error);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              String responseString, Throwable error) {
                            // Covers a body that is not valid JSON, including a 200 answer in
                            // plain text. It dismisses the tracked dialog and shows
                            // vpn_server_error.
                            super.onFailure(statusCode, headers, responseString, error);
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_server_error);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable error, JSONArray errorResponse) {
                            // An error body that parses as a JSON array gets the same
                            // vpn_server_error dialog.
                            super.onFailure(statusCode, headers, error, errorResponse);
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_server_error);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable error, JSONObject errorResponse) {
                            // Reached for a JSON object error body or for a failure with no body,
                            // which the library passes as null. Only this overload shows
                            // vpn_timeout.
                            super.onFailure(statusCode, headers, error, errorResponse);
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_timeout);
                            }
                        }

                    });

        } catch (UnsupportedEncodingException e) {
            // Reported under the same code 153 as every other failure in this method.
            ErrorReporter.reportError(context, 153);
        } catch (JSONException e) {
            // put failed while adding caseid or message, so nothing was posted.
            ErrorReporter.reportError(context, 153);
        } finally {
            // Runs right after post returns or setup throws. It clears whatever dialog is tracked
            // at that moment, not the one for this response.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    }

    /**
     * 发送新的反馈
     */
    public void submitFeedback(final String message, final Handler handler, final int what) {
        // Creates a new case. It is the only interactive request that also adds a row to the local
        // store, using the case id and time the server sends back.
        try {
            String url = ServiceClient.localUrl + "submitFeedback2";
            com.loopj.android.http.AsyncHttpClient client;
            if (ServiceClient.isSslEnabled()) {
                client = new com.loopj.android.http.AsyncHttpClient(ServiceClient
                        .getSchemeRegistry(context));
            } else {
                client = new com.loopj.android.http.AsyncHttpClient();
            }
            client.setTimeout(10000);
            client.setConnectTimeout(10000);
            client.setResponseTimeout(10000);
            client.setMaxRetriesAndTimeout(2, 10000);
            JSONObject params = ServiceClient.buildUserDeviceInfo(context);
            // Only the message is added. No caseid is sent, because the id comes back in the
            // success answer.
            params.put("message", message);
            StringEntity entity = new StringEntity(params.toString(), "utf-8");
            client.post(context, url, entity, "application/json",
                    new com.loopj.android.http.JsonHttpResponseHandler() {

                        /**
                         * 发送请求之前，显示加载进度条。
                         */
                        @Override
                        public void onStart() {
                            super.onStart();
                            loadingDialog = DialogFactory.createLoadingDialog(context,
                                    R.string.vpn_loading);
                        }

                        /**
                         * 请求返回后取消显示加载进度条，并显示返回的消息。
                         *
                         *
                         */
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            if (statusCode == 200) {
                                try {
                                    boolean result = response.getBoolean("result");
                                    if (result) {
                                        try {
                                            // optInt and optString never throw, so missing fields
                                            // become 0 and an empty string. Example:
                                            // {"result":true} with no caseid builds a record with
                                            // id 0, which the check below keeps out of the store.
                                            int caseId = response.optInt("caseid");
                                            String createTime = response.optString("createtime");
                                            Feedback feedback = new Feedback();
                                            feedback.setCaseId(caseId);
                                            feedback.setCreationDate(createTime);
                                            // The typed message serves as the case title, and the
                                            // new case starts with unread flag 0.
                                            feedback.setTitle(message);
                                            feedback.setUnread(0);
                                            // A case id of 0, which is also what a missing
                                            // "caseid" yields, is treated as no case and nothing
                                            // is inserted. The reply dialog is still shown.
                                            if (caseId != 0) {
                                                FeedbackDao dao = new FeedbackDao(
                                                        context);
                                                // The row is inserted before the reply fields are
                                                // read. A missing reply title or text therefore
                                                // shows vpn_thanks while the new row is kept.
                                                dao.insert(feedback);
                                            }
                                            String replyTitle = response
                                                    .getString("reply_message_title");
                                            String replyMessage = response
                                                    .getString("reply_message");
                                            DialogFactory.createHandlerMessageDialog(context,
                                                    replyTitle, replyMessage, handler, what);
                                        } catch (JSONException e) {
                                            DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                                    R.string.vpn_thanks);
                                        }
                                    } else {
                                        try {
                                            String replyTitle = response
                                                    .getString("reply_message_title");
                                            String replyMessage = response
                                                    .getString("reply_message");
                                            DialogFactory.createTitledHtmlDialog(context, replyTitle,
                                                    replyMessage);
                                        } catch (JSONException e) {
                                            DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                                    R.string.vpn_failed);
                                        }
                                    }
                                } catch (JSONException e) {
                                    // A missing "result" leaves no local row and no dialog, only
                                    // the report with code 153.
                                    ErrorReporter.reportError(context, 153);
                                }
                            }
                        }

                        /**
                         * 请求异常时显示提示对话框。
                         */
                        @Override
                        public void onUserException(Throwable error) {
                            super.onUserException(error);
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                // Runs only while the shared field still holds a loading dialog.
                                DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_server_error);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              String responseString, Throwable error) {
                            super.onFailure(statusCode, headers, responseString, error);
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                // Handles a body that is not JSON, including a plain-text 200
                                // answer, in which case no local row is inserted.
                                DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_server_error);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable error, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, error, errorResponse);
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                // An error body that parses as a JSON array gets the generic
                                // vpn_server_error dialog.
                                DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_server_error);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable error, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, error, errorResponse);
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                // Also reached with a null object when the failure has no body,
                                // such as a timeout, which is why this overload shows vpn_timeout.
                                DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_timeout);
                            }
                        }

                    });

        } catch (UnsupportedEncodingException e) {
            ErrorReporter.reportError(context, 153);
        } catch (JSONException e) {
            ErrorReporter.reportError(context, 153);
        } finally {
            // Runs when setup ends, before the response arrives, and clears any dialog the shared
            // field holds at that moment.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    }

    /**
     * Marks the cases that the server lists as unread. Like fetchFeedbacks, it shows no dialog and
     * does nothing on failure.
     */
    public void fetchUnreadFeedbacks() {
        String url = ServiceClient.localUrl + "getUserFeedbackUnReaded";
        try {
            com.loopj.android.http.AsyncHttpClient client;
            if (ServiceClient.isSslEnabled()) {
                client = new com.loopj.android.http.AsyncHttpClient(ServiceClient
                        .getSchemeRegistry(context));
            } else {
                client = new com.loopj.android.http.AsyncHttpClient();
            }
            // Uses the same 20000 ms waits and 3 retries as fetchFeedbacks.
            client.setTimeout(20000);
            client.setMaxRetriesAndTimeout(3, 10000);
            final JSONObject params = ServiceClient.buildUserDeviceInfo(context);
            // As in fetchFeedbacks, no charset is passed to the entity.
            StringEntity entity = new StringEntity(params.toString());

            client.post(context, url, entity, "application/json",
                    new com.loopj.android.http.JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            if (statusCode == 200) {
                                // optString gives an empty string for a missing key, so the empty
                                // test covers both a missing list and an empty one.
                                String unreadedCaseIds = response.optString("unreaded_caseids");
                                if (unreadedCaseIds != null && !"".equals(unreadedCaseIds)) {
                                    // Example: "12,0,7" splits into three parts; 12 and 7 are
                                    // marked unread with value 1, and 0 is skipped. Each part must
                                    // be plain digits, because "12, 7" would pass " 7" to
                                    // parseInt, which throws NumberFormatException out of the
                                    // callback and stops the loop.
                                    String[] caseIds = unreadedCaseIds.split(",");
                                    for (String caseId : caseIds) {
                                        int caseIdVal = Integer.parseInt(caseId);
                                        if (caseIdVal != 0) {
                                            FeedbackDao feedbackDao = new FeedbackDao(context);
                                            // This only sets the flag to 1. Cases missing from the
                                            // list keep their current flag, and
                                            // fetchFeedbackDetail is the call that sets it back to
                                            // 0.
                                            feedbackDao.updateUnread(caseIdVal, 1);
                                        }
                                    }
                                }

                            }

                        }

                    });

        } catch (UnsupportedEncodingException e) {
        }

    }

    /**
     * 从服务器上获取进行反馈的客服的回复内容。
     */
    public void fetchFeedbackDetail(final int caseId, final Handler handler, final int what) {
        // Loads the replies for one case. It shows a loading dialog, hands the raw response to the
        // caller's Handler, and then clears that case's unread flag.
        String url = ServiceClient.localUrl + "getUserFeedbackDetail";
        try {
            com.loopj.android.http.AsyncHttpClient client;
            if (ServiceClient.isSslEnabled()) {
                client = new com.loopj.android.http.AsyncHttpClient(ServiceClient
                        .getSchemeRegistry(context));
            } else {
                client = new com.loopj.android.http.AsyncHttpClient();
            }
            client.setTimeout(10000);
            client.setConnectTimeout(10000);
            client.setResponseTimeout(10000);
            client.setMaxRetriesAndTimeout(2, 10000);
            JSONObject params = ServiceClient.buildUserDeviceInfo(context);
            // The case id is the only field added to the device info. put's JSONException is
            // reported by the catch below.
            params.put("caseid", caseId);
            StringEntity entity = new StringEntity(params.toString(), "utf-8");
            client.post(context, url, entity, "application/json",
                    new com.loopj.android.http.JsonHttpResponseHandler() {

                        /**
                         * 发送请求之前显示加载进度条。
                         */
                        @Override
                        public void onStart() {
                            super.onStart();
                            // Held in the shared field until onSuccess, a failure callback, or the
                            // finally clause dismisses it.
                            loadingDialog = DialogFactory.createLoadingDialog(context,
                                    R.string.vpn_loading);
                        }

                        /**
                         * 请求返回之后显示回复并取消显示加载进度条。
                         *
                         */
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            // Both conditions must hold. With a null handler or a status other
                            // than 200, the response is dropped and the unread flag stays as it
                            // was.
                            if (statusCode == 200 && handler != null) {
                                // obtainMessage returns a message bound to this handler. what
                                // carries the caller's code, and obj carries the whole JSONObject,
                                // which the receiver parses itself.
                                Message message = handler.obtainMessage();
                                message.what = what;
                                message.obj = response;
                                handler.sendMessage(message);
                                FeedbackDao feedbackDao = new FeedbackDao(
                                        context);
                                // The flag is cleared after the message is queued, without
                                // checking "result" or any content, so any 200 object answer marks
                                // the case as read.
                                feedbackDao.updateUnread(caseId, 0);
                            }
                        }

                        /**
                         * 请求异常显示请求服务器的失败的提示对话框
                         */
                        @Override
                        public void onUserException(Throwable error) {
                            super.onUserException(error);
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                // Shows vpn_server_error only while a loading dialog is still
                                // tracked. An exception from onSuccess finds the field already
                                // null.
                                DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_server_error);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              String responseString, Throwable error) {
                            super.onFailure(statusCode, headers, responseString, error);
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                // A body that is not JSON, even with status 200, ends here, so the
                                // handler gets no message and the unread flag is kept.
                                DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_server_error);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable error, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, error, errorResponse);
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                // An error body that is a JSON array shows vpn_server_error, and
                                // the unread flag is left unchanged.
                                DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_server_error);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable error, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, error, errorResponse);
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                // A null object here means the failure had no body, as after a
                                // timeout. This overload shows vpn_timeout for that case and for
                                // JSON object error bodies.
                                DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_timeout);
                            }
                        }

                    });

        } catch (UnsupportedEncodingException e) {
            // Reported with code 153, and the request is not sent.
            ErrorReporter.reportError(context, 153);
        } catch (JSONException e) {
            // put failed while adding caseid, so the request was never posted.
            ErrorReporter.reportError(context, 153);
        } finally {
            // Runs once post returns or setup throws. It dismisses whatever dialog the shared
            // field holds at that moment and clears the field.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }

    }

}
