/*
 * Drives a rotating banner ad slot. A background PlatformLoopThread keeps calling
 * scheduleNextRequest, which takes the next PlatformEntry from platforms in order, gates on its
 * seconds and posts its platform code to the main thread through messageHandler. There,
 * loadPlatform finds or creates the ad view for that code, gives it a fresh Handler, marks it as
 * pendingPlatform and calls query. The view's replies switch views in adsContainer, forward events
 * to adsHandler, and on failure either advance to the next platform or, once all have failed, show
 * the backfill view. onCreate must run first so context is set; nextRequestTime, platformIndex and
 * the failure counters are shared by the loop thread and the main thread.
 */
package com.garrinia.adlib;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.garrinia.adlib.dlg.AdlibDialogAd;
import com.garrinia.adlib.platform.AdlibAdConstants;
import com.garrinia.adlib.platform.banner.AdlibAdBanner;
import com.garrinia.adlib.viewability.AdlibViewAbilityUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import unnamed.AdLog;
import unnamed.AdPlatform;
import unnamed.AdUtils;
import unnamed.RequestSettings;
import unnamed.ViewAbilityListener;

public abstract class AdlibManagerCore implements ViewAbilityListener {
	
	/**
	 * Event codes sent to adsHandler; obj carries the platform name, or a text for errors.
	 */
	public static final int DID_ERROR = -1;
	public static final int DID_SUCCEED = 1;
	public static final int DID_CLICK = 2;
	
	public static final int INTERSTITIAL_FAILED = 8526;
	public static final int INTERSTITIAL_CLOSED = 8527;
	public static final int INTERSTITIAL_SHOWED = 8528;
	
	public enum AdlibAnimationType {
		NONE, SLIDE_LEFT_TO_RIGHT, SLIDE_RIGHT_TO_LEFT, ROTATE;
		
		/**
		 * Returns a new array on each call, holding the same four values in declaration order.
		 */
		public static AdlibAnimationType[] all() {
			return new AdlibAnimationType[] { NONE, SLIDE_LEFT_TO_RIGHT, SLIDE_RIGHT_TO_LEFT, ROTATE };
		}
	}

	/**
	 * Sent to adsHandler as an empty message once every entry in platforms has failed in a row.
	 */
	public static final int BANNER_FAILED = -2;
	/**
	 * Static, so every manager instance shares it. It counts platform failures in a row and goes
	 * back to 0 on a success, or when it reaches platforms.size().
	 */
	public static int platformErrorCount = 0;
	
	// common field
	public Context context = null;

	public String adlibKey = null;

	public AdlibAnimationType animationType = AdlibAnimationType.NONE;

	public boolean testMode = false;
	public boolean alphaMode = false;

	public int bannerSize = SubAdlibAdViewCore.SIZE_BANNER;

	public Handler preloadHandler = null;
	public Handler fullInterstitialHandler = null;
	
	public Handler dynamicBannerHandler = null;

	public boolean active = false;
	
	/**
	 * "-100" matches no platform code. currentPlatform is the code whose view is shown, and
	 * pendingPlatform is the last code queried; replies from any other code are ignored.
	 * resetState restores both.
	 */
	public String currentPlatform = "-100";
	public String pendingPlatform = "-100";

	/**
	 * adViews holds every view created, for pause, resume and destroy; adViewCache keys only the
	 * directly built views by platform code.
	 */
	public ArrayList<SubAdlibAdViewCore> adViews = new ArrayList<SubAdlibAdViewCore>();
	public Hashtable<String, SubAdlibAdViewCore> adViewCache = new Hashtable<String, SubAdlibAdViewCore>();

	public Handler fillHandler = null;

	public AdlibAdViewContainer adsContainer = null;
	public Handler adsHandler = null;

	public boolean enabled = true;
	public boolean loading = false;
	public boolean destroyed = false;

	/**
	 * Refresh in seconds for code 7; 0 means the current entry's delay is used instead (see
	 * setNextRequestTime).
	 */
	public int refreshInterval = 0;
	public int interstitialRefreshInterval = 600;
	public JSONObject interstitialAdJson = null;
	public int platformIndex = 0;

	public Timer interstitialTimer = null;
	public TimerTask interstitialTimerTask = null;

