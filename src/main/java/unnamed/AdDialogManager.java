/*
 * Holds two things per process. The first is a per-position list of DialogRule, built by
 * loadDialogs from the dialogs saved for a key. The second is the list of positions with a
 * scheduled interstitial, set by setInters and asked by hasInters. Dialog JSON, each dialog's show
 * count and the id list live in AdPlatform's saved strings and longs. The in-memory state is only
 * ever replaced as a whole under the instance lock. After every loadDialogs, AdScheduleManager is
 * told so it can read the rules.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the campaign dialogs of a key and the positions where interstitials are scheduled.
 * A dialog is saved as its JSON text under "dlg|<id>": {"pos":"@start","cond":"x","max":3,"rate":100}.
 * The campaign's dialog ids are the JSON array AdlibConfig saves under "dialog|<key>".
 */
public class AdDialogManager {

    private static AdDialogManager instance;

    // position ("@start", "@exit") -> rules of the loaded dialogs
    private HashMap<String, ArrayList<DialogRule>> rules = new HashMap<String, ArrayList<DialogRule>>();
    /**
     * The key the rules were built for. A call for another key, a null key or a reload builds them
     * again.
     */
    private String loadedKey = null;
    private ArrayList<String> inters = new ArrayList<String>();

    public static synchronized AdDialogManager getInstance() {
        if (instance == null)
            instance = new AdDialogManager();
        return instance;
    }

    /**
     * xschedule "inters": the positions with a scheduled interstitial, as a JSON array
     * (["@start","@exit"]) or a comma list ("@start,@exit"). "" schedules none.
     */
    public synchronized void setInters(String value) {
        ArrayList<String> list = new ArrayList<String>();
        try {
            // Example: " @start , ,@exit" gives ["@start", "@exit"]. Blank entries are skipped,
            // and JSON entries are trimmed too.
            if (value.trim().startsWith("[")) {
                JSONArray arr = new JSONArray(value);
                for (int i = 0; i < arr.length(); i++)
                    list.add(arr.getString(i).trim());
            } else {
                for (String pos : value.split(","))
                    if (pos.trim().length() > 0)
                        list.add(pos.trim());
            }
        } catch (Exception e) {
            AdLog.getInstance().logException(getClass(), e);
        }
        // On a parse error, the entries read before it are kept. A null value ends in the catch
        // and leaves the list empty.
        inters = list;
    }

    public synchronized boolean hasInters(String position) {
        // An exact, case-sensitive match on the position text.
        return inters.contains(position);
    }

    /**
     * Builds the rules from the saved dialogs of the key. Without reload, dialogs already loaded
     * for the key are kept.
     */
    public void loadDialogs(Context context, String key, boolean reload) {
        synchronized (this) {
            if (reload || key == null || key.equals(loadedKey) == false) {
                HashMap<String, ArrayList<DialogRule>> map = new HashMap<String, ArrayList<DialogRule>>();
                try {
                    String ids = AdPlatform.getInstance().loadString(context, "dialog", key);
                    // An empty id list leaves the map empty, so every position then has no rules.
                    if (ids.equals("") == false) {
                        JSONArray arr = new JSONArray(ids);
                        for (int i = 0; i < arr.length(); i++) {
                            String dlgId = arr.getString(i);
                            String json = getDialog(context, dlgId);
                            // An id whose dialog text is missing or empty is skipped.
                            if (json == null)
                                continue;
                            // Each dialog has its own try, so one without pos, cond, max or rate
                            // is logged and skipped without dropping the others.
                            try {
                                JSONObject dlg = new JSONObject(json);
                                String pos = dlg.getString("pos");
                                if (map.containsKey(pos) == false)
                                    map.put(pos, new ArrayList<DialogRule>());
                                map.get(pos).add(new DialogRule(dlgId, dlg.getString("cond"), dlg.getInt("max"), dlg.getInt("rate")));
                            } catch (Exception e) {
                                AdLog.getInstance().logException(getClass(), e);
                            }
                        }
                    }
                } catch (Exception e) {
                    AdLog.getInstance().logException(getClass(), e);
                }
                // Replaced even after a failure, with whatever was parsed before it. loadedKey is
                // updated either way.
                rules = map;
                loadedKey = key;
            }
        }
        // outside the lock: the schedule manager reads the rules back
        AdScheduleManager.getInstance().onDialogsLoaded();
    }

    public void refreshCache(Context context, String key) {
        loadDialogs(context, key, true);
    }

    public void saveDialog(Context context, String dlgId, String json) {
        AdPlatform.getInstance().saveString(context, "dlg", dlgId, json);
    }

    /**
     * The saved dialog JSON, or null when none is saved.
     */
    public String getDialog(Context context, String dlgId) {
        String json = AdPlatform.getInstance().loadString(context, "dlg", dlgId);
        if (json == null || json.equals(""))
            return null;
        return json;
    }

    /**
     * Rules of the loaded dialogs for a position, or null when there are none.
     */
    public synchronized ArrayList<DialogRule> getRules(String position) {
        // the lists are never changed once loaded; a reload replaces the map
        return rules.get(position);
    }

    public int getShowCount(Context context, String dlgId) {
        // The saved count is a long, narrowed to int here.
        return (int) AdPlatform.getInstance().loadLong(context, "dlg_show", dlgId);
    }

    public void markShown(Context context, String dlgId) {
        synchronized (this) {
            // Read, add one and save happen under the lock, so two markShown calls on this
            // instance cannot both save the same count. Example: a saved 2 becomes 3.
            AdPlatform.getInstance().saveLong(context, "dlg_show", dlgId, getShowCount(context, dlgId) + 1);
        }
    }
}
