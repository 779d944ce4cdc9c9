/*
 * Writes the body of an HTTP response to a file on a new thread for each call, then reports the
 * outcome to a Handler as one empty message. download starts the thread. save does the blocking
 * work and returns true only if every byte was read, written and the output stream closed without
 * error.
 */
package unnamed;

import android.os.Handler;

import com.garrinia.adlib.platform.AdlibAdConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a url into a file on a worker thread, then sends DIALOG_LOADING_SUCCESS (4) or
 * DIALOG_LOADING_FAILED (-4) to the handler.
 */
public class FileDownloader {

    public void download(final String url, final String path, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = save(url, path);
                // The message is sent from the worker thread, and the Handler delivers it on its
                // own looper's thread.
                handler.sendEmptyMessage(ok ? AdlibAdConstants.DIALOG_LOADING_SUCCESS : AdlibAdConstants.DIALOG_LOADING_FAILED);
            }
        }).start();
    }

    private boolean save(String url, String path) {
        File file = new File(path);
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        boolean ok = false;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // getInputStream throws for an error status
            in = conn.getInputStream();
            // getParentFile is null for a bare file name. In that case no directory is made and
            // the file opens relative to the working directory.
            File dir = file.getParentFile();
            if (dir != null)
                dir.mkdirs();
            out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
            ok = true;
        } catch (Exception e) {
            AdLog.getInstance().logException(getClass(), e);
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (Exception e) {
                // A failed close may leave the file short, so it counts as a failure and the file
                // is deleted below.
                ok = false;
            }
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) {
            }
            // disconnect runs whether or not the copy succeeded, after both streams have been
            // closed.
            if (conn != null)
                conn.disconnect();
        }
        // no partial file is left behind
        if (ok == false)
            file.delete();
        return ok;
    }
}
