/*
 * Shared constants for the ad SDK: mode flags, inventory and request codes, status and error
 * codes, network timeouts and intervals, config endpoints, layout modes, bundled asset paths and
 * the preferences name.
 */
package com.garrinia.adlib.platform;

/**
 * This 클래스는 각 광고에서 사용되는 constants를 정의합니다.
 */
public class AdlibAdConstants {

    /**
     * This version of the ADSDK.
     */

    public static final String ADLIB_SDK_VERSION = "1.0.2";

    /**
     * The banner's loader receives DEMO_MODE when the manager is in test mode and LIVE_MODE
     * otherwise.
     */
    public static final int LIVE_MODE = 0;
    public static final int DEMO_MODE = 1;

    /**
     * AD Type 설정 값
     */
    public static final int BANNER_INVENTORY = 1;
    public static final int INTERSTITIAL_INVENTORY = 2;
    public static final int HALF_INVENTORY = 3;

    /**
     * onAdResult applies a banner viewability config only when it is given this type.
     */
    public static final int EXCHANGE_AD_TYPE = 0x01;

    public static final int AD_SDK_LOADING = 0;
    
    /*
	 * 광고 오류 상수 값.
	 */
	public static final int AD_SDK_ERROR = 100;
	/**
	 * Error codes are grouped by hundreds: 1xx SDK, 2xx no ad or no query, 3xx network, 4xx data,
	 * 9xx internal.
	 */
	public static final int NO_AD = 200;
	public static final int NO_QUERY = 201;
	public static final int NETWORK_ERROR = 300;
	public static final int NETWORK_TIMEOUT_ERROR = 301;
	public static final int DATA_ERROR = 400;
    public static final int INTERNAL_ERROR = 900;
    
	public static final int HTTP_CONNECTION_TIMEOUT = 1000;
	public static final int HTTP_READ_TIMEOUT = 1000;
	public static final int RESOURCE_CONNECTION_TIMEOUT = 1000;
	public static final int RESOURCE_READ_TIMEOUT = 30000;

	public static int[] NETWORK_INTERVAL = {20,40,90,150};
	
    /**
     * AD REQUEST CODE 설정 값
     */
    public static final int REQ_BANNER_EXCHANGE_AD = 0x14;
    /**
     * The banner's adList stores request codes as decimal strings. REQ_BANNER_EXCHANGE_AD is 0x14,
     * so its entry is "20", and it is the only code tryLoadAd accepts.
     */
    public static final int REQ_INTERSTITIAL_EXCHANGE_AD = 0x15;

    public static String CONFIG_URL = "https://gwk.adserver.example/ad/config/init";
    public static String CONFIG_URL_ALPHA = "https://alpha-gwx.adserver.example/ad/config/init";
    
	/**
	 * 광고 배너 적용 타입 설정 값
	 */
    public static final int DIALOG_LOADING_FAILED = -4;
    public static final int DIALOG_LOADING_SUCCESS = 4;

    public static final int FULL_MODE = 0;
    public static final int FULL_PADDING_MODE = 1;
    public static final int NORMAL_MODE = 2;
    public static final int NORMAL_DIALOG_MODE = 3;
    public static final int NORMAL_VIEWGROUP_MODE = 4;
    public static final int RTB_MODE = 5;
    public static final int MATCH_PARENT_MODE = 6;

    /**
     * 이미지
     */
	public static final String BANNER_BG_IMG = "assets://adlib/adlib_banner_bg.png";
	public static final String INTERS_BTN_CLOSE_IMG = "assets://adlib/adlib_btn_close.png";

    public static final String PREFERENCE_NAME = "com.adlibr";
}
