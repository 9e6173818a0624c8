/*
 * Sends JSON-over-HTTP requests to the app's server and turns the replies into stored preferences,
 * UI changes, ServiceClient static fields or Handler messages. Each request method builds a fresh
 * AsyncHttpClient, SSL-aware when ServiceClient says so, and posts a body built from
 * ServiceClient.buildUserDeviceInfo. The results arrive later in callbacks, so callers learn the
 * outcome only through their Handler, a TextView or stored values, never through a return value.
 * requestGeneral feeds saveVersions, which keeps three values encrypted with
 * ServiceClient.userKey. The loadingDialog field is shared by requestConfig, requestRechargeRecord
 * and requestSignResult, while requestRechargeList uses RechargeFragment's static dialog instead.
 */
package cn.jiguang.gp.access;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.jiguang.gp.R;
import cn.jiguang.gp.core.AddressCipher;
import cn.jiguang.gp.core.VpnManager;
import cn.jiguang.gp.account.ConnectFragment;
import cn.jiguang.gp.account.RechargeFragment;
import cn.jiguang.gp.views.DialogFactory;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only a Context and one dialog reference. Each call builds its own HTTP client, so timeout
 * and retry settings never carry over between requests.
 */
public class ServerApi {
    /**
     * Used to read and write the "account" preferences and to create dialogs, and passed along
     * with every post.
     */
    private Context context;
    /**
     * Set when a loading dialog is created and reset to null once it is dismissed. requestConfig,
     * requestRechargeRecord and requestSignResult all write here, so starting one while another is
     * pending replaces the reference, and only the newest dialog can be dismissed through this
     * field.
     */
    private Dialog loadingDialog = null;

    /**
     * Keeps the context for all later calls; nothing is fetched until a request method runs.
     */
    public ServerApi(Context context) {
        this.context = context;
    }

    private void saveVersions(String pre, String post, String similar) {
        // For each of the three values, the stored copy is decrypted and compared with the new
        // one. The encrypted form is written only when nothing is stored yet or the value changed,
        // so a repeated identical response causes no writes.
        SharedPreferences spf = context.getSharedPreferences("account", 0);
        SharedPreferences.Editor editor = spf.edit();

        // An empty string marks a value that was never stored. The check short-circuits, so the
        // decrypt call is not made on it.
        String storedInternal = spf.getString("version_internal", "");
        String storedOuter = spf.getString("version_outer", "");
        String storedCenter = spf.getString("version_center", "");

        try {
            if ("".equals(storedInternal)
                    || !AddressCipher.decrypt(ServiceClient.userKey, storedInternal).equals(pre)) {
                // One editor serves all three keys, with a commit after each put, so a failure on
                // a later key still leaves the earlier ones saved.
                editor.putString("version_internal", AddressCipher.encrypt(ServiceClient.userKey, pre));
                editor.commit();
            }
            if ("".equals(storedOuter)
                    || !AddressCipher.decrypt(ServiceClient.userKey, storedOuter).equals(post)) {
                editor.putString("version_outer", AddressCipher.encrypt(ServiceClient.userKey, post));
                editor.commit();
            }
            if ("".equals(storedCenter)
                    || !AddressCipher.decrypt(ServiceClient.userKey, storedCenter).equals(similar)) {
                editor.putString("version_center", AddressCipher.encrypt(ServiceClient.userKey, similar));
                editor.commit();
            }
        } catch (Exception e) {
            // Any encrypt or decrypt error skips the remaining keys and is only reported; nothing
            // reaches the caller.
            ErrorReporter.reportError(context, 153);
        }
    }

    /**
     * 构建ovpn配置文件前缀
     */
    public String buildPrefix(String serverIp) {
        // Concatenates the OpenVpnConfig directive constants in this fixed order and appends
        // serverIp last, with no separator added here. With an empty serverIp the result is just
        // the directives.
        String prefix = "";
        prefix += OpenVpnConfig.clientDirective;
        prefix += OpenVpnConfig.devTunDirective;
        prefix += OpenVpnConfig.protoTcpDirective;
        prefix += OpenVpnConfig.resolvRetryDirective;
        prefix += OpenVpnConfig.nobindDirective;
        prefix += OpenVpnConfig.persistKeyDirective;
        prefix += OpenVpnConfig.persistTunDirective;
        prefix += OpenVpnConfig.caDirective;
        prefix += OpenVpnConfig.nsCertTypeDirective;
        prefix += OpenVpnConfig.cipherDirective;
        prefix += OpenVpnConfig.authDirective;
        prefix += OpenVpnConfig.compLzoDirective;
        prefix += OpenVpnConfig.authUserPassDirective;
        prefix += OpenVpnConfig.verbDirective;
        prefix += serverIp;
        return prefix;
    }

