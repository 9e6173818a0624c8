package cn.jiguang.gp.access;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies streams, and loads the share image: it is fetched from the server, kept as
 * filesDir/2Dpic.png for offline use, and shown in the given view.
 */
public class AccessConfigLoader {
    public AccessConfigLoader() {
    }

    /** With fromCache, only the kept file is shown; otherwise the image is fetched first. */
    public AccessConfigLoader(final Context context, final ImageView imageView, final boolean fromCache) {
        final File file = new File(context.getFilesDir(), "2Dpic.png");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                if (fromCache) {
                    return file.exists();
                }
                try (InputStream in = new URL(ServiceClient.localUrl + "2Dpic.png").openStream();
                     OutputStream out = new FileOutputStream(file)) {
                    copyStream(in, out);
                    return true;
                } catch (IOException e) {
                    return file.exists();
                }
            }

            @Override
            protected void onPostExecute(Boolean shown) {
                if (shown) {
                    imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
                }
            }
        }.executeOnExecutor(ServiceClient.fixedPool5);
    }

    public void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
