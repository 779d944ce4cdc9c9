/*
 * A WebView built on the application context with JavaScript enabled. On KitKat and later it also
 * turns on contents debugging when AdLog debugging is enabled. destroy() then writes null into the
 * static BrowserFrame field found by reflection when the class loads.
 */
package com.garrinia.adlib.exad.view;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.Field;

import unnamed.AdLog;

/**
 * 웹뷰 destroy에서 리크 제거에 사용됩니다.
 */

public class NonLeakingWebView extends WebView {
    private static Field sConfigCallback;

    static {
        // If the class or field cannot be found, the error is ignored and sConfigCallback stays
        // null, so destroy skips the reset.
        try {
            sConfigCallback = Class.forName("android.webkit.BrowserFrame").getDeclaredField("sConfigCallback");
            sConfigCallback.setAccessible(true);
        } catch (Exception e) {
        }
    }

    public NonLeakingWebView(Context context) {
    	super(context.getApplicationContext());
    	setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
    	this.getSettings().setJavaScriptEnabled(true);
    	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
	    	if(AdLog.getInstance().isDebugEnabled()){
	    		WebView.setWebContentsDebuggingEnabled(true); //디버깅
	    	}
    	}
    }

    @Override
    public void destroy() {
        super.destroy();
        // BrowserFrame.sConfigCallback 클래스 변수를 destroy 시 null 처리해서 memory leak 제거
        try {
            if(sConfigCallback!=null){
                sConfigCallback.set(null, null);
            }
        } catch (Exception e) {
            // A failure to write the field is rethrown unchecked, after super.destroy has already
            // run.
            throw new RuntimeException(e);
        }
    }
}
