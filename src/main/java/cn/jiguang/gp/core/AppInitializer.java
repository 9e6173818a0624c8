package cn.jiguang.gp.core;

import cn.jiguang.gp.access.AccountManager;

/** Start-up work of the application, run first in VPNApplication.onCreate. */
public class AppInitializer {
    /**
     * The backend the app talks to: the one setting for it. The system property gp.backend
     * overrides the default, the backend stand-in on this machine.
     */
    public static final String BACKEND_URL = System.getProperty("gp.backend", "http://127.0.0.1:8765/");

    public static void init() {
        AccountManager.serverUrl = BACKEND_URL;
    }
}
