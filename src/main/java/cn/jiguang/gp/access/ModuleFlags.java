package cn.jiguang.gp.access;

/** Build switches: the native recharge page, and the web recharge page that takes its place. */
public class ModuleFlags {
    static boolean nativeRecharge = true;
    static boolean webRecharge = false;

    public static boolean isNativeRechargeEnabled() {
        return nativeRecharge;
    }

    public static boolean isWebRechargeEnabled() {
        return webRecharge;
    }
}
