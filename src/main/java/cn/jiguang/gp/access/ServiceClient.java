package cn.jiguang.gp.access;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.jiguang.gp.core.AddressCipher;
import cn.jiguang.gp.core.AppInitializer;
import cn.jiguang.gp.core.VpnStatus;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's shared client state: the session address the JSON API is posted to, the device info
 * sent with each request, the switches and texts the server hands out, and small checks about
 * the device and the app that the screens share.
 */
public class ServiceClient {
    public static final String packageName = "cn.jiguang.gp";
    /** Key of the values AddressCipher keeps in the preferences. */
    public static final String userKey = "cn.jiguang.gp.account";

    /** The API base; register replaces it with the session address the server hands out. */
    public static String localUrl = AppInitializer.BACKEND_URL;

    public static final ExecutorService fixedPool5 = Executors.newFixedThreadPool(5);
    public static ExecutorService cachedPool = Executors.newCachedThreadPool();

    // From getGeneral and preauth
    public static String shareUrl = "";
    public static boolean contentWebFormat = false;
    public static String contentWebFormatAddress = "";
    public static int defaultPort = 443;
    /** The md5 the tunnel binary must have, from the server config's obfs_method_md5. */
    public static String obfsMethodMd5 = "";
    public static String contentHintDisplay = "0";

    // From getRechargeList2: the pay switches ("0" hides a method) and the pay texts
    public static String aliPayStatus;
    public static String wxPayStatus;
    public static String paypalStatus;
    public static String unionPayStatus;
    public static String yohntlPayStatus;
    public static String shoppingPayStatus;
    public static String jdPayStatus;
    public static String qqPayStatus;
    public static String otherPayStatus;
    public static String rechargeHintIdAndDisplay = "0,0";
    public static String unionPayUrl = "";
    public static String unionPayTitle = "";
    public static String paymentSuccessMsg = "";
    public static String payFailedText = "";
    public static String noGpWeixinAppId = "";
    public static String gpWeixinAppId = "";
    public static String paypalClientId = "";
    public static String rechargeFailedMsg = "";
    public static String otherPayUrl = "";
    /** PayPal environment. */
    public static String paypalEnvironment = "live";

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isSslEnabled() {
        return localUrl.startsWith("https");
    }

    public static SchemeRegistry getSchemeRegistry(Context context) {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return registry;
    }

    /** A new object each call, so callers may add their own fields. */
    public static JSONObject buildUserDeviceInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        JSONObject info = new JSONObject();
        try {
            info.put("username", prefs.getString("username", ""));
            info.put("deviceid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            info.put("devicemodel", Build.MODEL);
            info.put("osversion", Build.VERSION.RELEASE);
            info.put("language", Locale.getDefault().toString());
            info.put("versioncode", getVersionCode(context));
            info.put("channel", getChannel(context));
            info.put("packagename", packageName);
        } catch (JSONException e) {
            ErrorReporter.reportError(context, 153);
        }
        return info;
    }

    public static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo p : processes) {
            if (p.processName.equals(context.getPackageName())) {
                return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static boolean isAppInBackground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    /** A dialog may be shown on it: not a finishing or destroyed activity. */
    public static boolean isContextAlive(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return context != null;
    }

    /** Whether the API is reached through a session address that register handed out. */
    public static boolean getSessionValid() {
        return !localUrl.equals(AppInitializer.BACKEND_URL);
    }

    /** Sets the session address, or with null drops the stored one and goes back to the default. */
    public static void refreshSessionId(String sessionUrl, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("account", Context.MODE_PRIVATE).edit();
        if (sessionUrl == null) {
            editor.remove("session_id").commit();
            localUrl = AppInitializer.BACKEND_URL;
        } else {
            editor.putString("session_id", AddressCipher.encrypt(userKey, sessionUrl)).commit();
            localUrl = sessionUrl;
        }
    }

    /** Goes back to the stored session address, or the default one when none is stored. */
    public static void refreshSerialSession(Context context) {
        String stored = context.getSharedPreferences("account", Context.MODE_PRIVATE).getString("session_id", "");
        try {
            localUrl = "".equals(stored) ? AppInitializer.BACKEND_URL : AddressCipher.decrypt(userKey, stored);
        } catch (Exception e) {
            localUrl = AppInitializer.BACKEND_URL;
        }
    }

    /** Probes the address stored under the given key (from getGeneral) in the background. */
    private static void probe(Context context, String key) {
        final String stored = context.getSharedPreferences("account", 0).getString(key, "");
        if ("".equals(stored)) {
            return;
        }
        fixedPool5.execute(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(AddressCipher.decrypt(userKey, stored)).openConnection();
                    c.setConnectTimeout(5000);
                    c.setReadTimeout(5000);
                    c.getResponseCode();
                    c.disconnect();
                } catch (Exception e) {
                    Log.w("ServiceClient", "probe failed: " + e);
                }
            }
        });
    }

    public static void sendProbeRequests(Context context) {
        probe(context, "version_internal");
    }

    public static void sendOuterProbes(Context context) {
        probe(context, "version_outer");
    }

    public static boolean checkHostReachable(String host, String port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, Integer.parseInt(port.trim())), 3000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Registers (or logs in) with the stored account; the handler gets 8 on success, 2 on failure. */
    public static void registerAccount(Context context, boolean needPop, Handler handler) {
        SharedPreferences prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        new AccountManager(context).register(prefs.getString("username", ""), prefs.getString("password", ""),
                needPop, handler);
    }

    public static void onDialogAction(Context context) {
        Log.d("ServiceClient", "dialog action on " + context.getClass().getSimpleName());
    }

    /** The server list may be opened: the user is registered and the device online. */
    public static boolean isConnectAllowed(Context context) {
        return context.getSharedPreferences("account", 0).getBoolean("user_registered", false)
                && isNetworkConnected(context);
    }

    public static String getChannel(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            String channel = ai.metaData == null ? null : ai.metaData.getString("channel");
            return channel == null ? "" : channel;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean hasNoSimOrDevice(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT;
    }

    public static boolean hasInstalledPackage(Context context, String name) {
        try {
            context.getPackageManager().getPackageInfo(name, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isVpnConnected() {
        return VpnStatus.getConnectionLevel() == VpnStatus.ConnectionLevel.LEVEL_CONNECTED;
    }

    /** Whether the first "yyyy-MM-dd HH:mm:ss" time is before the second; false if either is unreadable. */
    public static boolean isDateBefore(String first, String second) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            return format.parse(first).before(format.parse(second));
        } catch (ParseException | NullPointerException e) {
            return false;
        }
    }

    /** Whether the text is an e-mail address. */
    public static boolean isEmailAddress(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}
