/*
 * Runs one interstitial ad request at a time and, when it succeeds, starts a dialog activity that
 * carries the ad data. load or loadAtPosition set the display options and the busy flag, requestAd
 * reads the media key and starts at the first code in the request list, and loadAdAt turns that
 * code into a request on the shared AdRequestBuilder. Its callback either passes the response to
 * onAdReceived or advances with tryNextAd, and the caller's Handler gets the outcome as message
 * what 1 or -1.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garrinia.adlib.AdlibDialogActivity;
import com.garrinia.adlib.AdlibManagerCore;
import com.garrinia.adlib.platform.AdlibAdConstants;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class InterstitialActivityLoader extends AdLoaderBase {

	public Context 			context;
	
	public int				adMode = 0;
	public AdRequestBuilder        adLoader;
	public String              adKey;

	public int                 adIndex = 0;
	public ArrayList<String>  adList  = new ArrayList<>();
	
	public boolean 			loading = false;
	public Handler 			handler = null;
	
	public boolean 			fullScreen = false;
	public boolean 			noBackDelay = false;
	public boolean houseAd;
	public boolean debugMode;
	public AdlibManagerCore adlibManager = null;
	public long expTime						= 0;
	public String position = null;


    /**
     * testMode is kept as houseAd, which sets the builder's test flag and the "HOUSE" tag on
     * messages; demo or live mode comes from the manager instead.
     */
    public InterstitialActivityLoader(Context context, AdlibManagerCore adlibManager, boolean testMode, boolean debugMode){
		this.context = context;
		this.adlibManager = adlibManager;
		this.houseAd = testMode;
		this.debugMode = debugMode;
		initLoader();
	}
		
	public void initLoader() {

		this.adIndex = 0;

		buildAdList();

		adLoader 	= new AdRequestBuilder(context);
		adLoader.setAdMode(this.adlibManager.isTestMode() ? AdlibAdConstants.DEMO_MODE : AdlibAdConstants.LIVE_MODE);
		adLoader.setTestMode(this.houseAd);
		adLoader.setDebugMode(this.debugMode);
		adLoader.setRequestCallback(new AdRequestCallback() {
			@Override
			public void onDataReceived(final JSONObject response) {
				try {
					AdLog.getInstance().info(getClass(), "EI-onAdsLoaded:" + response.toString());
					onAdReceived(response);
				} catch (Exception e) {
					AdLog.getInstance().logException(getClass(), e);
					// A response that makes onAdReceived throw is handled the same way as an error
					// status.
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
	
	public void load(Handler handler, boolean fullScreen, boolean noBackDelay) {

		// The flag clears only in onAdReceived or onAdFailed, so any call made while a request is
		// pending is dropped.
		if (loading) return;
		loading 	= true;

		this.handler 		= handler;
		this.fullScreen 	= fullScreen;
		this.noBackDelay 	= noBackDelay;

		// Reset so that a position left by an earlier loadAtPosition is not sent with this ad.
		position = null;

		requestAd();
	}

	public void loadAtPosition(String position) {

		if (loading) return;
		loading = true;

		// The handler is not replaced here, so results go to the one from the last load call, or
		// nowhere if there was none.
		this.fullScreen = true;
		this.noBackDelay = true;

		this.position = position;

		requestAd();
	}

	public void requestAd() {

		if (this.adlibManager != null) this.adKey = this.adlibManager.getAdlibKey();

		if (this.adKey == null) {
			onAdFailed();
			return;
		}

		this.adLoader.setAdKey(this.adKey);

		// Rebuilt once if empty; if it is still empty the load fails instead of hitting an index
		// error in loadAdAt.
		if (this.adList == null || this.adList.size() == 0) buildAdList();
		if (this.adList == null || this.adList.size() == 0) {
			onAdFailed();
			return;
		}

		AdLog.getInstance().debug(getClass(), "------------query (Interstitial Activity) -----------");

		int index = 0;
		this.adIndex = index;

		loadAdAt(index);
	}

	public void loadAdAt(int index) {
		try {
			// A non-numeric entry, a bad index, or any code other than the exchange-ad constant
			// ends in onAdFailed.
			this.adMode	= Integer.parseInt(this.adList.get(index));

			switch (this.adMode) {
				case AdlibAdConstants.REQ_INTERSTITIAL_EXCHANGE_AD:
					this.adLoader.requestAd();
					break;
				default:
					onAdFailed();
					break;
			}
		} catch(Exception e) {
			AdLog.getInstance().logException(getClass(), e);
			onAdFailed();
		}
	}

	public void tryNextAd(){
        // With the one-entry list, index 0 already equals size minus 1, so the first error fails
        // the load.
        if (this.adIndex < this.adList.size() - 1) {
            this.adIndex++;
            loadAdAt(this.adIndex);
        } else {
            onAdFailed();
        }
    }

	public void onAdReceived(Object adObject) {

		loading 	= false;

		// With backfill enabled, nothing is shown and the handler gets no message, though the busy
		// flag is still cleared.
		if (this.adlibManager.isBackfillEnabled()) {
			return;
		}

		try {

			if (handler != null) {
				// Success is sent before the activity starts; if a later step throws, the handler
				// also gets -1.
				handler.sendMessage(Message.obtain(handler
						, 1
						, (houseAd ? "HOUSE" : "ADLIBr")));
			}

			Bundle extras = new Bundle();
			extras.putString("type"          , "interstitial");
			extras.putBoolean("isFull"       , fullScreen);
			if (noBackDelay == false){
				extras.putInt("backSec", 1500);
			}

			extras.putInt("adMode", this.adMode);
			extras.putString("amc", this.adlibManager.toString());
			extras.putString("mediaKey", adKey);

			extras.putString("position", position);

			extras.putBoolean("preload", false);
			extras.putBoolean("isHouse", houseAd);
			extras.putString("data", adObject.toString());

			// No method here assigns expTime, so it is sent only if it was set from outside to a
			// positive value.
			if (expTime > 0){
				extras.putLong("expTime", expTime);
			}
			Intent intent = new Intent(context, AdlibDialogActivity.class);
			intent.putExtras(extras);

			context.startActivity(intent);

		} catch (Exception e) {
			AdLog.getInstance().logException(getClass(), e);

			if (handler != null){
				handler.sendMessage(Message.obtain(handler
						, -1
						, (houseAd ? "HOUSE" : "ADLIBr")));
			}
		}
	}

	public void onAdFailed(){

		loading 	= false;

		if (handler != null){
			handler.sendMessage(Message.obtain(handler
					, -1
					, (houseAd ? "HOUSE" : "ADLIBr")));
		}
	}
		
	// Ad Query 리스트 생성
	public final void buildAdList() {

		adList.clear();

		if (this.adlibManager.isTestMode()) {
			this.adList.add("21");
			Collections.shuffle(this.adList);
		} else  {
			this.adList.add("21");
		}

		// 리스트 요청 디버깅용 로그
		if (this.adList == null || this.adList.size() == 0) {
			return;
		}

		AdLog.getInstance().debug(getClass(), "InterstitialRequest adlibAdList:" + this.adList.size());

		int idx = 0;
		for (String curCode : this.adList) {
			AdLog.getInstance().debug(getClass(), "InterstitialRequest adlibAdList["+idx+"]:" + curCode);
			idx++;
		}
	}	
}
