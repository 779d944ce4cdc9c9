/*
 * Performs a single HTTP GET or POST whose parameters come from a Uri.Builder's encoded query.
 * Both public request forms go through execute, which builds the URL or form body, applies the
 * configured timeouts, rejects statuses outside 2xx and reads the whole body as UTF-8. The
 * instance form runs execute on a new thread and turns its result or exception into a message for
 * the optional handler. The static form runs on the caller's thread and logs any exception before
 * returning null.
 */
package unnamed;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.garrinia.adlib.platform.AdlibAdConstants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP call. The instance form runs on its own thread and answers the handler with what=2 and
 * the body, or what=1 and the error text; without a handler the reply is dropped. The static form
 * blocks and returns the body, or null on failure.
 */
public class HttpRequest {

    // Method of the instance form.
    public enum HttpMethod { GET, POST }

    // Method of the static, blocking form (a second type keeps the two request signatures apart).
    public enum Method { GET, POST }

    /**
     * May be null. It is checked before each send, so a request made through the no-argument
     * constructor still runs but reports nothing.
     */
    private final Handler handler;

    public HttpRequest() {
        this(null);
    }

    public HttpRequest(Handler handler) {
        this.handler = handler;
    }

    public void request(final String url, final Uri.Builder params, final HttpMethod method) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only POST selects a form body; any other value, including a null method, is
                    // sent as GET.
                    String body = execute(url, params, method == HttpMethod.POST);
                    // The message's obj carries the body string, which may be empty for a 2xx
                    // reply with no content.
                    if (handler != null) handler.sendMessage(Message.obtain(handler, 2, body));
                } catch (Exception e) {
                    AdLog.getInstance().error(HttpRequest.class, "[request] " + url + " e:" + e);
                    if (handler != null) handler.sendMessage(Message.obtain(handler, 1, e.toString()));
                }
            }
        }).start();
    }

    public static String request(String url, Uri.Builder params, Method method) {
        try {
            // As in the instance form, anything but Method.POST, null included, is sent as GET.
            return execute(url, params, method == Method.POST);
        } catch (Exception e) {
            AdLog.getInstance().error(HttpRequest.class, "[request] " + url + " e:" + e);
            return null;
        }
    }

    /**
     * POST sends params form-encoded; GET appends them to the URL. A status outside 2xx throws.
     */
    private static String execute(String url, Uri.Builder params, boolean post) throws Exception {
        // A null or empty query is handled below: GET leaves the URL unchanged and POST sends a
        // zero-length body.
        String query = (params != null) ? params.build().getEncodedQuery() : null;
        if (!post && query != null && !query.isEmpty()) {
            // Example: a url ending in /p?a=1 with query b=2 becomes /p?a=1&b=2, while /p becomes
            // /p?b=2.
            url = url + (url.contains("?") ? "&" : "?") + query;
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(AdlibAdConstants.HTTP_CONNECTION_TIMEOUT);
            conn.setReadTimeout(AdlibAdConstants.HTTP_READ_TIMEOUT);
            if (post) {
                byte[] form = (query != null ? query : "").getBytes("UTF-8");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Fixed-length mode sends the exact byte count as Content-Length instead of
                // buffering or chunking. It must be set before getOutputStream is called.
                conn.setFixedLengthStreamingMode(form.length);
                OutputStream out = conn.getOutputStream();
                out.write(form);
                out.close();
            }

            // Reading the status first means an error reply never reaches getInputStream, and its
            // body is never returned to callers.
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new Exception("HTTP " + status);
            }

            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs on every path, including the exception thrown for a bad status.
            conn.disconnect();
        }
    }
}
