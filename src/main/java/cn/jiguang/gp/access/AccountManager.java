/*
 * Sends the app's account requests to a server as JSON POST bodies over the loopj AsyncHttpClient:
 * register or log in, bind a safety email, change the password, recover a password, and report an
 * email whose registration failed. Each public method first checks connectivity and, where needed,
 * registration state, then hands off to a matching post method that builds the client, body and
 * response handler. All handlers share the one progressDialog field: a loading dialog is shown
 * when the request starts, then dismissed and replaced with a hint dialog once a result or failure
 * arrives. Successful responses are written to the "account" SharedPreferences, which later calls
 * read back. postRegister also sets ServiceClient.localUrl from the server's reply, and every
 * other request builds its URL from that value.
 */
package cn.jiguang.gp.access;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import cn.jiguang.gp.R;
import cn.jiguang.gp.activities.VpnRegisterFailedActivity;
import cn.jiguang.gp.core.AddressCipher;
import cn.jiguang.gp.views.DialogFactory;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号管理
 */
public class AccountManager {
    /**
     * Used for SharedPreferences, dialogs, starting activities and creating the HTTP requests, so
     * it should be an Activity-style context that can show dialogs.
     */
    private Context context = null;
    private boolean loading = false;
    private int attempts = 0;
    /**
     * One dialog slot shared by every method and callback. Each writer dismisses and nulls it, or
     * overwrites it, so only the most recently created dialog can be closed through this field.
     */
    private Dialog progressDialog = null;

    /**
     * Static and replaced by postRegister whenever no session id is stored. Endpoint names are
     * appended with no separator, so the stored value has to supply any trailing slash itself.
     */
    public static String serverUrl ="http://127.0.0.1";

    public AccountManager(Context context) {
        this.context = context;
    }

