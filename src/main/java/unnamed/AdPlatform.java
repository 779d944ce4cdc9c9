/*
 * Keeps one process-wide object that collects device and app details, fetches and caches a
 * per-media-key configuration from a server, and drives start and exit ads for one attached core.
 * attachCore runs initSdk, which fills the shared udid, userAgent and networkOperator fields and
 * sets up the image cache. loadConfig and refreshConfig apply the JSON cached in SharedPreferences
 * and call requestConfig once it is stale. requestConfig posts the common parameters, and its
 * main-looper handler passes the reply to applyConfig, which swaps in a new adConfig, and then
 * stores the data with its time and interval. Callers learn outcomes through Handler messages: 1
 * for an error, 2 for success, 3 to ask for a retry.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.garrinia.adlib.AdlibConfig;
import com.garrinia.adlib.AdlibManager;
import com.garrinia.adlib.AdlibManagerCore;
import com.garrinia.adlib.platform.AdlibAdConstants;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 해당 클래스는 내부 로직으로 핸들링되며, 개발자가 직접 제어할 수 없습니다.
 *
 */
@SuppressLint("NewApi")
public class AdPlatform {

    /**
     * Created lazily by getInstance and set back to null by shutdown, so the next getInstance
     * after a shutdown starts with empty fields.
     */
    private static AdPlatform instance = null; //싱글턴 인스턴스
    /**
     * Filled from the cached "gaid" preference in attachCore, then replaced by fetchAdvertisingId
     * with the advertising ID or, when that is empty, the UdidProvider value.
     */
    private String udid = null; //클라이언트 식별자
    private String userAgent = null;
    private String networkOperator = null;
    private String language = null;
    private String packageName = null;
    /**
     * Set to true by fetchAdvertisingId, so initSdk fetches the identifier and initializes the SDK
     * config only once per instance.
     */
    private boolean started = false;

    /**
     * Maps a media key to the caller's Handler; a later registerHandler with the same key replaces
     * the earlier one.
     */
    private final HashMap<String, Handler> handlers = new HashMap<String, Handler>();
    /**
     * The single attached core; only the core stored here passes isAttached, and a second
     * attachCore with another core is ignored.
     */
    private AdlibManagerCore core = null;

    /**
     * Lets showStartInterstitial schedule the start ad only once; the posted task clears it, and
     * attachCore sets it again only when no core was attached.
     */
    private boolean startInterstitialEnabled = true;     //disable to show interstitial-ad

    /**
     * Replaced as a whole by applyConfig on success, so readers see either the previous settings
     * or the complete new ones.
     */
    private RequestSettings adConfig = new RequestSettings();
    private String configUrl = null;

    /**
     * Lazily creates the instance on first call.
     */
    public static AdPlatform getInstance() {
        if (instance == null)
            instance = new AdPlatform();
        return instance;
    }

    /**
     * The cached identifier is applied on every call, even when a core is already attached and
     * initSdk is skipped.
     */
    public void attachCore(AdlibManagerCore core, Context context) {
        // 로컬에 캐싱된 GAID 반영
        String cacheId = loadPlainString(context, "gaid");
        // loadPlainString returns "" for a missing key, so only a non-empty stored value replaces
        // udid.
        if(cacheId != null && cacheId.equals("") == false){
            udid = cacheId;
        }

        // Only the first core triggers initSdk; later cores are ignored until detachCore clears
        // the field.
        if (this.core == null) {
            this.core = core;
            this.startInterstitialEnabled = true;
            initSdk(context);
        }
    }

    /**
     * Compares by identity, so detaching a core other than the attached one has no effect.
     */
    public void detachCore(AdlibManagerCore core) {
        if (this.core != null && this.core == core)
            this.core = null;
    }

