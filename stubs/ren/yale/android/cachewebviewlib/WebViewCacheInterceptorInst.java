/* Stand-in for the WebView resource-cache library (see WebViewCacheInterceptor): the app-wide instance. */
package ren.yale.android.cachewebviewlib;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public class WebViewCacheInterceptorInst {

    private static final WebViewCacheInterceptorInst INSTANCE = new WebViewCacheInterceptorInst();
    private WebViewCacheInterceptor interceptor;

    public static WebViewCacheInterceptorInst getInstance() {
        return INSTANCE;
    }

    public void init(WebViewCacheInterceptor.Builder builder) {
        interceptor = builder.build();
    }

    public void loadUrl(WebView webView, String url) {
        webView.loadUrl(url);
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        return interceptor == null ? null : interceptor.interceptRequest(request.getMethod(), request.getUrl().toString());
    }

    public WebResourceResponse interceptRequest(String url) {
        return interceptor == null ? null : interceptor.interceptRequest("GET", url);
    }
}
