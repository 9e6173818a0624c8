/*
 * On application start, runs AppInitializer.init and, if no tunnel file exists yet in the app's
 * data directory, starts a background thread. That thread copies every asset under armeabi-v7a
 * into the data directory, then passes a chmod command for the tunnel file to a.a.a.b_2.a_2.a.
 */
package cn.jiguang.gp.core;

import android.app.Application;
import android.content.res.AssetManager;
import android.util.Log;

import cn.jiguang.gp.access.AccessConfigLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VPNApplication extends Application {
    private final String logTag = "VPNApplication";

    @Override
    public void onCreate() {
        super.onCreate();

        AppInitializer.init();

        // The check repeats on every launch, so setup runs again until a tunnel file has been
        // copied.
        File file = new File(this.getApplicationInfo().dataDir + "/tunnel");
        if(null== file || !file.exists()) {
            startTunnelSetup();
        }
    }

    private void startTunnelSetup()
    {
        // Runs off the main thread so onCreate does not wait for the file copy.
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
            	// Copying comes first because the command targets the copied file.
            	copyAssetsToDataDir();
                // make the tunnel binary executable
                a.a.a.b_2.a_2.a("chmod 755 " + getApplicationInfo().dataDir + "/tunnel" + '\n');


            }
        });
        thread.start();
    }

    /**
     * A listing failure or a null listing copies nothing; a failure on one file is logged and the
     * loop moves on to the next file.
     */
    private void copyAssetsToDataDir() {
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list("armeabi-v7a");
        } catch (IOException e) {
            Log.e(logTag, e.getMessage());
        }

        if (null == files) {
            return;
        }

        for (String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
                if ("armeabi-v7a".length() > 0) {
                    in = assetManager.open("armeabi-v7a/" + filename);
                }else {
                    in = assetManager.open(filename);
                }
                // Writes under the same name, overwriting any earlier copy.
                out = new FileOutputStream(this.getApplicationInfo().dataDir + "/" + filename);
                new AccessConfigLoader().copyStream(in, out);
                out.flush();
            } catch (Exception e) {
                Log.e(logTag, e.getMessage());
            } finally {
                // Both streams are closed whatever happened, and errors from closing them are
                // ignored.
                try {
                    if (in != null) {
                        in.close();
                        in = null;
                    }
                    if (out != null) {
                        out.close();
                        out = null;
                    }
                } catch (Exception e) {

                }
            }
        }
    }

}
