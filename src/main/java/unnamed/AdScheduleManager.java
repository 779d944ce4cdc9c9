/*
 * The start message needs three conditions at once: start() was called, a handler is set, and at
 * least one "@start" rule has its page downloaded. start, setHandler and onDialogsLoaded each
 * recheck them, so whichever comes last sends the message. startSent keeps it to one send per
 * handler.
 */
package unnamed;

import android.os.Handler;

import com.garrinia.adlib.AdlibConfig;

import java.util.ArrayList;

/**
 * Tells the start popup handler (message 10) once, per handler, that "@start" dialogs are
 * loaded and downloaded: at setHandler when they are already there, else as soon as they are.
 * Answers whether an interstitial is scheduled at a position (xschedule "inters").
 */
public class AdScheduleManager {

    static final int MSG_SHOW_START_DIALOG = 10;

    private static AdScheduleManager instance;

    private Handler handler = null;
    private boolean started = false;
    /**
     * Reset by setHandler, so a new handler gets its own message even after an earlier one was
     * sent.
     */
    private boolean startSent = false;

    public static synchronized AdScheduleManager getInstance() {
        if (instance == null)
            instance = new AdScheduleManager();
        return instance;
    }

    public synchronized void start() {
        started = true;
        sendStartIfReady();
    }

    /**
     * Drops the handler and any start message not handled yet.
     */
    public synchronized void stop() {
        // After stop, nothing is sent until both start and setHandler are called again.
        started = false;
        if (handler != null)
            handler.removeMessages(MSG_SHOW_START_DIALOG);
        handler = null;
    }

    public synchronized void setHandler(Handler handler) {
        this.handler = handler;
        startSent = false;
        sendStartIfReady();
    }

    /**
     * Not synchronized; it only asks AdDialogManager.
     */
    public boolean isScheduled(String position) {
        return AdDialogManager.getInstance().hasInters(position);
    }

    /**
     * Called by AdDialogManager after it has loaded dialogs, and by AdlibConfig once a dialog's
     * page is saved.
     */
    public synchronized void onDialogsLoaded() {
        sendStartIfReady();
    }

    private void sendStartIfReady() {
        if (started == false || handler == null || startSent)
            return;
        ArrayList<DialogRule> rules = AdDialogManager.getInstance().getRules("@start");
        if (rules == null || rules.isEmpty())
            return;
        // a rule only counts once its page is downloaded, which may come before or after the rules
        boolean downloaded = false;
        // One downloaded rule is enough; once downloaded is true, the || skips the remaining
        // lookups.
        for (DialogRule rule : rules)
            downloaded = downloaded || AdlibConfig.getInstance().isDialogDownloaded(rule.getId());
        if (downloaded == false)
            return;
        startSent = true;
        handler.sendEmptyMessage(MSG_SHOW_START_DIALOG);
    }
}
