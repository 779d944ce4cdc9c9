/*
 * Collects report events while reporting is enabled and posts them to the config's report URL.
 * Events go into an in-memory queue; initialize and each enqueue send message 1 to a ReportHandler
 * on the thread that initialized. A push copies and clears the queue under the lock, then posts
 * the copy. On failure, it puts the reports back at the front. The instance lock guards queue,
 * context, key and handler; the network reply comes back on the main looper.
 */
package com.garrinia.adlib.report;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garrinia.adlib.request.ReportData;

import java.util.ArrayList;

import unnamed.AdLog;
import unnamed.AdPlatform;
import unnamed.HttpRequest;
import unnamed.JsonConverter;
import unnamed.ReportHandler;
import unnamed.RequestSettings;

/**
 * Queues report events while reporting is enabled in the config and posts them to the config's
 * report url: the common parameters, "key" and "reports", a JSON array of
 * {"time":ms,"event":name,"params":{...}}. Reports of a failed post stay queued for the next push.
 */
public class ReportManager {

    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static ReportManager instance;

    private Context context = null;
    private String key = null;
    private ReportHandler handler = null;
    private final ArrayList<ReportData> queue = new ArrayList<ReportData>();

    public static synchronized ReportManager getInstance() {
        if (instance == null)
            instance = new ReportManager();
        return instance;
    }

    /**
     * Must run on a thread with a looper (the main thread): pushes are handled there.
     */
    public synchronized void initialize(Context context, String key) {
        // The application context is kept, so a report never holds on to an activity.
        this.context = context.getApplicationContext();
        this.key = key;
        // Made only once; calling initialize again only replaces the context and key.
        if (handler == null)
            handler = new ReportHandler();
        // reports queued before the key was known
        handler.sendEmptyMessage(1);
    }

    public void enqueueReportLog(String event, Bundle params) {
        // While reporting is off, an event is dropped and not queued for later.
        if (AdPlatform.getInstance().getAdConfig().isReportEnabled() == false)
            return;
        synchronized (this) {
            queue.add(new ReportData(System.currentTimeMillis(), event, JsonConverter.bundleToJson(params)));
            // Before initialize, events are still queued but nothing is signalled. The message
            // sent in initialize covers them.
            if (handler != null)
                handler.sendEmptyMessage(1);
        }
    }

    public void pushQueuedReportsToServer() {
        final ArrayList<ReportData> sending;
        String url;
        Uri.Builder params;
        synchronized (this) {
            RequestSettings config = AdPlatform.getInstance().getAdConfig();
            url = config.reportUrl;
            // If any of these is missing, the push returns and the queue is left as it was.
            if (config.isReportEnabled() == false || url == null || url.isEmpty() || context == null || queue.isEmpty())
                return;
            // taken off the queue so a second push does not send them again
            sending = new ArrayList<ReportData>(queue);
            queue.clear();
            // Common parameters and key are read under the lock, together with the copy they are
            // sent with.
            params = AdPlatform.getInstance().buildCommonParams(context);
            params.appendQueryParameter("key", key);
        }
        // Converted outside the lock. Only the private copy is used, so new enqueues are not held
        // up.
        params.appendQueryParameter("reports", JsonConverter.getInstance().toJson(sending));

        new HttpRequest(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only codes 2 (sent) and 1 (not sent) are handled; any other reply is ignored.
                switch (msg.what) {
                    case 2:
                        AdLog.getInstance().debug(getClass(), "reports sent : " + sending.size());
                        break;
                    case 1:
                        AdLog.getInstance().debug(getClass(), "reports not sent : " + msg.obj);
                        // back in front, in their order, for the next push
                        synchronized (ReportManager.this) {
                            // Example: sending [a, b] fails while c has been queued in the
                            // meantime, so the queue becomes [a, b, c]. Nothing pushes again from
                            // here; these reports wait for the next push.
                            queue.addAll(0, sending);
                        }
                        break;
                }
            }
        }).request(url, params, HttpRequest.HttpMethod.POST);
    }
}
