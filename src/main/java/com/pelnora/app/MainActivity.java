/*
 * Shows a remote web app in a WebView, driven by a configuration fetched at startup. onCreate
 * picks the loader layout and sets up pull-to-refresh, then, if the device is online, runs
 * fetchJsonData, which requests Config.host with the purchase key. On a "true" status,
 * fetchJsonData configures the WebView, stores the link policy and the allowed domains, and loads
 * app_url, directly or through the cache interceptor. WebViewClientCustom then keeps allowed links
 * inside the WebView and sends the others to external apps. Its page callbacks switch among three
 * screen states (loading, page, error) through showLoader, hideLoader and showError, using the
 * shared errorOccurred flag.
 */
package com.pelnora.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelnora.app.views.WebChromeClientCustom;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

public class MainActivity extends AppCompatActivity{

    /**
     * Set in onCreate to the most recently created activity; getInstance returns null before any
     * has been created.
     */
    private static MainActivity instance;
    Context context = this;
    Activity activity = this;
    WebView webView;
    public ProgressBar loader_progress;
    WebChromeClientCustom mWebChromeClient;
    ViewStub loaderView;
    LinearLayout errorView;
    TextView errorTxt;
    SwipeRefreshLayout swipeContainer;
    /**
     * Set by the onReceivedError overloads and cleared in onPageStarted; onPageFinished reads it
     * to choose between the page and the error view.
     */
    public boolean errorOccurred = false;
    /**
     * Overwritten by the server's app_open_external_url_only value; while it is "1",
     * canOpenLinkInApp keeps only allowed domains inside the WebView.
     */
    String appOpenExternalUrlOnly = "1";
    /**
     * Filled in onPostExecute with app_domain followed by the non-blank entries of
     * app_allowed_external_urls; each entry matches itself and its subdomains.
     */
    List<String> allowedExternalURLs = new ArrayList<>();
    /**
     * Percentage threshold received as app_hide_loader_on_percent_loaded; it stays 100 until a
     * successful response arrives.
     */
    public int hideLoaderOnPercentLoaded = 100;

