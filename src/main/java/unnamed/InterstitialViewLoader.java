/*
 * Fetches interstitial ad data without showing it and passes the data to the caller's Handler.
 * load or loadWithSize set the busy flag and the handler, requestAd reads the media key and starts
 * at the first code in the request list, and loadAdAt sends a sized or unsized request through the
 * shared AdRequestBuilder. Its callback either hands the response to onAdReceived or advances with
 * tryNextAd; onAdReceived and onAdFailed clear the busy flag and send message what 1 or -1.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garrinia.adlib.AdlibManagerCore;
import com.garrinia.adlib.platform.AdlibAdConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;

public class InterstitialViewLoader extends AdLoaderBase {

	public Context 		context;
	
    public String              adKey;

    public AdRequestBuilder 		adLoader;

    public int                 adIndex = 0;
    public ArrayList<String>  adList  = new ArrayList<>();
	
	public boolean 	loading = false;
	public Handler 			handler = null;
	
	public AdlibManagerCore adlibManager;

	public boolean     testMode = false;
	public boolean     showHouse = false;
	public boolean debugMode = false;
	public int adMode = 0;	

	/**
	 * -1 means no size is set; loadAdAt asks for a sized ad only when both values are positive.
	 */
	public int width = -1;
	public int height = -1;
	
	/**
	 * The house flag and the test flag are separate arguments here, and they reach the builder as
	 * showHouse and testMode.
	 */
	public InterstitialViewLoader(Context context, AdlibManagerCore adlibManager, boolean showHouse, boolean testMode, boolean debugMode) {
		this.context = context;
		this.adlibManager = adlibManager;
		this.testMode 	= testMode;
		this.showHouse = showHouse;
		this.debugMode = debugMode;
		initLoader();
	}
		
	public void initLoader(){

		adIndex 	= 0;

		buildAdList();
		adLoader = new AdRequestBuilder(context);

        adLoader.setTestMode(this.testMode);
        adLoader.setShowHouse(this.showHouse);
        adLoader.setDebugMode(this.debugMode);
        adLoader.setAdMode(this.adlibManager.isTestMode() ? AdlibAdConstants.DEMO_MODE : AdlibAdConstants.LIVE_MODE);
        adLoader.setRequestCallback(new AdRequestCallback() {
            @Override
            public void onDataReceived(final JSONObject response) {
                try {
                    AdLog.getInstance().info(getClass(), "EI-onAdsLoaded:" + response.toString());
                    onAdReceived(response);
                } catch (Exception e) {
                    AdLog.getInstance().logException(getClass(), e);
                    tryNextAd();
                }
            }

            @Override
            public void onStatusCode(int statusCode) {
                AdLog.getInstance().info(getClass(), "EI-onError:" + statusCode);
                tryNextAd();
            }
        });
    }
	
	/**
	 * Leaves width and height as an earlier loadWithSize set them, so that size is still
	 * requested.
	 */
	public void load(Handler handler){
        if (this.loading) {
            return;
        }

        this.loading 	= true;

        this.handler 		= handler;

        requestAd();
	}

	/**
	 * The size stays in effect for later load calls; call this again with 0 or a negative value to
	 * go back to unsized requests.
	 */
	public void loadWithSize(Handler handler, int width, int height) {
	    if (this.loading) {
	        return;
        }

        this.loading 	= true;

        this.handler 		= handler;

        this.width = width;
        this.height = height;

        requestAd();
    }

	public void requestAd() {

		AdLog.getInstance().debug(getClass(), "------------query (Interstitial View) -----------");

		if (this.adlibManager != null) this.adKey = this.adlibManager.getAdlibKey();

		if (this.adKey == null) {
            onAdFailed();
			return;
		}

		this.adLoader.setAdKey(this.adKey);

		// Rebuilt once if empty; if it is still empty the load ends in onAdFailed rather than an
		// index error.
		if (this.adList == null || this.adList.size() == 0) buildAdList();
		if (this.adList == null || this.adList.size() == 0) {
		    onAdFailed();
			return;
		}

		int index = 0;
		this.adIndex = index;

		loadAdAt(index);
	}

	public void loadAdAt(int index) {
		try {
			this.adMode	= Integer.parseInt(this.adList.get(index));

			switch (this.adMode) {
				case AdlibAdConstants.REQ_INTERSTITIAL_EXCHANGE_AD:
                    // For example, loadWithSize(h, 320, 480) requests 320 by 480, while the
                    // default -1 values, or 0 on either side, use the plain request.
                    if (this.width > 0 && this.height > 0) {
                        this.adLoader.requestWithSize(this.width, this.height);
                    } else {
                        this.adLoader.requestAd();
                    }
					break;
				default:
				    onAdFailed();
					break;
			}

		} catch (Exception e) {
			AdLog.getInstance().logException(getClass(), e);
            onAdFailed();
		}
	}

	public void tryNextAd(){
        // With one code in the list, the first error or bad response fails the load at once, since
        // index 0 is already the last index.
        if (this.adIndex < this.adList.size() - 1) {
            this.adIndex++;
            loadAdAt(this.adIndex);
        } else {
            onAdFailed();
        }
    }

	public void onAdReceived(Object data) {

        // There is no backfill check here, so each response is forwarded whenever a handler is
        // set.
        this.loading 	= false;


        try {
            if (this.handler != null) {

                // obj is a JSONObject that holds the code used, the raw response, and the receive
                // time in epoch milliseconds from Date.getTime.
                JSONObject bundle = new JSONObject();
                bundle.put("adMode", this.adMode);
                bundle.put("adData", data);
                bundle.put("adDate", new Date().getTime());

                Message message = Message.obtain(this.handler
                        , 1
                        , bundle);

                this.handler.sendMessage(message);

            }
        } catch(Exception e) {
        }
	}

	public void onAdFailed(){
		this.loading 	= false;

        if (this.handler != null) {
			// obj here is always "ADLIBr", whatever the house setting is.
			this.handler.sendMessage(Message.obtain(this.handler
					, -1
					, "ADLIBr")
			);
		}
	}

	// Ad Query 리스트 생성
	public final void buildAdList() {

		// Clearing first keeps repeated builds from stacking the same code.
		this.adList.clear();

		if (this.adlibManager.isTestMode()) {
            this.adList.add("21");
            Collections.shuffle(this.adList);
        }
		else {
			this.adList.add("21");
        }

		// 리스트 요청 디버깅용 로그
		if (this.adList == null || this.adList.size() == 0) {
            return;
        }

		AdLog.getInstance().debug(getClass(), "InterstitialPreRequest adlibAdList:" + this.adList.size());

		int idx = 0;
		for (String curCode : this.adList) {
			AdLog.getInstance().debug(getClass(), "InterstitialPreRequest adlibAdList["+idx+"]:" + curCode);
			idx++;
		}
	}	
}