    /**
     * During adlib initialization, it is the part acquiring adlib-media-key request from server and setting config parameter value to make decision on displaying ad.
     *
     * The config parameter value set up on server is inaugurated as JSON FORMAT string type.
     *
     * @param core
     *            You are supposed to transmit key and core handlerto make
     *            requestConfig.
     * @param handler
     *            During call, you are supposed to transmit handler of
     *            mediaKeyHandler corresponding to it.
     * @param isRetry
     *            when initially conducting requestConfig, you are supposed to
     *            transmit parameter as 'false'. It is necessary to transmit to
     *            call request to differentiate temporary exception handling to
     *            progress retry when conducting requestConfig.
     */
    public void requestConfig(final Context context, final String mediaKey, final AdlibManagerCore core, final Handler handler, final boolean isRetry){
        // Handler outcomes: 1 with a message for server or transport errors, 2 with the data
        // string on success, 3 (empty) when the first attempt got null or unreadable data and a
        // retry is wanted.
        AdLog.getInstance().debug(
                getClass(),
                "===========requestConfig : "+ mediaKey+", udid : "+udid+", isRetry : "+isRetry+"=============");
        // A null or empty key or a null context returns without notifying the handler.
        if(mediaKey == null){
            return;
        }
        try{
            if(mediaKey.equals("")){
                return;
            }
            if(context == null){
                return;
            }

            // Starts from the common device parameters; udid is absent from them while it is still
            // null.
            Uri.Builder params = AdPlatform.getInstance().buildCommonParams(context);

            // Sends a fixed udid value when no identifier is known yet, so the server still
            // receives the parameter.
            if(udid == null){
                params.appendQueryParameter("udid", "xxxxxxxxxx");
            }

            params.appendQueryParameter("key", mediaKey);

            // Sends the ad date from the previously applied config, if any, so the server sees
            // which config the client already has.
            RequestSettings settings = adConfig;
            if(settings != null && settings.adDate != null){
                params.appendQueryParameter("date", settings.adDate);
            }

            String configRequestUrl = AdlibAdConstants.CONFIG_URL;

            // Reports error 1 and stops when the built query is empty.
            if(params.build().getEncodedQuery()== null || params.build().getEncodedQuery().equals("")){
                AdLog.getInstance().error(getClass(), "The config parameter is empty.");
                if(handler != null){
                    handler.sendMessage(Message.obtain(handler, 1, "The config parameter is empty."));
                }
                return;
            }

            // Bound to the main looper, so the reply is parsed and callers are notified on the UI
            // thread whatever thread HttpRequest replies from.
            Handler responseHandler = new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // Case 2 carries the response body as a String in msg.obj.
                        case 2:
                            AdLog.getInstance().debug(getClass(), "HTTP Connection : Success");
                            String configValue = (String)msg.obj;

                            Exception parseError;
                            // Any failure inside this labeled block jumps with break parse to the
                            // shared error report after it, where parseError is logged and sent
                            // on.
                            parse: {
                                JSONObject jsonObject;
                                JSONObject jsonData;
                                try{
                                    jsonObject = new JSONObject(configValue);
                                    // A result other than "0" is always error 1, on the first
                                    // attempt or a retry alike.
                                    if(jsonObject.getString("result").equals("0") == false){// Server Invalid
                                        if(handler != null){
                                            handler.sendMessage(Message.obtain(handler, 1, "[Receive Data Error]"));
                                        }
                                        return;
                                    }
                                    // A null data field asks for a retry (3) on the first attempt
                                    // and reports error 1 on the retry, so at most one retry
                                    // follows.
                                    if(jsonObject.isNull("data")){// Data Null
                                        if(( handler != null && isRetry == false)){
                                            handler.sendEmptyMessage(3);
                                        }else if(( handler != null && isRetry == true)){
                                            handler.sendMessage(Message.obtain(handler, 1, "[Receive Data Null]"));
                                        }
                                        return;
                                    }
                                    jsonData = jsonObject.getJSONObject("data");
                                    // applyConfig replaces adConfig here, so the timestamp stored
                                    // below is the time this reply was applied.
                                    AdPlatform.this.applyConfig(context, jsonData, mediaKey, core);
                                }catch(Exception e){
                                    parseError = e;
                                    break parse;
                                }

                                try{
                                    // 이 변환은 항상 실패하며, 에러 메시지만 남기고 아래의 저장을 진행한다.
                                    ConfigResponse response = JsonConverter.getInstance().fromJson(configValue, ConfigResponse.class);
                                    response.getSetting();
                                    throw null;
                                }catch (Exception conversionError){
                                    try{
                                        AdLog.getInstance().error(getClass(), conversionError.toString());
                                    }catch(Exception e){
                                        parseError = e;
                                        break parse;
                                    }

                                    // Falls back to 600 seconds when interval is missing or not an
                                    // int; refreshConfig and loadConfig also replace stored values
                                    // outside 1..3600 with 600.
                                    int intervalSecond = 600;
                                    try{
                                        intervalSecond = jsonData.getInt("interval");
                                    }catch(Exception e){}

                                    try{

                                        //config_data 저장

                                        AdLog.getInstance().debug(
                                                getClass(),
                                                "adConfig.updateDate : "
                                                        + adConfig.timestamp);
                                        // Stores the raw data text under "config_data|<mediaKey>",
                                        // the value that loadConfig and refreshConfig parse later.
                                        String configData = jsonObject.getString("data");
                                        AdPlatform.this.saveString(context , "config_data", mediaKey, configData);

                                        //config_data_utime 저장
                                        AdPlatform.this.saveLong(context , "config_data_utime", mediaKey, adConfig.timestamp);

                                        //config_data_interval 저장
                                        AdPlatform.this.saveLong(context , "config_data_interval", mediaKey, intervalSecond);

                                        // The data is already saved at this point; the core and
                                        // handler are notified only when both are present, and the
                                        // core gets the xschedule JSON as text.
                                        if(core != null && handler != null){
                                            if(jsonData.isNull("xschedule") == false){
                                                core.onPlatformSelected(jsonData.getString("xschedule"));
                                            }
                                            handler.sendMessage(Message.obtain(handler, 2, jsonObject.getString("data")));
                                        }
                                        return;
                                    }catch(Exception e){
                                        parseError = e;
                                    }
                                }
                            }

                            AdLog.getInstance().error(getClass(), "[Receive Data Parsing Error] e:"+parseError +", msg:" + parseError.getMessage());
                            // Same retry rule as for null data: the first attempt asks for retry
                            // 3, and a retry reports error 1 with the exception text.
                            if(( handler != null && isRetry == false)){
                                handler.sendEmptyMessage(3);
                            }else if(( handler != null && isRetry == true)){
                                handler.sendMessage(Message.obtain(handler, 1, "[Receive Data Parsing Error] e:"+parseError +", msg:" + parseError.getMessage()));
                            }

                            break;
                        // Transport failure from HttpRequest; the text is forwarded as error 1
                        // whether or not this is a retry.
                        case 1:
                            AdLog.getInstance().debug(getClass(), "HTTP Connection : Error - "+(msg.obj != null ? msg.obj.toString() : ""));
                            if(handler != null){
                                handler.sendMessage(Message.obtain(handler, 1, "HTTP Connection : Error - "+(msg.obj != null ? msg.obj.toString() : "")));
                            }
                            break;
                        case 0:
                        case 3:
                        default:
                            break;
                    }
                }
            };

            // URL priority: config_url from the last applied config (skipped on retry), then
            // configUrl from setConfigUrl if it is http(s), else the built-in constant.
            String serverConfigUrl = null;
            RequestSettings nSettings = adConfig;
            if(nSettings != null){
                serverConfigUrl = nSettings.getConfigUrl();
            }
            if(isRetry){
                serverConfigUrl = null;
            }
            if(serverConfigUrl != null && serverConfigUrl.equals("") == false){
                new HttpRequest(responseHandler).request(serverConfigUrl, params, HttpRequest.HttpMethod.POST);
            }else if(configUrl != null && (configUrl.startsWith("http://") || configUrl.startsWith("https://"))){
                new HttpRequest(responseHandler).request(configUrl, params, HttpRequest.HttpMethod.POST);
            }else{
                new HttpRequest(responseHandler).request(configRequestUrl, params, HttpRequest.HttpMethod.POST);
            }
        }catch(Exception e){
            if(handler != null){
                handler.sendEmptyMessage(1);
            }
            AdLog.getInstance().error(getClass(), "[AdlibAdPlatform] e:"+e +", msg:" + e.getMessage());
        }
    }

    /**
     * @return layout-default-params of AdPlatform(udid, version, ...)
     */
    public Uri.Builder buildCommonParams(Context context){

        // Every call builds a new builder; only parameters whose values are known are added, so
        // udid, agent, cc, bn and tm may be absent.
        Uri.Builder params = new Uri.Builder();

        if (udid != null)
            params.appendQueryParameter("udid", udid);

        params.appendQueryParameter("ver", AdlibConfig.getInstance().getAdlibSDKVersion());

        if (userAgent != null)
            params.appendQueryParameter("agent", userAgent);

        // Reads the language on every call so a locale change is picked up; the package name is
        // read once and kept.
        if(context != null){
            try {
                language = context.getResources().getConfiguration().locale.getLanguage();
                if(packageName == null){
                    packageName = context.getPackageName();
                }
            } catch (Exception e) {
            }
        }

        if (language != null)
            params.appendQueryParameter("cc", language);	// language
        params.appendQueryParameter("ty", "A");
        params.appendQueryParameter("mo", Build.MODEL);
        params.appendQueryParameter("br", Build.BRAND);
        params.appendQueryParameter("os", Build.VERSION.RELEASE);

        if (packageName != null)
            params.appendQueryParameter("bn", packageName);	// package name
        if (networkOperator != null)
            params.appendQueryParameter("tm", networkOperator);

        return params;
    }

    public String getUdid() {
        return udid;
    }

    /**
     * True once applyConfig has run for this key, even if parsing inside it failed.
     */
    public boolean isConfigInitialized(Context context, String mediaKey){
        return loadBoolean(context , "config_initialized", mediaKey);
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Each byte becomes exactly two hex digits: 0x0A gives 10+256=266, "10a", then substring(1)
     * gives "0a"; byte -1 gives 255+256=511, "1ff", then "ff". Returns null if MD5 is unavailable.
     */
    public String md5(String message) {
        String digest = null;
        try {
            MessageDigest digestInstance = MessageDigest.getInstance("MD5");
            digestInstance.update(message.getBytes());
            byte[] hash = digestInstance.digest();

            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                hex.append(Integer.toString((hash[i] & 0xFF) + 0x100, 16).substring(1));
            }
            digest = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }

    public int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Adds 0.5 to round to nearest: 15 dp at density 1.5 is 22.5+0.5=23.0, giving 23 px.
        return (int) (dp * displayMetrics.density + 0.5f);
    }

    public int pxToDp(Context context, int px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Truncates instead of rounding: 25 px at density 2.0 is 12.5, giving 12 dp.
        return (int) (px / displayMetrics.density);
    }

    public String getDataDirPath(Context context){
        return context.getFilesDir().getAbsolutePath() + "/com.adlibr";
    }

    /**
     * Removes every non-null child except the given one and shows that one if it was a child;
     * returns whether it was found.
     */
    public boolean destroyOtherViews(View except, ViewGroup vg) {
        boolean hasTarget = false;
        int childCount = vg.getChildCount();
        ArrayList<View> destroyList = new ArrayList<View>();
        // Children are collected first because removing them inside this index loop would shift
        // later indices and skip views.
        for (int i=0; i < childCount; i++) {
            View child = vg.getChildAt(i);
            if (child == null)
                continue;
            if (child != except)
                destroyList.add(child);
            else
                hasTarget = true;
        }
        for (int i=0; i < destroyList.size(); i++) {
            destroyView(destroyList.get(i));
        }
        destroyList.clear();
        if (hasTarget)
            except.setVisibility(View.VISIBLE);
        return hasTarget;
    }


    /**
     * Hides the view, detaches it from its parent, then calls a public no-argument destroy() if
     * the view's class has one; a missing method or any other failure is ignored.
     */
    public void destroyView(View view) {
        AdLog.getInstance().info(getClass(), "destroyView:"+view);
        if (view == null)
            return;
        try {
            view.setVisibility(View.GONE);
            ViewGroup vg = (ViewGroup)view.getParent();
            if (vg != null)
                vg.removeView(view);

            Method method = view.getClass().getMethod("destroy");
            method.invoke(view);
        } catch (Exception e) {}
    }

    /**
     * Returns true only when startActivity returned without throwing; a null mediaKey with no
     * common config throws at equals and gives false.
     */
    public boolean openUrl(Context context, String url, String mediaKey, int type, int prod, int svc) {
        boolean bLanded = false;
        try {
            RequestSettings settings = getAdConfig();
            // Loads the stored config for this key first when none is applied yet, so the click
            // URL from it can be used.
            if (settings.commonJson == null) {
                String configData = "";
                if (mediaKey.equals("") == false)
                    configData = loadString(context, "config_data", mediaKey);
                if (configData.equals("") == false) {
                    try {
                        JSONObject configJSON = new JSONObject(configData);
                        AdPlatform.getInstance().applyConfig(context, configJSON, mediaKey, null);
                    } catch (JSONException e) {
                    }
                }
            }
            Uri goUri = Uri.parse(buildTrackingUrl(context, url, mediaKey, type, prod, svc));

            Intent intent = new Intent();
            // NEW_TASK lets a non-Activity context start the viewer activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(goUri);
            context.startActivity(intent);
            bLanded = true;
        } catch (Exception e) {
        }
        return bLanded;
    }

    /**
     * Returns the click URL unchanged when no click_url is configured, when mediaKey is null, or
     * when any step throws; otherwise wraps it in the tracking URL.
     */
    public String buildTrackingUrl(Context context, String click, String mediaKey, int type, int prod, int svc) {
        String url = click;
        try {
            RequestSettings settings = getAdConfig();
            if (settings.commonJson == null) {
                String configData = "";
                if (mediaKey.equals("") == false)
                    configData = loadString(context, "config_data", mediaKey);
                if (configData.equals("") == false) {
                    try {
                        JSONObject configJSON = new JSONObject(configData);
                        AdPlatform.getInstance().applyConfig(context, configJSON, mediaKey, null);
                    } catch (JSONException e) {
                    }
                }
            }
            String trackingUrl = "";
            if (getAdConfig().clickUrl != null && getAdConfig().clickUrl.equals("") == false && mediaKey != null) {
                trackingUrl = getAdConfig().clickUrl + "?";
                trackingUrl += "key=" + mediaKey;
                trackingUrl += "&udid=" + udid;
                trackingUrl += "&ver=" + AdlibConfig.getInstance().getAdlibSDKVersion();
                if (userAgent != null)
                    trackingUrl += "&agent=" + URLEncoder.encode(userAgent, "utf-8");
                String language = context.getResources().getConfiguration().locale.getLanguage();
                trackingUrl += "&cc=" + language;
                trackingUrl += "&ty=A";
                trackingUrl += "&mo=" + Build.MODEL;
                trackingUrl += "&os=" + Build.VERSION.RELEASE;
                trackingUrl += "&bn=" + context.getPackageName();
                if (networkOperator != null)
                    trackingUrl += "&tm=" + URLEncoder.encode(networkOperator, "utf-8");
                trackingUrl += "&type=" + type;
                trackingUrl += "&prod=" + prod;
                trackingUrl += "&svc=" + svc;
                trackingUrl += "&landing=" + URLEncoder.encode(click, "utf-8");
                AdLog.getInstance().debug(getClass(), "paringUrl : " + trackingUrl);
                url = trackingUrl;
            }
        } catch (Exception e) {
        }
        return url;

    }

    /**
     * Returns 0 when reading the display metrics throws, for example on a null context.
     */
    public int getScreenWidth(Context context) {
        int width = 0;
        try {
            width = context.getResources().getDisplayMetrics().widthPixels;
        } catch (Exception e) { }
        return width;
    }

    public int getScreenHeight(Context context) {
        int height = 0;
        try {
            height = context.getResources().getDisplayMetrics().heightPixels;
        } catch (Exception e) { }
        return height;
    }

    /**
     * True only when an active network exists and reports itself connected; a missing network or
     * any exception gives false.
     */
    public boolean isNetworkConnected(Context context) {
        boolean connected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = cm.getActiveNetworkInfo();
            if(active==null) return false;
            if (active.isConnected()) {
                connected = true;
            }

        } catch (Exception e) {
            AdLog.getInstance().logException(getClass(), e);
            return false;
        }
        return connected;
    }

    // active network 가용성만 체크한다.
    public boolean hasActiveNetwork(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if(activeNetwork != null)
                return true;
            else
                return false;

        } catch (Exception e) {
            AdLog.getInstance().logException(getClass(), e);
            return false;
        }
    }

    // SDK 공통 초기화 : 광고 ID, user agent, 이미지 로더, 통신사 정보
    public void initSdk(Context context){

        // The schedule manager is started on every call, before the one-time identifier and config
        // setup.
        AdScheduleManager.getInstance().start();

        if(!AdPlatform.getInstance().isStarted()){
            AdPlatform.getInstance().fetchAdvertisingId(context);
            AdlibConfig.getInstance().initialize(context);
        }

        if(context != null){
            try {
                // The user agent is read once and kept; API 17 and up use the static WebSettings
                // call, older versions read it from a temporary WebView that is then destroyed.
                if(userAgent == null){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        userAgent = WebSettings.getDefaultUserAgent(context);
                    } else {
                        WebView v = new WebView(context);
                        userAgent = v.getSettings().getUserAgentString();
                        v.destroy();
                    }
                }
            } catch (Exception e) {
                AdLog.getInstance().logException(getClass(), e);
            }
        }

        if(context != null){

            try {
                // The image loader is set up once; its disk cache goes under
                // files/com.adlibr/image, or the cache directory when that folder cannot be
                // created.
                if(AdImageLoader.getInstance().isInitialized() == false){

                    File dir;
                    try {
                        String dirPath = getDataDirPath(context) + "/image";
                        dir = new File(dirPath);
                        if(!dir.exists()){
                            dir.mkdirs();
                        }
                        if(dir.exists() == false){
                            dir = CacheDirectoryUtil.getCacheDirectory(context);
                        }
                    } catch (Exception e) {
                        dir = CacheDirectoryUtil.getCacheDirectory(context);
                    }

                    ImageOptions imageOptions = new ImageOptions.ImageOptionsBuilder().setMemoryCache(true).setDiskCache(true)
                            .build();
                    ImageLoaderConfig config = new ImageLoaderConfig.ImageLoaderConfigBuilder(context).setDefaultOptions(imageOptions).setDiskCache(new DiskCache(dir))
                            .build();
                    AdImageLoader.getInstance().init(config);

                }
            } catch (Exception e) {
                AdLog.getInstance().logException(getClass(), e);
            }
        }

        // A null context throws here and is ignored, leaving networkOperator unchanged.
        try {
            TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            networkOperator = manager.getNetworkOperatorName();
            AdLog.getInstance().debug(getClass(), "getNETWORKCountryIso:" + manager.getNetworkCountryIso());
            AdLog.getInstance().debug(getClass(), "getSimCountryIso:" + manager.getSimCountryIso());
        } catch (Exception e1) {
        }
    }

    /**
     * Re-enables the SDK config, stops scheduling and sessions, and drops the singleton so state
     * is rebuilt on the next getInstance.
     */
    public void shutdown() {
        AdlibConfig.getInstance().enable();

        AdScheduleManager.getInstance().stop();
        AdSessionManager.getInstance().release();

        AdPlatform.instance = null;
    }

    /**
     * Builds a new RequestSettings from the sections that are present; absent keys keep
     * RequestSettings defaults. If any read throws, adConfig keeps its old value.
     */
    public void applyConfig(Context context, JSONObject jsonData, String mediaKey, AdlibManagerCore core) {
        RequestSettings settings = new RequestSettings();
        try {
            settings.timestamp = new Date().getTime();

            if(jsonData.isNull("xcommon") == false){

                settings.commonJson = jsonData.getJSONObject("xcommon");

                if(settings.commonJson.isNull("config_url") == false){
                    settings.configUrl = settings.commonJson.getString("config_url");
                }
                if(settings.commonJson.isNull("click_url") == false){
                    settings.clickUrl = settings.commonJson.getString("click_url");
                }
                if(settings.commonJson.isNull("pkg_url") == false){
                    settings.pkgUrl = settings.commonJson.getString("pkg_url");
                }
                if(settings.commonJson.isNull("xad_date") == false){
                    settings.adDate = settings.commonJson.getString("xad_date");
                }
            }

            if(jsonData.isNull("report") == false){
                settings.reportJson = jsonData.getJSONObject("report");

                if(settings.reportJson.isNull("url") == false){
                    settings.reportUrl = settings.reportJson.getString("url");
                }

                if(settings.reportJson.isNull("enable") == false){
                    settings.reportEnabled = settings.reportJson.getBoolean("enable");
                }
            }

            if(jsonData.isNull("xsmart") == false){
                settings.smartJson = jsonData.getJSONObject("xsmart");

                if(settings.smartJson.isNull("request_url") == false){
                    settings.requestUrl = settings.smartJson.getString("request_url");
                }

                if(settings.smartJson.isNull("demo_url") == false){
                    settings.demoUrl = settings.smartJson.getString("demo_url");
                }
                if(settings.smartJson.isNull("banner_time") == false){
                    settings.bannerTime = settings.smartJson.getInt("banner_time");
                }

                if(settings.smartJson.isNull("half_time") == false){
                    settings.halfTime = settings.smartJson.getInt("half_time");
                }
            }

            if(jsonData.isNull("xpreload") == false){
                JSONObject preloadJson = jsonData.getJSONObject("xpreload");
                if(preloadJson.isNull("interval") == false){
                    settings.interstitialRefreshInterval = preloadJson.getInt("interval");
                }
                if(preloadJson.isNull("check") == false){
                    settings.showTerm = preloadJson.getInt("check");
                }
                if(preloadJson.isNull("display") == false){
                    settings.interstitialResumeTerm = preloadJson.getInt("display");
                }
            }

            if(jsonData.isNull("xschedule") == false){
                settings.scheduleJson = jsonData.getJSONObject("xschedule"); // xschedule
                if(settings.scheduleJson.isNull("inters_use") == false){
                    settings.intersRate = settings.scheduleJson.getInt("inters_use");
                }
                if(settings.scheduleJson.isNull("banner_use") == false){
                    settings.bannerRate = settings.scheduleJson.getInt("banner_use");
                }
                if(settings.scheduleJson.isNull("half_use") == false){
                    settings.halfRate = settings.scheduleJson.getInt("half_use");
                }
                if(settings.scheduleJson.isNull("inters_daily_freq") == false){
                    // Only the exact text "Y" turns the daily limit on.
                    settings.dailyLimitEnabled = settings.scheduleJson.getString("inters_daily_freq").equals("Y");
                }
            }

            // Assigned only after all sections parsed, so readers never see a half-filled settings
            // object.
            adConfig = settings;

            // The core receives the same settings object that becomes adConfig.
            if(core != null){
                core.setViewAbilityConfig(settings);
            }

        } catch (Exception e) {
            AdLog.getInstance().logException(getClass(), e);
        }

        //config_initialized 설정
        saveBoolean(context , "config_initialized", mediaKey, true);
    }

    public RequestSettings getAdConfig() {
        return adConfig;
    }

    // 광고 ID를 조회하여 udid로 사용하고, 조회된 광고 ID는 로컬에 저장한다.
    public void fetchAdvertisingId(final Context context){
        started = true;

        UdidProvider.getInstance().init(context);
        String udidStr = UdidProvider.getInstance().getUdid();

        AdLog.getInstance().debug(getClass(), udidStr);

        new AsyncTask<Void, Void, String>() {

            @Override
            public String doInBackground(Void... params) {

                //Access an advertising ID off the app's main thread
                // Runs on a background thread. udid is assigned from that thread.
                String advertisingId = GaidProvider.getInstance().getAdvertisingId(context);
                AdLog.getInstance().debug(getClass(), advertisingId);

                // Falls back to the UdidProvider value when no advertising ID is available, and
                // caches only a non-empty advertising ID as "gaid" for the next attachCore.
                if(advertisingId == null || advertisingId.equals("")){
                    udid = UdidProvider.getInstance().getUdid();
                }else{
                    udid = advertisingId;
                }

                if(advertisingId != null && advertisingId.equals("") == false){
                    AdPlatform.this.savePlainString(context, "gaid", advertisingId);
                }

                return advertisingId;
            }
        }.execute();

    }

    /**
     * To store Boolean type of value in SharedPreferences.
     */
    public void saveBoolean(Context context, String type, String key, boolean value){
        if(context == null)
            return;
        if(type == null || key == null){
            return;
        }
        try {
            SharedPreferences pref = context.getSharedPreferences("com.adlibr", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(type+"|"+key, value);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        } catch (Exception e) {
            AdLog.getInstance().logException(getClass(), e);
        }
    }
    /**
     * To store Long type of value in SharedPreferences.
     */
    public void saveLong(Context context, String type, String key, long value){
        if(context == null)
            return;
        if(type == null || key == null){
            return;
        }
        try {
            SharedPreferences pref = context.getSharedPreferences("com.adlibr", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(type+"|"+key, value);
            editor.apply();
        } catch (Exception e) {
            AdLog.getInstance().logException(getClass(), e);
        }
    }

    /**
     * To store String type of value in SharedPreferences
     */
    public void saveString(Context context, String type,String key, String value){
        if(context == null)
            return;
        if(type == null || key == null){
            return;
        }
        try {
            SharedPreferences pref = context.getSharedPreferences("com.adlibr", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(type+"|"+key, value);
            editor.apply();
        } catch (Exception e) {
            AdLog.getInstance().logException(getClass(), e);
        }
    }

    /**
     * Stores under the bare key with no type prefix, as used for "gaid".
     */
    public void savePlainString(Context context, String key, String value){
        if(context == null)
            return;
        if(key == null){
            return;
        }
        try {
            SharedPreferences pref = context.getSharedPreferences("com.adlibr", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, value);
            editor.apply();
        } catch (Exception e) {
            AdLog.getInstance().logException(getClass(), e);
        }
    }

    /**
     * To recall String type of value from SharedPreferences.
     */
    public String loadString(Context context, String type, String key){
        synchronized (this) {
            if(context == null)
                return "";
            if(type == null || key == null){
                return "";
            }
            try {
                SharedPreferences pref = context.getSharedPreferences("com.adlibr", Activity.MODE_PRIVATE);
                return pref.getString(type+"|"+key, "");
            } catch (Exception e) {
                AdLog.getInstance().logException(getClass(), e);
            }
            return "";
        }
    }

    /**
     * To recall Long type of value from SharedPreferences
     */
    public long loadLong(Context context, String type, String key){
        synchronized (this) {
            if(context == null)
                return 0;
            if(type == null || key == null){
                return 0;
            }
            try {
                SharedPreferences pref = context.getSharedPreferences("com.adlibr", Activity.MODE_PRIVATE);
                return pref.getLong(type+"|"+key, 0);
            } catch (Exception e) {
                AdLog.getInstance().logException(getClass(), e);
            }
            return 0;
        }
    }

    /**
     * To recall Boolean type of value from SharedPreferences.
     */
    public boolean loadBoolean(Context context, String type, String key){
        synchronized (this) {
            if(context == null)
                return false;
            if(type == null || key == null){
                return false;
            }
            try {
                SharedPreferences pref = context.getSharedPreferences("com.adlibr", Activity.MODE_PRIVATE);
                return pref.getBoolean(type+"|"+key, false);
            } catch (Exception e) {
                AdLog.getInstance().logException(getClass(), e);
            }
            return false;
        }
    }

    /**
     * Reads a bare key written by savePlainString; returns "" when absent.
     */
    public String loadPlainString(Context context, String key){
        synchronized (this) {
            if(context == null)
                return "";
            if(key == null){
                return "";
            }
            try {
                SharedPreferences pref = context.getSharedPreferences("com.adlibr", Activity.MODE_PRIVATE);
                return pref.getString(key, "");
            } catch (Exception e) {
                AdLog.getInstance().logException(getClass(), e);
            }
            return "";
        }
    }

    // 저장된 config를 적용하고, 저장 주기가 지났으면 서버에 다시 요청한다.
    public void refreshConfig(Context context, String mediaKey, final AdlibManagerCore core) {
        try{
            //If central media key generated before refresh is called does not exist, refresh cannot go on, exiting.
            if(mediaKey == null || mediaKey.equals("")){
                return;
            }
            // The parse is repeated in a second try so that the xschedule callback is still
            // attempted when applyConfig's block fails, and a null core only skips that callback.
            String configData = loadString(context, "config_data", mediaKey);
            AdLog.getInstance().debug(getClass(), mediaKey+" - saved config data : "+configData);
            if(configData.equals("") == false){
                try{
                    JSONObject configJSON = new JSONObject(configData);
                    AdPlatform.getInstance().applyConfig(context, configJSON, mediaKey, core);
                }catch(JSONException e){
                }

                try{
                    JSONObject configJSON = new JSONObject(configData);
                    if(configJSON.isNull("xschedule") == false){
                        core.onPlatformSelected(configJSON.getString("xschedule"));
                    }
                }catch(Exception e){}
            }

            long lastTime = AdPlatform.getInstance().loadLong(context , "config_data_utime", mediaKey);
            long expireSecond = AdPlatform.getInstance().loadLong(context , "config_data_interval", mediaKey);
            // Example: a stored interval of 7200 or 0 becomes 600, so the cache is fresh for
            // 600000 ms after the saved time.
            if(expireSecond <= 0 || expireSecond > 3600){
                expireSecond = 600;
            }
            //설정된 주기(기본 600초) 이후에만 do_refresh 수행.
            if(configData.equals("") == false && lastTime > 0){
                // Skips the request when the saved time is newer than now minus the interval, e.g.
                // saved 300 s ago with interval 600.
                if(lastTime > (new Date().getTime() - (expireSecond * 1000) )){
                    AdLog.getInstance().debug(getClass(), "Already you got config information.");
                    return;
                }
                AdLog.getInstance().debug(getClass(), "You need to get config information.");
            }

            // Created without a looper argument, so it needs the calling thread to have one and
            // receives messages there.
            Handler handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // 3: requestConfig's first attempt got empty or unreadable data.
                        case 3:
                            // The retry passes a null handler, so its outcome is not reported and
                            // it cannot ask for another retry.
                            AdPlatform.getInstance().requestConfig(context, mediaKey, core, null, true);
                            break;
                        case 1:
                        case 2:
                        case -1:
                            break;
                    }
                }
            };

            AdPlatform.getInstance().requestConfig(context, mediaKey, core, handler, false);
        }catch(Exception e){}
    }

    // 저장된 config를 적용하고, 저장 주기가 지났으면 서버에 다시 요청한다. 결과는 handler로 알린다.
    public void loadConfig(Context context, String mediaKey, final AdlibManagerCore core, Handler handler) {
        try{
            //If central media key generated before refresh is called does not exist, refresh cannot go on, exiting.
            if(mediaKey == null || mediaKey.isEmpty()){
                if(handler != null){
                    handler.sendMessage(Message.obtain(handler, 1, "The mediaKey is empty."));
                }
                return;
            }
            String configData = loadString(context, "config_data", mediaKey);
            AdLog.getInstance().debug(getClass(), mediaKey+" - saved config data : "+configData);
            if(configData != null){
                if(configData.isEmpty() == false){
                    //Config 설정 바로 진행
                    try{
                        JSONObject configJSON = new JSONObject(configData);
                        AdPlatform.getInstance().applyConfig(context, configJSON, mediaKey, core);
                    }catch(JSONException e){
                    }

                    try{
                        JSONObject configJSON = new JSONObject(configData);
                        if(configJSON.isNull("xschedule") == false){
                            core.onPlatformSelected(configJSON.getString("xschedule"));
                        }
                    }catch(Exception e){}
                }
            }

            long lastTime = AdPlatform.getInstance().loadLong(context , "config_data_utime", mediaKey);
            long expireSecond = AdPlatform.getInstance().loadLong(context , "config_data_interval", mediaKey);
            if(expireSecond <= 0 || expireSecond > 3600){
                expireSecond = 600;
            }
            //설정된 주기(기본 600초) 이후에만 do_refresh 수행.
            if(configData != null && !configData.isEmpty() && lastTime > 0){
                if(lastTime > (new Date().getTime() - (expireSecond * 1000) )){
                    AdLog.getInstance().debug(getClass(), "Already you got config information.");
                    if(handler != null){
                        handler.sendEmptyMessage(2);
                    }
                    return;
                }
                AdLog.getInstance().debug(getClass(), "You need to get config information.");
            }

            // The caller's handler goes straight to requestConfig, so on a first-attempt empty
            // reply the caller itself receives 3 and must retry.
            AdPlatform.getInstance().requestConfig(context, mediaKey, core, handler, false);
        }catch(Exception e){
            if(handler != null){
                handler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Identity check against the single attached core.
     */
    public boolean isAttached(AdlibManagerCore core) {
        if (this.core != null && this.core == core)
            return true;
        return false;
    }

    public void showStartPopup(final AdlibManagerCore core, final Context context) {
        if (isAttached(core) == false)
            return;
        AdScheduleManager.getInstance().setHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case AdScheduleManager.MSG_SHOW_START_DIALOG:
                        boolean dialogShown = ((AdlibManager)core).showMatchingDialog(context, "@start");
                        AdLog.getInstance().debug(getClass(), "showStartDialog : "+dialogShown);
                        break;
                }
            }
        });
    }

    /**
     * Proceeds only when the context is an Activity that is finishing; otherwise it returns, and a
     * non-Activity context throws and is ignored.
     */
    public void showEndPopup(final AdlibManagerCore core, final Context context) {
        try {
            if (isAttached(core) == false || ((Activity)context).isFinishing() == false)
                return;
            boolean dialogShown = ((AdlibManager)core).showMatchingDialog(context, "@exit");
            AdLog.getInstance().debug(getClass(), "showEndDialog : "+dialogShown);
        } catch (Exception e) {
        }
    }

    public void showStartInterstitial(final AdlibManagerCore core, final Context context) {
        try {
            if (isAttached(core) == false)
                return;
            if (startInterstitialEnabled == false)
                return;

            if(((AdlibManager)core).isInterstitialDisplayAllowed() == false){
                // 디스플레이 가능 회수가 넘어서면.
                ((AdlibManager)core).notifyDailyLimitReached();
                return;
            }

            if (AdScheduleManager.getInstance().isScheduled("@start") == false)
                return;

            // Delayed by 500 ms on the calling thread's looper; the flag is cleared inside the
            // task, so it blocks only later calls after the task runs.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startInterstitialEnabled = false;
                    InterstitialActivityLoader loader = new InterstitialActivityLoader(context, core, false, true);
                    loader.loadAtPosition("@start");
                    AdLog.getInstance().debug(getClass(), "showStartIntersitialAd");
                }
            }, 500);
        } catch (Exception e) {
        }
    }

    public void showEndInterstitial(AdlibManagerCore core, Context context) {
        try {
            if (isAttached(core) == false || ((Activity)context).isFinishing() == false)
                return;

            boolean bOpenEndScreen = false;
            if (AdScheduleManager.getInstance().isScheduled("@exit") == true) {
                bOpenEndScreen = ((AdlibManager)core).showInterstitial("@exit");
                AdLog.getInstance().debug(getClass(), "showEndInterstitialAd : "+bOpenEndScreen);
            }
            // 종료 광고를 띄우지 않은 경우 바로 shutdown 한다.
            if(bOpenEndScreen == false) {
                shutdown();
            }
        } catch (Exception e) {
        }
    }

    /**
     * HashMap accepts a null key, so a null media key is stored as well.
     */
    public void registerHandler(String mediaKey, Handler handler) {
        try {
            handlers.put(mediaKey, handler);
        } catch (Exception e) {}
    }

    /**
     * Returns null when no handler is registered for the key.
     */
    public Handler getHandler(String mediaKey) {
        Handler handler = null;
        try {
            if (handlers.containsKey(mediaKey))
                handler = handlers.get(mediaKey);
        } catch (Exception e) {}
        return handler;
    }

    public void loadImage(String url, ImageView imageView) {
        try {
            AdImageLoader.getInstance().displayImage(url, imageView);
        } catch (Exception e) {
            AdLog.getInstance().logException(getClass(), e);
        }
    }

    /**
     * Failures here are dropped without logging, unlike the other image methods.
     */
    public void loadImage(String addr, final ImageView imageView, final ImageLoadListener listener) {
        try {
            AdImageLoader.getInstance().displayImage(addr, imageView, listener);
        } catch (Exception e) {
        }
    }

    public void cancelImageLoad(ImageView imageView) {
        try {
            AdImageLoader.getInstance().cancelDisplay(imageView);
        } catch (Exception e) {
            AdLog.getInstance().logException(getClass(), e);
        }
    }

    /**
     * Takes effect on the next requestConfig whose last applied config has no config_url.
     */
    public void setConfigUrl(String configUrl) {
        this.configUrl = configUrl;
    }
}