	public long lastAdTime = 0;
	/**
	 * Epoch milliseconds before which scheduleNextRequest does nothing; 0 lets the next tick
	 * request at once.
	 */
	public long nextRequestTime = 0;
	public long currentDelay = 0;
	/**
	 * Seconds to wait after every platform failed; setBannerFailDelayTime keeps it at least 1.
	 */
	public long bannerFailDelay = 10;
	
	public JSONObject dialogAdJson = null;
	
	/**
	 * When both are nonzero, the sized load and sized view constructors are used.
	 */
	public int adWidth = 0;
	public int adHeight = 0;
	
	public boolean bannerLoaded = false;

	public View backfillView = null;

	public boolean platformsLoaded = false;

    public boolean bannerRefreshEnabled = true;

	/**
	 * Rotation order; platformIndex points at the next entry to post.
	 */
	public ArrayList<PlatformEntry> platforms = new ArrayList<PlatformEntry>();

	public ArrayList<String> interstitialPlatforms = new ArrayList<String>();
	
	public int lastErrorCode = -1;
	
	public ArrayList<String> bannerSchedule = new ArrayList<String>();
	public ArrayList<String> interstitialSchedule = new ArrayList<String>();
	public int scheduleIndex = -1;
	
	public Timer bannerTimer = null;
	public TimerTask bannerTimerTask = null;
	
	public AdlibDialogAd dialogAd = null;
	
	/**
	 * One rotation step: a platform code, which must parse as an int for postPlatformCode, and how
	 * many seconds pass before the next request.
	 */
	public class PlatformEntry {
		public String platform;
		public int seconds;
		public PlatformEntry(String platform, int seconds) {
			this.platform = platform;
			this.seconds = seconds;
		}
	}
	
	public int dynamicBannerHeight = 0;
	public int dynamicBannerInterval = 0;
	public int dynamicBannerType = AdlibAdConstants.BANNER_INVENTORY;
	public int dynamicBannerWidth = 0;
	
	public int networkErrorCount = 0;

	public PlatformLoopThread refreshThread;
	
	public boolean resumed = false;

	public boolean backfillEnabled = false;

	public RequestSettings viewAbilityConfig = new RequestSettings();

	/**
	 * Each tick asks the subclass to load, then calls scheduleNextRequest if a container is bound;
	 * that call returns early until nextRequestTime, so ticks between slots post nothing.
	 */
	public class PlatformLoopThread extends Thread {
		
		@Override
		public void run() {
			try {
				// The first request waits 500 ms. After that, the loop ticks every second until it
				// is interrupted or the network fails 3 times in a row.
				Thread.sleep(500);
				while (true) {
					if (isInterrupted())
						break;
					try {
						if (networkErrorCount < 3) {
							if (adWidth != 0 && adHeight != 0) {
								loadSizedAd();
							} else {
								loadDefaultAd();
							}
							
							if (adsContainer != null) {
								scheduleNextRequest();
							}
							
							Thread.sleep(1000l);
						} else {
							// The count is cleared so a later thread starts fresh, and this thread
							// then ends.
							networkErrorCount = 0;
							interrupt();
							break;
						}
					} catch (InterruptedException e) {
						// Re-sets the interrupt flag that the exception cleared before leaving the
						// loop.
						interrupt();
						break;
					}
				}
			} catch (InterruptedException e) {
				interrupt();
			} catch (Exception e) {
				// Any other failure inside the loop also ends the thread.
				interrupt();
			}
		}
	};