    /**
     * 请求公共参数
     */
    public void requestGeneral() {
        try {
            // The body has the shape {"userdeviceinfo": {...}, "nginx0": ..., "nginx0_2": ...,
            // "nginx1": ...}, and the last three keys appear only when a value is stored.
            String url = ServiceClient.localUrl + "getGeneral";
            AsyncHttpClient client = null;
            if(ServiceClient.isSslEnabled()) {
                client = new AsyncHttpClient(ServiceClient.getSchemeRegistry(context));
            } else {
                client = new AsyncHttpClient();
            }
            // The timeout applies 5000 ms to the connect and response phases. The retry setting
            // below allows up to 3 retries, with 5000 ms between them.
            client.setTimeout(5000);
            client.setMaxRetriesAndTimeout(3, 5000);
            JSONObject request = ServiceClient.buildUserDeviceInfo(context);
            SharedPreferences spf = context.getSharedPreferences("account", 0);
            boolean registered = spf.getBoolean("user_registered", false);
            // For users who are not registered, the username in the device info is overwritten
            // with "unknown".
            if(!registered) {
                request.put("username", "unknown");
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userdeviceinfo", request);
            try {
                // These preferences hold values encrypted with ServiceClient.userKey, or the
                // default "unknown" when absent. Each stored value is decrypted before it is put,
                // so the server receives plain values.
                String uuid = spf.getString("user_id", "unknown");
                String randomStr = spf.getString("device_id", "unknown");
                String sessionId = spf.getString("session_id", "unknown");
                if(!"unknown".equals(uuid)) {
                    jsonObject.put("nginx0", AddressCipher.decrypt(
                            ServiceClient.userKey, uuid));
                }
                if(!"unknown".equals(randomStr)) {
                    jsonObject.put("nginx0_2", AddressCipher.decrypt(
                            ServiceClient.userKey, randomStr));
                }
                if(!"unknown".equals(sessionId)) {
                    jsonObject.put("nginx1", AddressCipher.decrypt(
                            ServiceClient.userKey, sessionId));
                }
            } catch (Exception e) {
                // A decrypt failure is reported, but the request still goes out with only the
                // fields added before it. For example, if session_id fails to decrypt, nginx0 and
                // nginx0_2 are still sent.
                ErrorReporter.reportError(context, 153);
            }
            // The StringEntity constructor and the puts above can throw; the outer catch handles
            // both, and in that case no request is sent.
            StringEntity entity = new StringEntity(jsonObject.toString());

            client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // getString throws when a key is missing, so fields are applied in order until
                    // the first missing one. If "share_url" were absent, the email flags would
                    // already be committed, but shareUrl, saveVersions and everything after would
                    // be skipped.
                    try {
                        // Other 2xx statuses also reach onSuccess, but nothing is stored for them.
                        if (statusCode == 200) {  // success
                            // The launch notice or dialog goes to the connect page.
                            JSONObject dialog = response.optJSONObject("launch_dialog");
                            // The dialog config is handed on only while a ConnectFragment instance
                            // is active; otherwise it is dropped, not kept for later.
                            if (dialog != null && ConnectFragment.activeInstance != null) {
                                ConnectFragment.handleDialogConfig(dialog);
                            }
                            String emailValidate = response.getString("emailvalidate");
                            String emailUsername = response.getString("emailusername");

                            SharedPreferences.Editor editor = context.getSharedPreferences("account", 0)
                                    .edit();
                            // Only the exact string "1" sets bindemail to true; any other value,
                            // such as "0" or an empty string, sets it to false.
                            if("1".equals(emailValidate)) {  // verified
                                editor.putBoolean("bindemail", true);
                            } else {
                                editor.putBoolean("bindemail", false);
                            }

                            // The sentinel "unknown" leaves the previously stored username
                            // untouched.
                            if(!"unknown".equals(emailUsername)) {
                                editor.putString("username", emailUsername);
                            }
                            // Committing here saves the email values before any of the later
                            // getString calls can fail.
                            editor.commit();
                            ServiceClient.shareUrl = response.getString("share_url");
                            String pre = response.getString("pre_obscure_url");
                            String post = response.getString("post_obscure_url");
                            String similar = response.getString("similar_vpn_url");
                            // The three URLs are stored encrypted, and only when they differ from
                            // what is already stored.
                            saveVersions(pre, post, similar);

                            String webFormat = response.getString("recommend_content_web_format");
                            String webFormatAddress = response.getString("recommend_content_web_format_address");
                            // Boolean.parseBoolean yields true only for "true" in any letter case,
                            // so "1" or "yes" give false.
                            ServiceClient.contentWebFormat = Boolean.parseBoolean(webFormat);
                            ServiceClient.contentWebFormatAddress = webFormatAddress;

                            String showqq = response.getString("showqq");
                            String qq = response.getString("qq");
                            // Each of these values gets its own editor and commit, so a missing
                            // later key still leaves the earlier ones saved.
                            context.getSharedPreferences("account", 0)
                                    .edit()
                                    .putString("showqq", showqq)
                                    .commit();
                            context.getSharedPreferences("account", 0)
                                    .edit()
                                    .putString("qq", qq)
                                    .commit();
                            String helpUrl = response.getString("help_url");
                            context.getSharedPreferences("account", 0)
                                    .edit()
                                    .putString("help_url", helpUrl)
                                    .commit();
                            String pinginterval = response.getString("pinginterval");
                            // The server's pinginterval is stored under "serverinterval", and
                            // email below under "servicemail"; code that reads them must use these
                            // key names.
                            context.getSharedPreferences("account", 0)
                                    .edit()
                                    .putString("serverinterval", pinginterval)
                                    .commit();
                            String email = response.getString("email");
                            context.getSharedPreferences("account", 0)
                                    .edit()
                                    .putString("servicemail", email)
                                    .commit();
                        }
                    } catch (Exception e) {
                        // Catches missing keys and JSON type errors. The error is reported and the
                        // request is not retried.
                        ErrorReporter.reportError(context, 153);
                    }
                }
            });
        } catch (UnsupportedEncodingException | JSONException e) {
            // Reached only when building the body fails, before anything is posted.
            ErrorReporter.reportError(context, 153);
        }
    }

    /**
     * 获取服务器配置
     */
    public void requestConfig(final Handler handler) {
        // Unlike the other requests that show a dialog, this one creates it before posting rather
        // than in onStart. It does so only when ServiceClient reports that the session is not
        // valid.
        boolean sessionValid = ServiceClient.getSessionValid();
        if(!sessionValid)
            loadingDialog = DialogFactory.createLoadingDialog(context,
                    R.string.vpn_loading);
        String url = ServiceClient.localUrl + "getconfig3";
        AsyncHttpClient client = null;
        if(ServiceClient.isSslEnabled()) {
            client = new AsyncHttpClient(ServiceClient.getSchemeRegistry(context));
        } else {
            client = new AsyncHttpClient();
        }
        // Uses 10000 ms for the connect and response phases, and 2 retries with 5000 ms between
        // them.
        client.setTimeout(10000);
        client.setConnectTimeout(10000);
        client.setResponseTimeout(10000);
        client.setMaxRetriesAndTimeout(2, 5000);
        JSONObject request = ServiceClient.buildUserDeviceInfo(context);
        StringEntity entity = null;
        try {
            entity = new StringEntity(request.toString());
        } catch (UnsupportedEncodingException e) {
            ErrorReporter.reportError(context, 153);
        }

        client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onUserException(Throwable e) {
                // Every failure path here does the same two things: it dismisses and clears the
                // dialog, then posts what 2 with no payload. The handler therefore sees one
                // outcome for user exceptions, plain-text errors and JSON errors alike.
                super.onUserException(e);
                if(loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Message message = handler.obtainMessage();
                message.what = 2;
                handler.sendMessage(message);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                          String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString,
                        throwable);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Message message = handler.obtainMessage();
                message.what = 2;
                handler.sendMessage(message);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                          Throwable e, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Message message = handler.obtainMessage();
                message.what = 2;
                handler.sendMessage(message);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                          Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Message message = handler.obtainMessage();
                message.what = 2;
                handler.sendMessage(message);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // Only a reply whose top level is a JSON array reaches this override. The dialog
                // is dismissed before any status check.
                if(loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                // VpnManager.refresh runs for every status that reaches onSuccess, before the
                // status is checked.
                VpnManager.refresh(context);
                // Only status 200 posts a message: what 3, with the JSONArray as obj. Another 2xx
                // status closes the dialog but sends nothing to the handler.
                if(statusCode == 200) {  // success
                    Message message = handler.obtainMessage();
                    message.what = 3;
                    message.obj = response;
                    handler.sendMessage(message);
                }
            }

        });
    }

    /**
     * 查询充值记录
     */
    public void requestRechargeRecord(final Handler handler, final boolean showLoading) {
        // Uses the same endpoint as checkRechargeRecordEmpty, but passes the whole array to the
        // handler and can show a loading dialog.
        String url = ServiceClient.localUrl + "getUserRechargeRecord";
        AsyncHttpClient client = null;
        if(ServiceClient.isSslEnabled()) {
            client = new AsyncHttpClient(ServiceClient.getSchemeRegistry(context));
        } else {
            client = new AsyncHttpClient();
        }
        client.setTimeout(10000);
        // Allows 2 retries, 10000 ms apart.
        client.setMaxRetriesAndTimeout(2, 10000);
        StringEntity entity = null;

        try {
            JSONObject request = ServiceClient.buildUserDeviceInfo(context);
            entity = new StringEntity(request.toString());
        } catch (UnsupportedEncodingException e) {
            ErrorReporter.reportError(context, 153);
        }

        client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // The dialog is created when the request starts, and only if the session is not
                // valid and the caller passed showLoading as true.
                if (!ServiceClient.getSessionValid() && showLoading) {
                    loadingDialog = DialogFactory.createLoadingDialog(context,
                            R.string.vpn_loading);
                }
            }

            @Override
            public void onUserException(Throwable e) {
                super.onUserException(e);
                // The failure paths dismiss the dialog without any foreground check, then post
                // what 2.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                          Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable,
                        errorResponse);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                          Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable,
                        errorResponse);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                          String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString,
                        throwable);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // The dialog is dismissed only while the app is in the foreground. Otherwise the
                // field keeps the reference and the dialog stays open.
                if(loadingDialog != null
                        && ServiceClient.isAppInForeground(context)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                // Status 200 posts what 1 with the JSONArray; any other status that reaches here
                // posts what 2, the same code the failure paths use.
                if(statusCode == 200) {
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.obj = response;
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 2;
                    handler.sendMessage(msg);
                }
            }

        });
    }

    /**
     * 获取签到的流量
     */
    public void loadSignInfo(final TextView tvSign) {
        // Posts the device info and, on a 200 reply, shows the "sign_traffic" string in tvSign. No
        // failure callback is overridden, so a failed request leaves the view unchanged.
        String url = ServiceClient.localUrl + "getSignInfo";
        AsyncHttpClient client = null;
        if(ServiceClient.isSslEnabled()) {
            client = new AsyncHttpClient(ServiceClient.getSchemeRegistry(context));
        } else {
            client = new AsyncHttpClient();
        }
        client.setTimeout(5000);
        client.setMaxRetriesAndTimeout(2, 5000);
        StringEntity entity = null;

        try {
            JSONObject request = ServiceClient.buildUserDeviceInfo(context);
            entity = new StringEntity(request.toString());
        } catch (UnsupportedEncodingException e) {
            ErrorReporter.reportError(context, 153);
        }

        client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (statusCode == 200) {
                    try {
                        String sign_traffic = response.getString("sign_traffic");
                        // The view is changed only while the connect fragment is added, so a reply
                        // that arrives after the fragment is detached has no effect.
                        if(ConnectFragment.activeInstance.isAdded()) {
                            tvSign.setVisibility(View.VISIBLE);
                            tvSign.setText(sign_traffic);
                        }
                    } catch (JSONException e) {
                        // ignore silently
                    }
                }
            }

        });
    }

    /**
     * 获取服务器ping配置
     */
    public void requestPingConfig(final Handler handler) {
        // Follows requestConfig's pattern but shows no dialog and uses longer limits: 20000 ms for
        // connect and response, and 2 retries 10000 ms apart.
        String url = ServiceClient.localUrl + "getpingconfig";
        AsyncHttpClient client = null;
        if(ServiceClient.isSslEnabled()) {
            client = new AsyncHttpClient(ServiceClient.getSchemeRegistry(context));
        } else {
            client = new AsyncHttpClient();
        }
        client.setTimeout(20000);
        client.setConnectTimeout(20000);
        client.setResponseTimeout(20000);
        client.setMaxRetriesAndTimeout(2, 10000);
        JSONObject request = ServiceClient.buildUserDeviceInfo(context);
        StringEntity entity = null;
        try {
            entity = new StringEntity(request.toString());
        } catch (UnsupportedEncodingException e) {
            ErrorReporter.reportError(context, 153);
        }
        client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                          String responseString, Throwable throwable) {
                // These failure overrides do not call super; each one posts what 2 with no
                // payload.
                Message message = handler.obtainMessage();
                message.what = 2;
                handler.sendMessage(message);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                          Throwable e, JSONArray errorResponse) {
                Message message = handler.obtainMessage();
                message.what = 2;
                handler.sendMessage(message);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                          Throwable e, JSONObject errorResponse) {
                Message message = handler.obtainMessage();
                message.what = 2;
                handler.sendMessage(message);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // Status 200 posts what 3 with the array; other statuses send nothing.
                if(statusCode == 200) {  // success
                    Message message = handler.obtainMessage();
                    message.what = 3;
                    message.obj = response;
                    handler.sendMessage(message);
                }
            }

        });
    }

    /**
     * Posts to getRechargeList2 and uses RechargeFragment's static loadingDialog rather than this
     * class's field. It replies with what 17 and the array on a 200 status, and with what 34 on
     * every other outcome.
     */
    public void requestRechargeList(final Handler handler) {
        String url = ServiceClient.localUrl + "getRechargeList2";
        AsyncHttpClient client = null;
        if(ServiceClient.isSslEnabled()) {
            client = new AsyncHttpClient(ServiceClient.getSchemeRegistry(context));
        } else {
            client = new AsyncHttpClient();
        }
        client.setTimeout(10000);
        // Allows only 1 retry, 10000 ms after the failure.
        client.setMaxRetriesAndTimeout(1, 10000);
        StringEntity entity = null;

        try {
            JSONObject request = ServiceClient.buildUserDeviceInfo(context);
            entity = new StringEntity(request.toString());
        } catch (UnsupportedEncodingException e) {
            ErrorReporter.reportError(context, 153);
        }

        client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // The dialog is created only when the session is not valid and the app is in the
                // foreground. If the fragment is not visible to the user, the dialog is hidden at
                // once; hide keeps the dialog object, while the dismissals below release it and
                // clear the static field.
                if (!ServiceClient.getSessionValid() && ServiceClient.isAppInForeground(context)) {
                    RechargeFragment.loadingDialog = DialogFactory.createLoadingDialog(context,
                            R.string.vpn_loading);
                    if(RechargeFragment.loadingDialog != null && !RechargeFragment.isVisibleToUser) {
                        RechargeFragment.loadingDialog.hide();
                    }
                }
            }

            @Override
            public void onUserException(Throwable e) {
                super.onUserException(e);
                // Each callback dismisses only when the app is in the foreground and
                // RechargeFragment.instance exists and is added. If any of these checks fails, the
                // static field keeps the dialog.
                if (RechargeFragment.loadingDialog != null && ServiceClient.isAppInForeground(context) && RechargeFragment.instance != null
                        && RechargeFragment.instance.isAdded()) {
                    RechargeFragment.loadingDialog.dismiss();
                    RechargeFragment.loadingDialog = null;
                }
                Message msg = handler.obtainMessage();
                msg.what = 34;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                          Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable,
                        errorResponse);
                if (RechargeFragment.loadingDialog != null && ServiceClient.isAppInForeground(context) && RechargeFragment.instance != null
                        && RechargeFragment.instance.isAdded()) {
                    RechargeFragment.loadingDialog.dismiss();
                    RechargeFragment.loadingDialog = null;
                }
                Message msg = handler.obtainMessage();
                msg.what = 34;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                          Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable,
                        errorResponse);
                // This overload alone checks handler for null, both before dismissing and before
                // posting, so a null handler is tolerated only on this path.
                if (RechargeFragment.loadingDialog != null && ServiceClient.isAppInForeground(context) && handler != null && RechargeFragment.instance != null
                        && RechargeFragment.instance.isAdded()) {
                    RechargeFragment.loadingDialog.dismiss();
                    RechargeFragment.loadingDialog = null;
                }
                if(handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.what = 34;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                          String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString,
                        throwable);
                if (RechargeFragment.loadingDialog != null && ServiceClient.isAppInForeground(context) && RechargeFragment.instance != null
                        && RechargeFragment.instance.isAdded()) {
                    RechargeFragment.loadingDialog.dismiss();
                    RechargeFragment.loadingDialog = null;
                }
                Message msg = handler.obtainMessage();
                msg.what = 34;
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                if(RechargeFragment.loadingDialog != null && ServiceClient.isAppInForeground(context)
                        && RechargeFragment.instance != null
                        && RechargeFragment.instance.isAdded()) {
                    RechargeFragment.loadingDialog.dismiss();
                    RechargeFragment.loadingDialog = null;
                }
                // Status 200 sends what 17 with the JSONArray; other statuses send 34, the same
                // code the failures use.
                if(statusCode == 200) {
                    Message msg = handler.obtainMessage();
                    msg.what = 17;
                    msg.obj = response;
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 34;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * 充值记录是否为空
     */
    public void checkRechargeRecordEmpty(final Handler handler) {
        // Uses the recharge-record endpoint only to learn whether the record list is empty. It
        // answers with what 13 and a Boolean obj.
        String url = ServiceClient.localUrl + "getUserRechargeRecord";
        AsyncHttpClient client = null;
        if(ServiceClient.isSslEnabled()) {
            client = new AsyncHttpClient(ServiceClient.getSchemeRegistry(context));
        } else {
            client = new AsyncHttpClient();
        }
        client.setTimeout(5000);
        client.setMaxRetriesAndTimeout(2, 5000);
        StringEntity entity = null;

        try {
            JSONObject request = ServiceClient.buildUserDeviceInfo(context);
            entity = new StringEntity(request.toString());
        } catch (UnsupportedEncodingException e) {
            ErrorReporter.reportError(context, 153);
        }

        client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                          Throwable throwable, JSONArray errorResponse) {
                // Only the JSONArray failure overload is overridden, and it posts what 14.
                // Failures delivered as plain text or as a JSON object go to the default handler
                // and post nothing.
                Message msg = handler.obtainMessage();
                msg.what = 14;
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Message msg = handler.obtainMessage();
                msg.what = 13;
                // For example, a 200 reply of [] gives obj true and [{...}] gives false. A non-200
                // status also gives false, so false means either that records exist or that the
                // status was not 200.
                if(statusCode == 200) {
                    msg.obj = response.length() <= 0 ? true : false;
                } else {
                    msg.obj = false;
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * 查询签到结果
     */
    public void requestSignResult(final Handler handler) {
        // Unlike the other requests, this one shows its loading dialog in onStart whatever the
        // session state is.
        String url = ServiceClient.localUrl + "getSignResult";
        AsyncHttpClient client = null;
        if(ServiceClient.isSslEnabled()) {
            client = new AsyncHttpClient(ServiceClient.getSchemeRegistry(context));
        } else {
            client = new AsyncHttpClient();
        }
        client.setTimeout(5000);
        client.setMaxRetriesAndTimeout(2, 5000);
        StringEntity entity = null;

        try {
            JSONObject request = ServiceClient.buildUserDeviceInfo(context);
            entity = new StringEntity(request.toString());
        } catch (UnsupportedEncodingException e) {
            ErrorReporter.reportError(context, 153);
        }

        client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // A dialog is created for every request, replacing whatever the shared field held
                // before.
                loadingDialog = DialogFactory.createLoadingDialog(context,
                        R.string.vpn_loading);
            }

            @Override
            public void onUserException(Throwable e) {
                super.onUserException(e);
                // The failure paths dismiss the dialog without any foreground check and post what
                // 2 with no payload.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                          Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable,
                        errorResponse);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                          Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable,
                        errorResponse);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                          String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString,
                        throwable);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                          JSONObject response) {
                // The dialog is dismissed only while the app is in the foreground; a reply that
                // arrives in the background leaves it open and the field set.
                if (loadingDialog != null && ServiceClient.isAppInForeground(context)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                // The reply here is a JSONObject, not an array. Status 200 sends what 1 with it,
                // and other statuses send what 2, like the failure paths.
                if(statusCode == 200) {
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.obj = response;
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = 2;
                    handler.sendMessage(msg);
                }
            }

        });
    }
}
