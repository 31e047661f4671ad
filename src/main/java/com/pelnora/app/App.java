/*
 * Registers the WebView resource cache interceptor once, when the application process starts, but
 * only when the cache flag in Config is exactly "1".
 */
package com.pelnora.app;

import android.app.Application;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptor;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        if (Config.canCacheResource.contentEquals("1")) {
            WebViewCacheInterceptorInst.getInstance().init(
                    new WebViewCacheInterceptor.Builder(this));
        }
    }
}
