package cn.jiguang.gp.access;

/** Build switches: feature 2 is the native recharge page, feature 3 forces the web recharge page. */
public class ModuleFlags {
    static boolean feature2 = true;
    static boolean feature3 = false;

    public static boolean isFeature2Enabled() {
        return feature2;
    }

    public static boolean isFeature3Enabled() {
        return feature3;
    }
}