    public static MainActivity getInstance(){
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Extras.updateStatusBar(activity);
        setContentView(R.layout.activity_main);

        instance = this;

        swipeContainer = findViewById(R.id.swipeContainer);
        loader_progress = findViewById(R.id.loader_progress);
        if (Config.displayProgress.contentEquals("1")) {
            // for progressbar on progress mode. otherwise on indeterminate mode
            Drawable progressDrawable = loader_progress.getProgressDrawable().mutate();
            // The drawable was mutated just above, so this colour filter tints only this bar's
            // copy and not other views that share the same drawable resource.
            progressDrawable.setColorFilter(ContextCompat.getColor(context, R.color.progressBGColor), PorterDuff.Mode.SRC_IN);
            loader_progress.setProgressDrawable(progressDrawable);
            loader_progress.setVisibility(View.VISIBLE);
        } else {
            loader_progress.setVisibility(View.GONE);
        }

        loaderView = findViewById(R.id.loader_layout);
        // A ViewStub can be inflated only once, so the layout must be chosen before inflate(); any
        // loaderStyle other than loader_none or loader_circle falls through to the shimmer layout.
        if (Config.loaderStyle.contentEquals("loader_none")) {
            loaderView.setLayoutResource(R.layout.loader_none);
        } else if (Config.loaderStyle.contentEquals("loader_circle")) {
            loaderView.setLayoutResource(R.layout.loader_circle);
        } else {
            loaderView.setLayoutResource(R.layout.loader_shimmer);
        }
        // loaderView still points at the stub after inflation; ViewStub passes its later
        // setVisibility calls on to the inflated loader layout.
        loaderView.inflate();

        errorView = findViewById(R.id.error);
        errorTxt = findViewById(R.id.errorTxt);

        webView = findViewById(R.id.webView);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh reloads the current page when one exists; while the WebView has no URL
                // yet, for example because the config fetch failed, it runs the config fetch again
                // instead.
                if (Extras.isConnected(context)){
                    showLoader();
                    if (webView != null && webView.getUrl() != null) {
                        webView.reload();
                    } else {
                        new fetchJsonData().execute();
                    }
                } else {
                    showError(getString(R.string.no_internet_text));
                }
            }
        });

        // The listener is attached either way; disabling the container only stops the pull gesture
        // from triggering it.
        if (Config.enablePullToRefresh.contentEquals("1")) {
            swipeContainer.setEnabled(true);
        } else {
            swipeContainer.setEnabled(false);
        }

        // Without a connection the no-internet message is shown and nothing is fetched; if
        // enabled, pull-to-refresh is the way to retry.
        if (Extras.isConnected(this)){
            new fetchJsonData().execute();
        } else {
            showError(getString(R.string.no_internet_text));
        }
    }

    /**
     * Enters the loading state. With loader_none the WebView's visibility is left as it was, so
     * the page stays visible if it was showing.
     */
    public void showLoader() {
        swipeContainer.setRefreshing(false);
        errorView.setVisibility(View.GONE);
        if (!Config.loaderStyle.contentEquals("loader_none")) {
            loaderView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        }
        if (Config.displayProgress.contentEquals("1")) {
            loader_progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the page. It is reached from onPageFinished only when no main-frame error was recorded
     * since the page started loading.
     */
    public void hideLoader() {
        swipeContainer.setRefreshing(false);
        webView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        if (!Config.loaderStyle.contentEquals("loader_none")) {
            loaderView.setVisibility(View.GONE);
        }
        if (Config.displayProgress.contentEquals("1")) {
            loader_progress.setVisibility(View.GONE);
        }
    }

    /**
     * Every state switch clears the refresh spinner first, so a failed pull-to-refresh does not
     * leave it spinning over the error message.
     */
    public void showError(String msg) {
        swipeContainer.setRefreshing(false);
        errorView.setVisibility(View.VISIBLE);
        errorTxt.setText(msg);
        webView.setVisibility(View.GONE);
        if (!Config.loaderStyle.contentEquals("loader_none")) {
            loaderView.setVisibility(View.GONE);
        }
        if (Config.displayProgress.contentEquals("1")) {
            loader_progress.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Back steps through the WebView history first and finishes the activity only
                    // when none is left; the event is consumed either way, so super never handles
                    // Back.
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                    return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns a file-chooser result to the page through the callback stored in
     * WebChromeClientCustom. Lollipop and newer use request code 100 and the FileChooserParams
     * result parser; older releases use code 1 and a single Uri. Each callback is cleared after
     * use, so it is answered only once.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(requestCode == 100 && mWebChromeClient.uploadMessage != null) {
                mWebChromeClient.uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                mWebChromeClient.uploadMessage = null;
            }
        } else {
            if(requestCode == 1 && mWebChromeClient.mUploadMessage != null) {
                // A cancelled chooser or one without data is reported as null, so the page's
                // pending request still completes.
                Uri result =intent == null || resultCode != RESULT_OK ? null : intent.getData();
                mWebChromeClient.mUploadMessage.onReceiveValue(result);
                mWebChromeClient.mUploadMessage = null;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 44 reloads the current URL whatever the grant results are.
        switch (requestCode) {
            case 44: {
                webView.loadUrl(webView.getUrl()); // should reload page to activate change on webview
            }
        }
    }

    /**
     * Fetches the app configuration on a background thread; onPreExecute and onPostExecute run on
     * the UI thread, so they can change the views directly.
     */
    class fetchJsonData extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoader();
        }

        @Override
        protected String doInBackground(String... args) {
            return Extras.executeGet(Config.host+"?key="+Config.purchaseKey);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Any exception while parsing the response or reading a key ends in the catch
                // block below, which shows the generic error.
                JSONObject jsonObj = new JSONObject(result);

                String status = jsonObj.getString("status");
                // The status is compared as a string: "false" shows the server's own msg, "true"
                // sets up and loads the page, and any other value shows the generic error.
                if (status.contentEquals("false")) {
                    showError(jsonObj.getString("msg"));
                } else if (status.contentEquals("true")) {
                    // The WebView gets its clients and settings only here, so getUrl() stays null
                    // until a successful response, and pull-to-refresh keeps refetching the config
                    // until then.
                    mWebChromeClient = new WebChromeClientCustom(activity);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    webView.setWebChromeClient(mWebChromeClient);
                    webView.setWebViewClient(new WebViewClientCustom());
                    webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                    webView.getSettings().setDomStorageEnabled(true);
                    webView.setScrollbarFadingEnabled(false);
                    webView.getSettings().setUseWideViewPort(true);
                    webView.getSettings().setLoadWithOverviewMode(true);
                    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                    webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                    if (Config.customUserAgent.trim().length() > 0) {
                        webView.getSettings().setUserAgentString(Config.customUserAgent);
                    }
                    // Downloads are handed to whichever app handles ACTION_VIEW for the URL; if no
                    // app can, the exception is swallowed and nothing happens.
                    webView.setDownloadListener(new DownloadListener() {
                        @Override
                        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            try {
                                startActivity(intent);
                            } catch (Exception e) {}
                        }
                    });

                    // getInt and getString throw when a key is absent, so a response missing any
                    // of these keys ends in the generic error, even though the WebView has already
                    // been configured.
                    hideLoaderOnPercentLoaded = jsonObj.getInt("app_hide_loader_on_percent_loaded");
                    appOpenExternalUrlOnly = jsonObj.getString("app_open_external_url_only");
                    allowedExternalURLs.add(jsonObj.getString("app_domain"));
                    String allowedExternalURLsStr = jsonObj.getString("app_allowed_external_urls");
                    // Extra domains arrive as one string joined by "<=>". For example "a.com<=>
                    // <=>b.org" splits into "a.com", " " and "b.org", and the blank middle entry
                    // is skipped. Kept entries are not trimmed here; isSameOrSubDomain trims them
                    // when comparing.
                    String[] externalURLs = allowedExternalURLsStr.split("<=>");
                    for (String externalURL : externalURLs) {
                        if (externalURL.trim().length() > 0) {
                            allowedExternalURLs.add(externalURL);
                        }
                    }

                    // The same cache-or-direct choice is made for every in-app link in
                    // shouldOverrideUrlLoading, so all pages of the app take one loading path.
                    if (Config.canCacheResource.contentEquals("1")) {
                        WebViewCacheInterceptorInst
                                .getInstance()
                                .loadUrl(webView, jsonObj.getString("app_url"));
                    } else {
                        webView.loadUrl(jsonObj.getString("app_url"));
                    }
                } else {
                    showError(getString(R.string.other_error_text));
                }
            } catch (final Exception e) {
                e.printStackTrace();
                showError(getString(R.string.other_error_text));
            }
        }
    }

    /**
     * Connects the WebView's navigation and page-state callbacks to the activity's link policy,
     * the errorOccurred flag and the loader and error methods.
     */
    class WebViewClientCustom extends WebViewClient {

        /**
         * Returns true when the URL should stay in the WebView. If the restriction flag is not
         * "1", every URL stays. Otherwise the domain returned by Extras.getDomainName must match
         * at least one allowed entry.
         */
        public boolean canOpenLinkInApp (String url) {
            if (appOpenExternalUrlOnly.contentEquals("1")) {
                String urlDomain = Extras.getDomainName(url);
                for (String domainName : allowedExternalURLs) {
                    if(isSameOrSubDomain(urlDomain, domainName)) {
                        return true;
                    }
                }
                return false;
            } else {
                return true;
            }
        }

        /**
         * Compares case-insensitively after dropping one leading dot from the allowed entry. For
         * example ".Example.com" becomes "example.com", which matches "example.com" and
         * "shop.example.com" but not "badexample.com", because the suffix must follow a dot. An
         * entry that is empty after trimming matches nothing.
         */
        private boolean isSameOrSubDomain(String host, String domainName) {
            String h = host.trim().toLowerCase(Locale.ROOT);
            String d = domainName.trim().toLowerCase(Locale.ROOT);
            if (d.startsWith(".")) {
                d = d.substring(1);
            }
            if (d.isEmpty()) {
                return false;
            }
            return h.equals(d) || h.endsWith("." + d);
        }

        //above Android N
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            // Returning true means the WebView never navigates on its own. Allowed URLs are loaded
            // again by this code, through the interceptor when caching is on. All others go to an
            // external app, and nothing happens if none can open them.
            if (canOpenLinkInApp(request.getUrl().toString())) {
                if (Config.canCacheResource.contentEquals("1")) {
                    WebViewCacheInterceptorInst
                            .getInstance()
                            .loadUrl(webView, request.getUrl().toString());
                } else {
                    webView.loadUrl(request.getUrl().toString());
                }
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString())));
                } catch (Exception e) {}
            }
            return true;
        }

        //below Android N
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Same routing as the request-based overload, for platform versions that call this
            // older String form.
            if (canOpenLinkInApp(url)) {
                if (Config.canCacheResource.contentEquals("1")) {
                    WebViewCacheInterceptorInst
                            .getInstance()
                            .loadUrl(webView, url);
                } else {
                    webView.loadUrl(url);
                }

            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {}
            }
            return true;
        }

        // for above Android 5
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // With caching on, every request, including sub-resources and not only pages, is
            // passed to the cache interceptor, and its response is returned as is.
            if (Config.canCacheResource.contentEquals("1")) {
                return WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
            }
            return super.shouldInterceptRequest(view, request);
        }

        // below Android 5
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Older-platform form of the same interception, keyed only by the URL string.
            if (Config.canCacheResource.contentEquals("1")) {
                return WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Clearing the flag here ties it to the current page load; otherwise an error from an
            // earlier page would keep the error view showing.
            errorOccurred = false;
            showLoader();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // onPageFinished also fires after a failed load, so the flag decides the final state:
            // the page or the generic error.
            if (!errorOccurred) {
                hideLoader();
            } else {
                showError(getString(R.string.other_error_text));
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This legacy callback reports failures of the main resource, so it sets the flag
            // without checking the request.
            errorOccurred = true;
        }
        // for Android 6 and above
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Sub-resource failures, such as a missing image, are ignored; only a main-frame error
            // switches the screen to the error view.
            if(request.isForMainFrame()){
                errorOccurred = true;
            }
        }
    }

}