	/**
	 * Bound to the Looper of the thread that builds the manager. msg.what carries the platform
	 * code as an int, which is turned back into a string, and errors are swallowed so one bad
	 * platform cannot stop the flow.
	 */
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				String platformCode = Integer.toString(msg.what);
				loadPlatform(platformCode);
			}
			catch (Exception e) {
			}
		};
	};
	
	
	/**
	 * Synchronized because both the loop thread and main-thread callbacks (through
	 * skipToNextPlatform) enter it. Example with platforms [A 30 s, B 20 s] at index 0:
	 * currentDelay becomes 30000, the index becomes 1, the next request is allowed at now+30000,
	 * and A is posted. The next allowed tick posts B with 20000 ms, and the index wraps to 0.
	 */
	public final synchronized void scheduleNextRequest() {
		long now = new Date().getTime();
		if (now < nextRequestTime) {
			return;
		}
		
		int i = platformIndex;
		
		// Without a network, the request is retried after 5 s. PlatformLoopThread gives up after 3
		// such failures in a row; a tick with a network clears the count.
		if (AdPlatform.getInstance().hasActiveNetwork(context) == false) {
			// chk network.
			networkErrorCount++;
			nextRequestTime = now + 5000;

			if (adsHandler != null) {
				adsHandler.sendMessage(Message
						.obtain(adsHandler, DID_ERROR, "Network Error"));
			}
			// The loop thread calls this too, and views change only on the main thread.
			messageHandler.post(new Runnable() {
				@Override
				public void run() {
					addBackfillView();
				}
			});
		} else if (platforms.size() <= i) {
			networkErrorCount = 0;
			nextRequestTime = now + 5000;
		} else {
			networkErrorCount = 0;
			if (platforms.size() <= i) {
				this.platformIndex = 0;
			} else {
				PlatformEntry pe = platforms.get(i);
				this.currentDelay = pe.seconds * 1000;
				if (platforms.size() > i + 1) {
					this.platformIndex = i + 1;
				} else {
					this.platformIndex = 0;
				}
				nextRequestTime = now + currentDelay;
				postPlatformCode(pe.platform);
				
				// With refresh turned off, the rotation stops after the last entry is posted, when
				// the index has wrapped to 0.
				if (bannerRefreshEnabled == false && this.platformIndex == 0) {
					stopRefresh();
				}
			}
		}
	}
	
	/**
	 * Dropped until onCreate sets context. A code that isn't a decimal int makes parseInt throw
	 * NumberFormatException to the caller.
	 */
	public final void postPlatformCode(final String platformCode) {
		if (context == null)
			return;
		messageHandler.sendEmptyMessage( Integer.parseInt(platformCode) );
	}
	
	/**
	 * Runs on messageHandler's thread for each posted code, and binds the outcome back into the
	 * rotation.
	 */
	public final void loadPlatform(final String platformCode) {
		AdLog.getInstance().debug(getClass(), "loadPlatformCore : " + platformCode + " / " + this.platformIndex);

		String className = AdlibConfig.getInstance().getPlatformClass(platformCode);
		// A config entry with an empty class name counts as a failed platform.
		if (className != null && className.isEmpty()) {

			if (adsHandler != null) {
                adsHandler.sendMessage(Message.obtain(adsHandler, DID_ERROR, "[SubAdlibAdView BindPlatform Error] " + AdlibConfig.getInstance().getPlatformName(platformCode)));
            }
			
			// Example with three platforms all failing: the first two failures skip to the next
			// entry at once. The third sends BANNER_FAILED, clears the count, blocks requests for
			// bannerFailDelay seconds and shows the backfill.
			platformErrorCount++;
			if (platformErrorCount == this.platforms.size()) {
				if (this.adsHandler != null) {
					this.adsHandler.sendEmptyMessage(BANNER_FAILED);
				}
				AdlibManagerCore.platformErrorCount = 0;
				this.nextRequestTime = new Date().getTime() + (bannerFailDelay * 1000);
				addBackfillView();
			} else {
				skipToNextPlatform();
			}
			return;
		}
		
		final SubAdlibAdViewCore adView;
		// These codes are built directly and cached by code rather than found by class name.
		if (platformCode.equals("7") ||
				platformCode.equals("77") ||
				platformCode.equals("-1") ||
				platformCode.equals("711") ) {
			// special case!
			if (adWidth != 0 && adHeight != 0) {
				adView = getOrCreateSizedAdView(platformCode, adWidth, adHeight);
			} else {
				adView = getOrCreateAdView(platformCode);
			}
		} else {
			// Any other code is resolved by reflection from the configured class name.
			adView = getAdViewByClassName(className);
		}
		
		if (adView == null) {
			if (adsHandler != null) {
				adsHandler.sendMessage(Message.obtain(adsHandler, DID_ERROR, "[SubAdlibAdView Empty] " + AdlibConfig.getInstance().getPlatformName(platformCode)));
			}

            platformErrorCount++;
            if (platformErrorCount == this.platforms.size()) {
                if (this.adsHandler != null) {
                    this.adsHandler.sendEmptyMessage(BANNER_FAILED);
                }
                AdlibManagerCore.platformErrorCount = 0;
                this.nextRequestTime = new Date().getTime() + (bannerFailDelay * 1000);
                addBackfillView();
            } else {
                skipToNextPlatform();
            }
			return;
		}
		
		// Key and name are set before the handler and query, so the view has them when it starts
		// its request.
		adView.setAdlibKey(this.getAdlibKey());
		adView.setPlatformName(AdlibConfig.getInstance().getPlatformName(platformCode));
		try {
			// A new Handler per load; it captures adView and platformCode, so each reply is tied
			// to the request that caused it.
			adView.setHandler(new Handler() {
				
				@Override
				public void handleMessage(Message msg) {
					AdLog.getInstance().debug(getClass(), "handleMessage : " + platformIndex + " / " + msg.what);
					try {
						switch (msg.what) {
						case DID_ERROR:
							try {
								adsContainer.onAdFailed(adView, platformCode);

								// Only code 7 reports its results to fillHandler.
								if (platformCode.equals("7") && fillHandler != null) {
									fillHandler.sendEmptyMessage(DID_ERROR);
								}

								if (adsHandler != null) {
	                                adsHandler.sendMessage(Message.obtain(adsHandler, DID_ERROR, AdlibConfig.getInstance().getPlatformName(platformCode)));
	                            }
								platformErrorCount++;
								
								if (platformErrorCount == platforms.size()) { // All platform is failed.
									if (adsHandler != null) { 
										adsHandler.sendEmptyMessage(BANNER_FAILED);
									}
									platformErrorCount = 0;

									nextRequestTime = new Date().getTime() + (bannerFailDelay * 1000);
									addBackfillView();
								} else {
									skipToNextPlatform();
								}
							} catch (Exception e) {
								// If failure handling itself throws, for example with no container
								// bound, the rotation still advances.
								skipToNextPlatform();
							}
						    break;
						case DID_CLICK:
							if (adsHandler != null) {
                                adsHandler.sendMessage(Message.obtain(adsHandler, DID_CLICK, AdlibConfig.getInstance().getPlatformName(platformCode)));
                            }
						    break;
						// From the ad view, 1 means ready to place: it is prepared in the
						// container only while it is still the pending request and not already
						// shown.
						case 1:
							if (!platformCode.equals(pendingPlatform)) {
								return;
							}
							
							if (!currentPlatform.equals(platformCode)) {
								adsContainer.prepareAdView(adView, platformCode);
							}

                            break;
						// 0 means the view filled an ad.
						case 0:
							if (!platformCode.equals(pendingPlatform)) {
								return;
							}
							
							// A success restarts the rotation from the first entry.
							platformIndex = 0;
							
							if (platformCode.equals("7") == true) {
								if (fillHandler != null) {
									fillHandler.sendEmptyMessage(DID_SUCCEED);
								}
								// Only code 7 resets the timer here: refreshInterval seconds if
								// set, otherwise currentDelay.
								setNextRequestTime(); // set refresh timer
							}
							
							if (adsHandler != null) {
                                adsHandler.sendMessage(Message.obtain(adsHandler, DID_SUCCEED, AdlibConfig.getInstance().getPlatformName(platformCode)));
                            }
							platformErrorCount = 0;

							// Views are swapped only when a different platform filled; a refill by
							// the shown platform keeps its view in place.
							if (!currentPlatform.equals(platformCode)) {
								currentPlatform = platformCode;
								adsContainer.switchAdView(adView, currentPlatform);
								removeBackfillView();
							}
							
							if (bannerRefreshEnabled == false) {
								stopRefresh();
							}
							break;
						}
					}
					catch (Exception e) {
					}
				}
			});
			// Set before query so that replies sent during query are accepted by the
			// pendingPlatform check.
			this.pendingPlatform = platformCode;
			adView.query();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reuses the first view whose runtime class name matches exactly. Otherwise it builds one by
	 * reflection, with a (Context, int) constructor for SIZE_HALF and a (Context) constructor for
	 * other sizes. The checked reflection errors are printed and give null, which loadPlatform
	 * treats as an empty view.
	 */
	public final SubAdlibAdViewCore getAdViewByClassName(String className) {
		SubAdlibAdViewCore view = null;
		int size = adViews.size();
		for (int i = 0; i < size; i++) {
			view = adViews.get(i);
			if (view.getClass().getName().equals(className)) {
				return view;
			}
		}

		view = null;
		try {
			if (this.bannerSize == SubAdlibAdViewCore.SIZE_HALF) {
				view = (SubAdlibAdViewCore) (Class.forName(className)
						.getConstructor(Context.class, Integer.TYPE)
						.newInstance(context, this.bannerSize));
			} else {
				view = (SubAdlibAdViewCore) (Class.forName(className)
						.getConstructor(Context.class).newInstance(context));
			}
			adViews.add(view);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return view;
	}

	/**
	 * Returns the cached view for the code if there is one, so each code gets a single instance.
	 */
	public final SubAdlibAdViewCore getOrCreateAdView(final String platformCode) {
		if (adViewCache.containsKey(platformCode)) {
			return adViewCache.get(platformCode);
		}

		SubAdlibAdViewCore adView = null;
		try {
			if (platformCode.equals("7")) {
				adView = new AdlibAdBanner(context, this, false);
			}
			
			if (platformCode.equals("711")) {
			    adView = new AdlibAdBanner(context, this, true);
			}
			else if (platformCode.equals("-1")) {
			    // The "-1" view's query does nothing, so it never sends a reply.
			    adView = new SubAdlibAdViewCore(context) {
			        
			        @Override
			        public void query() {
			            /* nothing */
			        }
			    };
			}
			
			if (adView != null) {
				// Routes the view's view-ability queries back to this manager's container.
				adView.setParentContainerViewAbilityListener(this);
			}
			
			adViewCache.put(platformCode, adView);
			
			adViews.add(adView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return adView;
	}

	/**
	 * The cache is keyed by code only, so a cached view keeps the size it was first created with,
	 * even if different sizes are passed later.
	 */
	public final SubAdlibAdViewCore getOrCreateSizedAdView(String platformCode, int width, int height) {
		if (adViewCache.containsKey(platformCode)) {
			return adViewCache.get(platformCode);
		}

		SubAdlibAdViewCore adView = null;
		try {
			if (platformCode.equals("7")) {
				adView = new AdlibAdBanner(context, this, width, height, false);
			}
			else if (platformCode.equals("711")) {
				adView = new AdlibAdBanner(context, this, width, height, true);
			}
			
			if (adView != null) {
				adView.setParentContainerViewAbilityListener(this);
			}
			
			adViewCache.put(platformCode, adView);
			
			adViews.add(adView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return adView;
	}
	
	/**
	 * Needs a bound container. Child tags are cast to String, so children must carry String tags
	 * or none.
	 */
	public final void addBackfillView() {
		if (adsContainer == null)
			return;
		
		
		int count = adsContainer.getChildCount();
		for (int i = 0 ; i < count ; ++i) {
			View v = adsContainer.getChildAt(i);
			String tag = (String)v.getTag();
			// The backfill is added only once, and never while any ad view is visible.
			if (tag != null && tag.equals("adlibBackfill")) {
				// backfill view is already added.
				return;
			}
			
			if (v instanceof SubAdlibAdViewCore && v.getVisibility() == View.VISIBLE) {
				return;
			}
		}
		
		
		
		// Does nothing when no backfill view was set.
		if (backfillView != null) {
			adsContainer.addView(backfillView);
		}
	}
	
	/**
	 * Expects adsContainer to be bound whenever a backfill view is set.
	 */
	public final void removeBackfillView() {
		if (backfillView != null) {
			adsContainer.removeView(backfillView);
		}
		
	}

	// abstract/common function
	public abstract void setAdlibKey(String key);

	public String getAdlibKey() {
		return adlibKey;
	}
	
	/**
	 * Synchronized with setAdsContainer. The key must be set before this call, or initPlatform is
	 * skipped.
	 */
	public void onCreate(final Context context) {
		synchronized (this) {
			try {
				this.context = context;
				AdlibConfig.getInstance().setContext(this.context);

				AdLog.getInstance().enableDebugFromSettings(context);
				
				AdPlatform.getInstance().attachCore(this, this.context);
				
				
				if (this.adlibKey == null) {
					return;
				}
				
				initPlatform(context);
			}
			catch (Exception e) {
				AdLog.getInstance().reportException(getClass(), e);
			}
		}
	}
	
	public abstract void initPlatform(Context context);
	public abstract void onResume(final Context context);
	public abstract void onResume(final Context context, Handler handler);
	public abstract void onPause(final Context context);
	public abstract void onDestroy(final Context context);
	
	public abstract void loadDefaultAd();
	public abstract void loadSizedAd();
	public abstract void onContainerBound();
	
	public void setAnimationType(AdlibAnimationType animationType) {
		this.animationType = animationType;
	}

	public AdlibAnimationType getAnimationType() {
		return animationType;
	}

	public void setAdlibTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	public boolean isTestMode() {
		return testMode;
	}

	/**
	 * Alpha mode points AdPlatform at the alpha config URL; turning it off passes null.
	 */
	public void setAdlibAlphaMode(boolean alphaMode) {
		this.alphaMode = alphaMode;
		if (this.alphaMode) {
			AdPlatform.getInstance().setConfigUrl(AdlibAdConstants.CONFIG_URL_ALPHA);
		} else {
			AdPlatform.getInstance().setConfigUrl(null);
		}
	}

	public void setBannerSize(int bannerSize) {
		this.bannerSize = bannerSize;
	}

	public int getBannerSize() {
		return this.bannerSize;
	}
	
	public void onPlatformSelected(final String platformCode) {
		
	}
	
	/**
	 * For "ADLIB" and "711", nextRequestTime is kept so their timer stands; for other codes it is
	 * zeroed, so the next loop requests at once. The loop thread is then interrupted and dropped.
	 */
	public void stopRefresh() {
		try {
            if (!AdUtils.isSame(currentPlatform, "ADLIB") && 
                    !currentPlatform.equals("711")) {
                nextRequestTime = 0;
            }
		} catch (Exception e) {
			nextRequestTime = 0;
		}
		
		if (refreshThread != null) {
			refreshThread.interrupt();
			refreshThread = null;
		}
	}
	
	public void pauseAllAdViews() {
		for (int i = 0, size = adViews.size(); i < size; i++) {
			SubAdlibAdViewCore v = adViews.get(i);
			v.onPause();
		}
	}
	
	public void resumeAllAdViews() {
		for (int i = 0, size = adViews.size(); i < size; i++) {
			SubAdlibAdViewCore v = adViews.get(i);
			v.onResume();
		}
	}
	
	/**
	 * Stops the loop before the container is detached and released, then destroys every view and
	 * empties both lists, so later loads create fresh views.
	 */
	public void destroyAdsContainer() {
		if (adsContainer != null) {
			stopRefresh();
			
			ViewGroup parentView = (ViewGroup) adsContainer.getParent();
			if (parentView != null) {
				parentView.removeView(adsContainer);
			}
			
			adsContainer.release();
			adsContainer = null;
		}
		
		int size = adViews.size();
		for (int i = 0; i < size; i++) {
			SubAdlibAdViewCore v = adViews.get(i);
			if (v.ready == true) {
				// Only views marked ready are detached.
				ViewGroup parentView = (ViewGroup) v.getParent();
				if (parentView != null) {
					parentView.removeView(v);
				}
				
				v.ready = false;
			}
			// onDestroy is called for every view, ready or not.
			v.onDestroy();
		}
		adViews.clear();
		adViewCache.clear();
		
		resetState();
	}
	
	public void resetState() {
		this.currentPlatform = "-100";
		this.pendingPlatform = "-100";
		this.platformIndex = 0;
		this.nextRequestTime = 0;
		this.currentDelay = 0;
	}
	
	/**
	 * Clears the time gate so scheduleNextRequest posts the next entry right away.
	 */
	public void skipToNextPlatform() {
		this.nextRequestTime = 0;
		scheduleNextRequest();
	}
	
	public void setNextRequestTime() {
		long now = new Date().getTime();
		if (refreshInterval != 0) {
			this.nextRequestTime = now + (refreshInterval * 1000);
		} else {
			this.nextRequestTime = now + this.currentDelay;
		}
	}

	/**
	 * Zero sizes select the default load. If a container is already bound, it restarts the cycle
	 * without looking up the new id. The id must name an AdlibAdViewContainer in the Activity's
	 * layout, and nothing is bound for a context that isn't an Activity.
	 */
	public void setAdsContainer(int adsContainerId) {
		synchronized (this) {
			if (context == null) {
				return;
			}
			
			this.adWidth = 0;
			this.adHeight = 0;
			
			if (adsContainer != null) {
				stopRefresh();
				nextRequestTime = 0;
				onContainerBound();
				return;
			}
			
			if (context instanceof Activity) {
				adsContainer = (AdlibAdViewContainer) ((Activity) context).findViewById(adsContainerId);
				if (platformsLoaded)
					adsContainer.setAdsCount(platforms.size());
				
				onContainerBound();
			}
		}
	}

    /**
     * Only stores the container: it doesn't reset the size, set the ads count or call
     * onContainerBound.
     */
    public void attachContainer(AdlibAdViewContainer container) {
    	if (container == null)
    		return;

        this.adsContainer = container;
    }
    
	/**
	 * Same flow as setAdsContainer, but takes the container object, so it needs no Activity
	 * context.
	 */
	public void bindAdsContainer(AdlibAdViewContainer adsContainer) {
		if (adsContainer == null)
			return;
		
		this.adWidth = 0;
		this.adHeight = 0;
		
		if (this.adsContainer != null) {
			stopRefresh();
			nextRequestTime = 0;
			onContainerBound();
			return;
		}
		
		this.adsContainer = adsContainer;
		if (platformsLoaded)
			adsContainer.setAdsCount(platforms.size());
		
		onContainerBound();
	}

	/**
	 * Sized form: both values nonzero make loads and special-code views use this size.
	 */
	public void setAdsContainer(int adsContainerId, int width, int height) {
		synchronized (this) {
			if (context == null) {
				return;
			}
			
			this.adWidth = width;
			this.adHeight = height;
			
			if (adsContainer != null) {
				stopRefresh();
				nextRequestTime = 0;
				onContainerBound();
				return;
			}
			
			if (context instanceof Activity) {
				adsContainer = (AdlibAdViewContainer) ((Activity) context).findViewById(adsContainerId);
				if (platformsLoaded)
					adsContainer.setAdsCount(platforms.size());
				
				onContainerBound();
			}
		}
	}
	
	/**
	 * Sized form of bindAdsContainer.
	 */
	public void bindAdsContainer(AdlibAdViewContainer adsContainer, int width, int height) {
		if (adsContainer == null)
			return;
		
		this.adWidth = width;
		this.adHeight = height;
		
		if (this.adsContainer != null) {
			stopRefresh();
			nextRequestTime = 0;
			onContainerBound();
			return;
		}
		
		this.adsContainer = adsContainer;
		if (platformsLoaded)
			adsContainer.setAdsCount(platforms.size());
		
		onContainerBound();
	}

	public void enableBannerRefresh(boolean enabled) {
	    this.bannerRefreshEnabled = enabled;
	}
	
	public void setRefreshInterval(int refreshInterval) {
		this.refreshInterval = refreshInterval;
	}

	public void setAdsHandler(Handler adsHandler) {
		this.adsHandler = adsHandler;
	}
	
	public void setViewAbilityConfig(RequestSettings viewAbilityConfig) {
		this.viewAbilityConfig = viewAbilityConfig;
	}

	public RequestSettings getViewAbilityConfig() {
		return this.viewAbilityConfig;
	}
	
	public boolean isBackfillEnabled() {
		return this.backfillEnabled;
	}

	public void setBannerFailDelayTime(long delaySecond) {
		if (delaySecond < 1)
			delaySecond = 1;
		
		this.bannerFailDelay = delaySecond;
	}
	
	/**
	 * The tag lets addBackfillView recognise the view as already added.
	 */
	public void setBannerBackfillView(View v) {
		backfillView = v;
		if (backfillView != null) {
			backfillView.setTag("adlibBackfill");
		}
	}

    /**
     * View-ability is measured on the container, not on the single ad view.
     */
    @Override
    public int getViewAbilityPercent() {
    	return AdlibViewAbilityUtils.getViewAbilityWithPercent(adsContainer);
    }

    @Override
    public int getViewAbilityPixel() {
    	return AdlibViewAbilityUtils.getViewAbilityWithPixel(adsContainer);
    }

    @Override
    public ViewTreeObserver getContainerViewTreeObserver() {
    	// adsContainer must be bound.
    	return adsContainer.getViewTreeObserver();
    }
}
