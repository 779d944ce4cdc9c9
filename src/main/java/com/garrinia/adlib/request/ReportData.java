/*
 * Holds one reported event: its time, event name and JSON parameters, set only through the
 * three-argument constructor and read through getters; the no-argument constructor leaves time at
 * 0 and event and params null.
 */
package com.garrinia.adlib.request;

import org.json.JSONObject;

public class ReportData {
    private long time;
    private String event;
    private JSONObject params;

    public ReportData() {
    }

    public ReportData(long time, String event, JSONObject params) {
        this.time = time;
        this.event = event;
        this.params = params;
    }

    public long getTime() {
        return time;
    }

    public String getEvent() {
        return event;
    }

    public JSONObject getParams() {
        return params;
    }

    @Override
    public String toString() {
        // Renders all three fields in one readable string, for example for logging.
        return "Report{" +
                "time=" + time +
                ", event='" + event + '\'' +
                ", params=" + params +
                '}';
    }
}