    /**
     * 绑定安全邮箱
     */
    public void bindEmail(String emailAddr) {
        // The "account" preferences are shared by every method here. "user_registered" becomes
        // true only after a successful result in postRegister.
        SharedPreferences prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        // A missing key reads as false, so a fresh install is treated as unregistered.
        boolean registered = prefs.getBoolean("user_registered", false);

        /** 检测网络，若网络未连接，显示提示 */
        if (!ServiceClient.isNetworkConnected(this.context)) {
            // Any open dialog is dismissed before the network hint replaces it, so the old one is
            // not left on screen with no reference to close it.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = DialogFactory.createCustomDialog(this.context, R.string.vpn_hint,
                    R.string.vpn_check_network);
        } else {
            // When registered, the username comes from preferences written by postRegister or
            // postUpdatePassword. If the key is missing, null is posted as the username.
            if (registered) {
                String username = prefs.getString("username", null);
                postBindEmail(username, emailAddr);
            } else {
                // Unregistered users only get a prompt to register first, and no request is sent.
                progressDialog = DialogFactory.createCustomDialog(this.context, R.string.vpn_hint,
                        R.string.vpn_register_first);
            }
        }
    }

    /**
     * 修改密码
     * @param username
     * @param passwd
     */
    public void updatePassword(String username, String passwd) {
        // Uses the same connectivity gate as bindEmail but does not check registration, so the
        // given credentials are posted as they are.
        if (!ServiceClient.isNetworkConnected(this.context)) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = DialogFactory.createCustomDialog(this.context, R.string.vpn_hint,
                    R.string.vpn_check_network);
        } else {
            postUpdatePassword(username, passwd);
        }
    }

    /**
     * 注册或者登录
     * @param username 用户名
     * @param passwd 密码
     * @param needPop 是否需要显示对话框
     * @param resultHandler 处理结果
     */
    public void register(String username, String passwd, boolean needPop, Handler resultHandler) {
        // When offline, only the hint dialog appears and resultHandler receives no message, so
        // callers waiting on a result get nothing in that case.
        if (!ServiceClient.isNetworkConnected(this.context)) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = DialogFactory.createCustomDialog(this.context, R.string.vpn_hint,
                    R.string.vpn_check_network);
        } else {
            postRegister(username, passwd, needPop, resultHandler);
        }
    }

    /**
     * 展示找回密码信息
     */
    public void findPassword(String emailAddr) {
        // 上传邮箱地址
        postFindPassword(emailAddr);
        // 显示提示
        DialogFactory.createCustomDialog(context, R.string.vpn_hint, R.string.vpn_account_find_done);
    }

    /**
     * 向服务器发送注册失败的email地址
     * @param emailAddr
     */
    public void sendRegisterFailedMail(String emailAddr) {
        // Posts {"emailaddress": emailAddr} to ServiceClient.localUrl + "saveRegisterFailedMail"
        // and reports the outcome through a hint dialog.
        try {
            // 上传注册失败邮箱的请求
            String url = ServiceClient.localUrl + "saveRegisterFailedMail";

            com.loopj.android.http.AsyncHttpClient client;
            // With SSL enabled, the client is built on the scheme registry supplied by
            // ServiceClient. Otherwise the library's default client is used.
            if (ServiceClient.isSslEnabled())
                client = new com.loopj.android.http.AsyncHttpClient(ServiceClient.getSchemeRegistry(context));
            else
                client = new com.loopj.android.http.AsyncHttpClient();
            // 5 * 1000 = 5000 ms connect and response timeout, followed by up to 3 retries with a
            // 5000 ms retry timeout.
            client.setTimeout(5 * 1000);
            client.setMaxRetriesAndTimeout(3, 5 * 1000);

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("emailaddress", emailAddr);

            // The JSON text becomes the raw request body, and its "application/json" content type
            // is passed separately to post.
            StringEntity entity = new StringEntity(jsonParams.toString());
            client.post(context, url, entity, "application/json", new com.loopj.android.http.JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();

                    // The loading dialog is stored in the shared field so the success and failure
                    // callbacks below can dismiss it.
                    progressDialog = DialogFactory.createLoadingDialog(context,
                            R.string.vpn_register_email_doing);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // The loading dialog is closed before any result dialog is created, so the two
                    // never overlap.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Only status 200 leads to a result dialog. Any other status reaching
                    // onSuccess just leaves the loading dialog dismissed.
                    if (statusCode == 200) {
                        try {
                            // getBoolean throws if "result" is missing or is not a boolean, which
                            // lands in the catch below with no dialog shown.
                            boolean result = response.getBoolean("result");
                            if (result) {
                                progressDialog = DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_register_email_do);
                            } else {
                                progressDialog = DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_register_email_failed);
                            }
                        } catch (JSONException e) {
                            // A malformed response is only reported, and the user sees no hint.
                            ErrorReporter
                                    .reportError(context, 153);
                        }
                    }
                }

                @Override
                public void onUserException(Throwable arg0) {
                    super.onUserException(arg0);

                    // The failure hint appears only while a loading dialog is still open. If
                    // another request has already cleared the field, the failure passes silently.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                R.string.vpn_register_email_failed);
                    }

                }

                // This overload handles a plain-text error body. The two overloads below handle
                // JSON object and JSON array bodies, and all three react the same way.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                R.string.vpn_register_email_failed);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                R.string.vpn_register_email_failed);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                R.string.vpn_register_email_failed);
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            // Reached only while building the request body, before anything is sent, so no
            // callback runs and no dialog appears.
            ErrorReporter.reportError(context, 153);
        } catch (JSONException e) {
            ErrorReporter.reportError(context, 153);
        }
    }

    /**
     * 向服务器报告绑定安全邮箱
     */
    private void postBindEmail(String username, final String email) {
        // Posts {"username", "email"} to ServiceClient.localUrl + "bindemail" and saves the
        // address locally only after the server confirms it.
        try {
            // 上传邮箱地址的请求
            String url = ServiceClient.localUrl + "bindemail";

            com.loopj.android.http.AsyncHttpClient client;
            if (ServiceClient.isSslEnabled())
                client = new com.loopj.android.http.AsyncHttpClient(ServiceClient.getSchemeRegistry(context));
            else
                client = new com.loopj.android.http.AsyncHttpClient();
            // 20 * 1000 = 20000 ms timeout, with 3 retries using a 10 * 1000 = 10000 ms retry
            // timeout, which is longer than the 5000 ms used for password and mail requests.
            client.setTimeout(20 * 1000);
            client.setMaxRetriesAndTimeout(3, 10 * 1000);

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("username", username);
            jsonParams.put("email", email);

            StringEntity entity = new StringEntity(jsonParams.toString());
            client.post(context, url, entity, "application/json", new com.loopj.android.http.JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();

                    progressDialog = DialogFactory.createLoadingDialog(context,
                            R.string.vpn_account_bindmail_binding);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (statusCode == HttpStatus.SC_OK) {
                        try {
                            boolean result = response.getBoolean("result");
                            // A true "result" shows the done hint and stores the bound address
                            // under "emailaddress". A false one shows the server's "errormessage"
                            // as HTML instead.
                            if (result) {
                                // This hint is not stored in progressDialog, so a later failure
                                // callback will not dismiss it.
                                DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                        R.string.vpn_account_bindmail_done);

                                SharedPreferences prefs = context.getSharedPreferences("account",
                                        Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("emailaddress", email);
                                // commit writes synchronously on the callback's thread before the
                                // method returns.
                                editor.commit();
                            } else {
                                // getString throws if "errormessage" is absent, so a false result
                                // with no message ends in the error report and no dialog.
                                String errorMessage = response.getString("errormessage");
                                DialogFactory.createHtmlTitleDialog(context, R.string.vpn_hint, errorMessage);
                            }
                        } catch (JSONException e) {
                            ErrorReporter.reportError(context, 153);
                        }
                    }
                }

                @Override
                public void onUserException(Throwable arg0) {
                    super.onUserException(arg0);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                R.string.vpn_bindmail_error);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                R.string.vpn_bindmail_error);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                R.string.vpn_bindmail_error);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                R.string.vpn_bindmail_error);
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            ErrorReporter.reportError(context, 153);
        } catch (JSONException e) {
            ErrorReporter.reportError(context, 153);
        }
    }

    /**
     * 向服务器发送注册请求
     * @param username
     * @param passwd
     * @param needPop
     * @param resultHandler
     */
    private void postRegister(String username, String passwd, final boolean needPop, final Handler resultHandler) {
        // Declared final so the response handler can write the session entries through this same
        // editor.
        final SharedPreferences prefs = this.context.getSharedPreferences("account", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        // 判断是否需要进行SessionID刷新
        boolean needRefresh = false;
        // "session_id" holds the encrypted session URL saved by an earlier successful register. A
        // missing key reads as "".
        String tempId = prefs.getString("session_id", "");
        String url;
        // With no stored session, the address is recovered by decrypting "user_id" with
        // ServiceClient.userKey into the static serverUrl, and needRefresh turns on the probe
        // calls. If decryption throws, the error is reported, serverUrl keeps its previous value
        // and needRefresh stays false.
        if ("".equals(tempId)) {
            try {
                String userId = prefs.getString("user_id", "");
                AccountManager.serverUrl = AddressCipher.decrypt(ServiceClient.userKey, userId);
                needRefresh = true;
            } catch (Exception e) {
                ErrorReporter.reportError(context, 153);
            }
            // 上传用户账号请求
            url = serverUrl + "register";
        } else {
            // 上传用户账号请求
            url = ServiceClient.localUrl + "register";
        }

        try {
            com.loopj.android.http.AsyncHttpClient client;
            if (ServiceClient.isSslEnabled())
                client = new com.loopj.android.http.AsyncHttpClient(ServiceClient.getSchemeRegistry(this.context));
            else
                client = new com.loopj.android.http.AsyncHttpClient();
            client.setTimeout(20 * 1000);
            client.setMaxRetriesAndTimeout(3, 10 * 1000);

            // 设备信息
            JSONObject params = ServiceClient.buildUserDeviceInfo(this.context);

            // 所有上传数据
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("userdeviceinfo", params);
            jsonParams.put("username", username);
            jsonParams.put("password", passwd);

            // Once the body is built, sendProbeRequests runs before the post when needRefresh is
            // set, and sendOuterProbes runs just after the post is queued.
            StringEntity entity = new StringEntity(jsonParams.toString());
            // 需要重置ID
            if (needRefresh)
                ServiceClient.sendProbeRequests(this.context);

            client.post(this.context, url, entity, "application/json", new com.loopj.android.http.JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();

                    // needPop controls only the loading dialog. Result dialogs, the failure
                    // activity and handler messages still happen when it is false, while the
                    // server-error hints in the failure callbacks depend on the loading dialog
                    // being open.
                    if (needPop)
                        progressDialog = DialogFactory.createLoadingDialog(context, R.string.vpn_loading);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // Any status other than 200 sends failure message 2 and shows nothing
                        // else.
                        if (statusCode == HttpStatus.SC_OK) {
                            String sessionUrl = "";
                            try {
                                // session_url is stored encrypted as "session_id" and becomes
                                // ServiceClient.localUrl, so later requests and the next register
                                // go to it. If "session_url" is missing, this block stops there,
                                // but the "result" check below still runs.
                                sessionUrl = response.getString("session_url");
                                String tempId = AddressCipher.encrypt(ServiceClient.userKey, sessionUrl);
                                editor.putString("session_id", tempId);
                                editor.commit();

                                ServiceClient.localUrl = sessionUrl;

                                // The port is saved encrypted under "session_id2" with apply,
                                // which writes asynchronously, unlike the commit above. If the key
                                // is missing, "session_id" has already been committed.
                                String fileServerPort = response.getString("fileserver_port");
                                tempId = AddressCipher.encrypt(ServiceClient.userKey, fileServerPort);
                                editor.putString("session_id2", tempId).apply();
                            } catch (Exception e) {
                                ErrorReporter.reportError(context, 153);
                            }

                            // A missing "result" throws to the outer catch, which reports the
                            // error and sends message 2.
                            boolean result = response.getBoolean("result");
                            if (result) {
                                try {
                                    // The server's returned username and password are stored, not
                                    // the ones that were sent. If either key is missing, the
                                    // JSONException skips commit, so none of the three values are
                                    // saved, but success is still signalled.
                                    String tempId = response.getString("username");
                                    String passwd = response.getString("password");
                                    SharedPreferences prefs = context.getSharedPreferences("account",
                                            Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("user_registered", true);
                                    editor.putString("username", tempId);
                                    editor.putString("password", passwd);
                                    editor.commit();
                                } catch (JSONException e) {
                                }

                                try {
                                    // "message" is optional. If present it is shown as an HTML
                                    // dialog, and if absent nothing is shown.
                                    String register_login = response.getString("message");
                                    DialogFactory.createHtmlTitleDialog(context, R.string.vpn_hint, register_login);
                                } catch (JSONException e) {
                                    // Try to get the information failed
                                }

                                // 记录注册成功
                                if (resultHandler != null) {
                                    Message msg = resultHandler.obtainMessage();
                                    // Message 8 signals a successful register to the caller's
                                    // handler.
                                    msg.what = 8;
                                    resultHandler.sendMessage(msg);
                                }
                            } else {
                                // 记录注册失败
                                if (resultHandler != null) {
                                    Message msg = resultHandler.obtainMessage();
                                    // Message 2 signals failure, and it is sent before the error
                                    // detail is read.
                                    msg.what = 2;
                                    resultHandler.sendMessage(msg);
                                }

                                // If "error_message" is missing, getString throws and the outer
                                // catch sends a second message 2, so the handler receives 2 twice.
                                String error_message = response.getString("error_message");
                                // 显示错误详情，或跳转到注册失败页面
                                if (error_message != null) {
                                    // The exact value "failed" shows "error_message_detail" in a
                                    // dialog. Any other value opens VpnRegisterFailedActivity,
                                    // which receives the value as the "error_message" extra.
                                    if ("failed".equals(error_message)) {
                                        String error_detail = response.getString("error_message_detail");
                                        DialogFactory.createHtmlTitleDialog(context, R.string.vpn_hint, error_detail);
                                    } else {
                                        Intent intent = new Intent(context, VpnRegisterFailedActivity.class);
                                        intent.putExtra("error_message", error_message);
                                        context.startActivity(intent);
                                    }
                                }
                            }
                        } else {
                            // 记录注册失败
                            if (resultHandler != null) {
                                Message msg = resultHandler.obtainMessage();
                                msg.what = 2;
                                resultHandler.sendMessage(msg);
                            }
                        }
                    } catch (JSONException e) {
                        ErrorReporter.reportError(context, 153);
                        // 记录注册失败
                        if (resultHandler != null) {
                            Message msg = resultHandler.obtainMessage();
                            msg.what = 2;
                            resultHandler.sendMessage(msg);
                        }
                    }

                    // The loading dialog is dismissed only after all result dialogs or the
                    // activity have been created, and this also runs after the JSON catch.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }

                @Override
                public void onUserException(Throwable arg0) {
                    super.onUserException(arg0);

                    // 记录注册失败
                    if (resultHandler != null) {
                        Message msg = resultHandler.obtainMessage();
                        msg.what = 2;
                        resultHandler.sendMessage(msg);
                    }
                    // Every failure path also calls refreshSessionId with null, so the next
                    // attempt starts from a refreshed session.
                    ServiceClient.refreshSessionId(null, context);

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        // The server-error hint appears only while a loading dialog is open, that
                        // is when needPop was true and the dialog is still in the field.
                        DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                R.string.vpn_server_error);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // 记录注册失败
                    if (resultHandler != null) {
                        Message msg = resultHandler.obtainMessage();
                        msg.what = 2;
                        resultHandler.sendMessage(msg);
                    }
                    ServiceClient.refreshSessionId(null, context);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                R.string.vpn_server_error);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // 记录注册失败
                    if (resultHandler != null) {
                        Message msg = resultHandler.obtainMessage();
                        msg.what = 2;
                        resultHandler.sendMessage(msg);
                    }
                    ServiceClient.refreshSessionId(null, context);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                R.string.vpn_server_error);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // 记录注册失败
                    if (resultHandler != null) {
                        Message msg = resultHandler.obtainMessage();
                        msg.what = 2;
                        resultHandler.sendMessage(msg);
                    }
                    ServiceClient.refreshSessionId(null, context);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                R.string.vpn_server_error);
                    }
                }
            });
            // This runs right after the post is queued, not after its response arrives.
            if (needRefresh)
                ServiceClient.sendOuterProbes(this.context);

        } catch (UnsupportedEncodingException e) {
            // Failing to build the body still reports failure to the caller with message 2, but no
            // dialog is shown and no request is sent.
            ErrorReporter.reportError(context, 153);
            // 记录注册失败
            if (resultHandler != null) {
                Message msg = resultHandler.obtainMessage();
                msg.what = 2;
                resultHandler.sendMessage(msg);
            }
        } catch (JSONException e) {
            ErrorReporter.reportError(context, 153);
            // 记录注册失败
            if (resultHandler != null) {
                Message msg = resultHandler.obtainMessage();
                msg.what = 2;
                resultHandler.sendMessage(msg);
            }
        }
    }

    /**
     * 向服务器发送找回密码的邮箱
     */
    private void postFindPassword(String email) {
        // Posts {"emailaddress": email} to ServiceClient.localUrl + "getPassword" with a 5000 ms
        // timeout and 3 retries. The handler ignores the reply and has no start or failure
        // callbacks, so no dialog depends on it, and findPassword shows its done hint without
        // waiting.
        try {
            // 上传忘记密码的请求
            String url = ServiceClient.localUrl + "getPassword";

            com.loopj.android.http.AsyncHttpClient client;
            if (ServiceClient.isSslEnabled())
                client = new com.loopj.android.http.AsyncHttpClient(ServiceClient.getSchemeRegistry(context));
            else
                client = new com.loopj.android.http.AsyncHttpClient();
            client.setTimeout(5 * 1000);
            client.setMaxRetriesAndTimeout(3, 5 * 1000);

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("emailaddress", email);

            StringEntity entity = new StringEntity(jsonParams.toString());
            client.post(context, url, entity, "application/json", new com.loopj.android.http.JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                }
            });
        } catch (UnsupportedEncodingException e) {
            ErrorReporter.reportError(context, 153);
        } catch (JSONException e) {
            ErrorReporter.reportError(context, 153);
        }
    }

    /**
     * 修改密码数据
     * @param username
     * @param passwd
     */
    private void postUpdatePassword(final String username, final String passwd) {
        // Posts {"username", "password"} to ServiceClient.localUrl + "updatepassword", with 5000
        // ms timeouts and 3 retries as in the mail requests.
        try {
            // 上传密码的请求
            String url = ServiceClient.localUrl + "updatepassword";

            com.loopj.android.http.AsyncHttpClient client;
            if (ServiceClient.isSslEnabled())
                client = new com.loopj.android.http.AsyncHttpClient(ServiceClient.getSchemeRegistry(context));
            else
                client = new com.loopj.android.http.AsyncHttpClient();
            client.setTimeout(5 * 1000);
            client.setMaxRetriesAndTimeout(3, 5 * 1000);

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("username", username);
            jsonParams.put("password", passwd);

            StringEntity entity = new StringEntity(jsonParams.toString());
            client.post(context, url, entity, "application/json", new com.loopj.android.http.JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();

                    // This loading dialog lets the failure callbacks below show the server-error
                    // hint.
                    progressDialog = DialogFactory.createLoadingDialog(context,
                            R.string.vpn_account_change_password_doing);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    try {
                        // A 200 reply with a false "result" only dismisses the loading dialog, and
                        // no hint is shown.
                        if (statusCode == HttpStatus.SC_OK) {
                            boolean result = response.getBoolean("result");
                            if (result) {
                                // The success hint is kept in progressDialog, so a later request
                                // that dismisses the field also closes it.
                                progressDialog = DialogFactory.createCustomDialog(context,
                                        R.string.vpn_account_change_hint,
                                        R.string.vpn_account_change_password_done);

                                SharedPreferences prefs = context.getSharedPreferences("account",
                                        Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                // The credentials sent, not values from the reply, are stored as
                                // the new "username" and "password" once the server confirms.
                                editor.putString("username", username);
                                editor.putString("password", passwd);
                                editor.commit();
                            }
                        }
                    } catch (JSONException e) {
                        ErrorReporter.reportError(context, 153);
                    }
                }

                @Override
                public void onUserException(Throwable arg0) {
                    super.onUserException(arg0);

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                R.string.vpn_server_error);
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                R.string.vpn_server_error);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                R.string.vpn_server_error);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        DialogFactory.createCustomDialog(context, R.string.vpn_hint,
                                R.string.vpn_server_error);
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            ErrorReporter.reportError(context, 153);
        } catch (JSONException e) {
            ErrorReporter.reportError(context, 153);
        }
    }
}
