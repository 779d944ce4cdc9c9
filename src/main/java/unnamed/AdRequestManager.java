/*
 * Turns an ad request described by a JSONObject into an HTTP POST and reports the outcome to the
 * AdRequestCallback stored inside that same object. requestAd builds the query from the platform's
 * common parameters plus the request fields, hashes the full URL into a cache key, and either
 * answers from the shared cache or sends the request with a Handler that receives the result. The
 * handler and storeResult write error statuses back into the cache, where network errors step
 * through NETWORK_INTERVAL. setContext should be called first, since its context is passed when
 * building the common parameters.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.garrinia.adlib.platform.AdlibAdConstants;

import java.util.Date;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class AdRequestManager {

    public static AdRequestManager instance;
    public Context context = null;
    
    // 응답 결과값과 캐시 만료시간 관리용
    // key값은 URL 주소와 파라메터 구성 전체를 md5로 인코딩한 값
    public Hashtable<String, CacheEntry> cache = new Hashtable<String, CacheEntry>();

    public static AdRequestManager getInstance() {
        if (instance == null) {
            instance = new AdRequestManager();
        }
        return instance;
    }

    public void setContext(Context adContext) {
        context = adContext;
    }

    /**
     * Required keys are url, mediaKey, type, prod, width, height, eClient, eLoad, eAuto and
     * adListener (the callback object itself); isHouseAd is optional. A missing required key
     * throws and ends in the catch at the bottom, which reports AD_SDK_ERROR.
     */
    public void requestAd(final JSONObject json) {

        try {
            // 결과 콜백
            final AdRequestCallback adListener = (AdRequestCallback)json.get("adListener");

            // URL
            final String url = json.getString("url");
            // 매체키(media key)
            final String mediaKey = json.getString("mediaKey");
            // 광고 타입
            final int type = json.getInt("type");
            // 제품 코드
            final int prod = json.getInt("prod");
            // 가로 사이즈
            final int width = json.getInt("width");
            // 세로 사이즈
            final int height = json.getInt("height");

            // 예외 처리
            if (url == null) return;
            if (mediaKey == null) return;
            if (adListener == null) return;

            // parameter 설정
            Uri.Builder uriBuilder = AdPlatform.getInstance().buildCommonParams(context);
            uriBuilder.appendQueryParameter("key", mediaKey);
            uriBuilder.appendQueryParameter("type", String.valueOf(type));
            uriBuilder.appendQueryParameter("prod", String.valueOf(prod));
            uriBuilder.appendQueryParameter("width", String.valueOf(width));
            uriBuilder.appendQueryParameter("height", String.valueOf(height));
            // house=Y is added only when isHouseAd is present, non-null and true.
            if (!json.isNull("isHouseAd")) {
                if (json.getBoolean("isHouseAd")) {
                    uriBuilder.appendQueryParameter("house", "Y");
                }
            }
            uriBuilder.appendQueryParameter("e_client", json.getString("eClient"));
            uriBuilder.appendQueryParameter("e_load", json.getString("eLoad"));
            uriBuilder.appendQueryParameter("e_auto", json.getString("eAuto"));

            // fullUrl serves only as the cache key, so requests that differ in any parameter,
            // common ones included, get separate cache entries.
            String fullUrl = url + "?" + uriBuilder.build().getEncodedQuery();

            AdLog.getInstance().debug(this.getClass(), "send() url >> " + url);

            // md5 인코딩
            final String cacheKey = AdPlatform.getInstance().md5(fullUrl);

            // The no-argument Handler binds to the calling thread's Looper, so requestAd must run
            // on a thread that has one; otherwise the constructor throws and the caller gets
            // AD_SDK_ERROR.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    AdRequestCallback adListener = null;
                    try {
                        adListener = (AdRequestCallback)json.get("adListener");
                    } catch (JSONException e) {
                    }

                    switch (msg.what) {
                        // Network failure: caching NETWORK_ERROR lets identical requests be
                        // answered from the cache for the current back-off interval.
                        case 1:
                            AdLog.getInstance().debug(this.getClass(), "HTTP Connection : Error - " + (msg.obj!=null?msg.obj.toString():""));
                            storeResult(cacheKey, AdlibAdConstants.NETWORK_ERROR);
                            if (adListener != null) adListener.onStatusCode(AdlibAdConstants.NETWORK_ERROR);
                            break;
                        case 2:
                            AdLog.getInstance().debug(this.getClass(), "HTTP Connection : Success");

                            String body = (String)msg.obj;
                            try {
                                JSONObject responseJSON = new JSONObject(body);
                                // A missing result, or a missing data field when result is "0",
                                // throws and is reported as DATA_ERROR; any other result falls
                                // through to NO_AD.
                                if (responseJSON.getString("result").equals("0")) {
                                    // 광고 데이터 존재 여부
                                    JSONObject jsonObject = responseJSON.getJSONObject("data");
                                    // The value is discarded, but a missing or non-numeric
                                    // interval still throws and turns the response into
                                    // DATA_ERROR.
                                    jsonObject.getInt("interval");

                                    // count가 1인 경우에만 광고 데이터를 전달
                                    if (!jsonObject.isNull("count")) {
                                        int count = jsonObject.getInt("count");

                                        if (count == 1) {
                                            // 광고 데이터 있음
                                            if (adListener == null) {
                                                return;
                                            }
                                            try {
                                                // A listener exception here falls through to NO_AD;
                                                // on success nothing is cached, so the next
                                                // identical request goes to the server again.
                                                adListener.onDataReceived(jsonObject);
                                                return;
                                            } catch (Exception e1) {
                                                // 전달에 실패하면 아래 상태 코드로 알림
                                            }
                                        }
                                    }
                                }

                                if (adListener != null) {
                                    // NO_AD, like a delivered ad, is not stored in the cache.
                                    adListener.onStatusCode(AdlibAdConstants.NO_AD);
                                }

                            } catch (Exception e) {
                                AdLog.getInstance().error(this.getClass(), "[Receive Data Parsing Error] e:" + e + ", msg:" + e.getMessage());
                                // Stored with CacheEntry's default ttl of 60 seconds, so identical
                                // requests get DATA_ERROR from the cache for that long.
                                storeResult(cacheKey, AdlibAdConstants.DATA_ERROR);
                                if (adListener != null) adListener.onStatusCode(AdlibAdConstants.DATA_ERROR);
                            }

                            break;
                    }
                }
            };

            // 캐시된 응답 코드가 유효하면 서버 요청 없이 바로 전달
            boolean isCacheData = false;
            if (cache.containsKey(cacheKey)) {
                CacheEntry cachedResponse = cache.get(cacheKey);
                Date now = new Date();
                // Both branches drop a noCache entry and the request goes to the server;
                // storeResultWithExpiry never creates such entries.
                if (cachedResponse.noCache) {
                    if (cachedResponse.timestamp.getTime() < (now.getTime() - (cachedResponse.noCacheTtl * 1000L))) {
                        cache.remove(cacheKey);
                    } else {
                        cache.remove(cacheKey);
                    }
                } else {
                    // 300인 경우는 NETWORK_INTERVAL 단계별 시간 동안 캐시된 값을 사용
                    if (cachedResponse.status == AdlibAdConstants.NETWORK_ERROR) {
                        // An expired network-error entry is kept rather than removed, so when the
                        // next request fails too, storeResultWithExpiry reads its intervalIndex
                        // and moves to the next step.
                        if (cachedResponse.timestamp.getTime() >= (now.getTime() - (AdlibAdConstants.NETWORK_INTERVAL[cachedResponse.intervalIndex] * 1000L))) {
                            isCacheData = true;
                            // Cached statuses are delivered synchronously on the caller's thread,
                            // unlike server results, which arrive through the handler.
                            adListener.onStatusCode(cachedResponse.status);
                        }
                    } else {
                        // Example: ttl 60 and stored at time 0 ms; at 60000 ms the test 0 < 0 is
                        // false and the entry is still used, at 60001 ms it is removed and the
                        // server is asked.
                        if (cachedResponse.timestamp.getTime() < (now.getTime() - (cachedResponse.ttl * 1000L))) {
                            cache.remove(cacheKey);
                        } else {
                            isCacheData = true;
                            adListener.onStatusCode(cachedResponse.status);
                        }
                    }
                }
            }

            // 서버 요청
            if (!isCacheData) new HttpRequest(handler).request(url, uriBuilder, HttpRequest.HttpMethod.POST);
        } catch (Exception e) {
            try {
                // The listener is read again here because the failure may have happened before
                // adListener was assigned.
                AdRequestCallback callback = (AdRequestCallback)json.get("adListener");
                if (callback != null) {
                    callback.onStatusCode(AdlibAdConstants.AD_SDK_ERROR);
                }
            } catch (Exception e1) {
            }
            AdLog.getInstance().error(this.getClass(), "[send] e:" + e + ", msg:" + e.getMessage());
        }
    }

    /*
    결과 status를 캐시에 저장
     */
    public final void storeResult(String key, int status) {
        // Passing -1 keeps the entry's default ttl of 60 seconds.
        storeResultWithExpiry(key, status, -1);
    }

    /**
     * Replaces the entry for key. A ttl of zero or less keeps CacheEntry's own ttl.
     */
    public final void storeResultWithExpiry(String key, int status, int ttl) {
        try {
            if (cache == null) {
                cache = new Hashtable<String, CacheEntry>();
            }

            // Each call replaces the whole entry; from the previous entry only intervalIndex is
            // carried over, and only for NETWORK_ERROR.
            CacheEntry cachedResponse = new CacheEntry();

            cachedResponse.noCache = false;
            cachedResponse.status = status;
            cachedResponse.message = null;
            cachedResponse.timestamp = new Date();

            if (ttl > 0) {
                cachedResponse.ttl = ttl;
            }

            // status가 300인 경우는 기존 캐시의 interval 단계를 다음 단계로 올림(마지막 단계 다음은 처음으로)
            if (status == AdlibAdConstants.NETWORK_ERROR) {
                // 기존 캐시 데이터 가져옴
                CacheEntry oldCacheData = cache.get(key);
                // With no earlier entry the index stays 0, so the first failure uses the first
                // interval.
                if (oldCacheData != null) {
                    int networkIntervalTerm = oldCacheData.intervalIndex;
                    // Example with a three-element array: successive failures get indices 0, 1, 2,
                    // then 0 again.
                    if (networkIntervalTerm < (AdlibAdConstants.NETWORK_INTERVAL.length - 1)) {
                        cachedResponse.intervalIndex = networkIntervalTerm + 1;
                    } else {
                        cachedResponse.intervalIndex = 0;
                    }

                }
            }

            // put is the last step, so a failure anywhere above leaves the previous entry
            // untouched.
            cache.put(key, cachedResponse);
        } catch (Exception e) {
        }
    }
}
