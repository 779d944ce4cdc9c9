/*
 * Handler that logs a label for message codes 1 to 4 and then, for every message whatever its
 * code, asks the ReportManager singleton to push its queued reports to the server. Sending any
 * message to it is therefore a request to flush the report queue.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.garrinia.adlib.report.ReportManager;

public class ReportHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch(msg.what){
            case 1:
                AdLog.getInstance().debug(this.getClass(), "pushQueuedReportsToServer");
                break;
            case 2:
                AdLog.getInstance().debug(this.getClass(), "read error");
                break;
            case 3:
                AdLog.getInstance().debug(this.getClass(), "out of memory");
                break;
            case 4:
                AdLog.getInstance().debug(this.getClass(), "remove error");
                break;
            default:
                break;
        }

        ReportManager.getInstance().pushQueuedReportsToServer();

    }
}
