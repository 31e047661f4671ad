/*
 * Robolectric tests of MainActivity against a local HTTP server that refuses the settings request
 * and serves one stylesheet. Most tests start the activity, wait for the refusal to show in
 * errorTxt, and then feed a success reply straight into fetchJsonData.onPostExecute. This runs the
 * WebView setup, link routing, loader, cache, refresh, back key, download, file chooser and
 * location code against known settings. Config is static and shared, so the server's port is
 * written into Config.host before each test and the fields tests change are restored after it.
 */
package com.pelnora.app;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String APP_URL = "https://app.example.com/";
    HttpServer server;
    /**
     * Counts requests that reach /style.css, which tells a network fetch from a cache hit.
     */
    int resourceHits;
    MainActivity activity;
    ShadowWebView web;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // refuses every key, as the licence server's stand-in does
        server.createContext("/app_web", exchange -> reply(exchange, "application/json",
                "{\"status\":\"false\",\"msg\":\"Refused " + exchange.getRequestURI().getQuery() + "\"}"));
        server.createContext("/style.css", exchange -> {
            resourceHits++;
            reply(exchange, "text/css", "body{}");
        });
        server.start();
        // Set after start() so the real port is known; the activity adds the query, which the
        // refusal echoes as key=... .
        Config.host = "http://127.0.0.1:" + server.getAddress().getPort() + "/app_web";
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Restores the defaults the other tests rely on: pull-to-refresh and resource caching on,
        // and no custom user agent.
        Config.enablePullToRefresh = "1";
        Config.canCacheResource = "1";
        Config.customUserAgent = "";
    }

    static void reply(HttpExchange exchange, String type, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The length sent is the char count, which matches the bytes written because every body
        // here is ASCII.
        exchange.sendResponseHeaders(200, body.length());
        exchange.getResponseBody().write(body.getBytes(UTF_8));
        exchange.close();
    }

    static MainActivity start() {
        // setup() runs the activity through create, start and resume, so the settings request is
        // already under way when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String awaitError(MainActivity activity) throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 s, idling the main looper each round so the
        // background fetch can post its result; it stops early once errorTxt has any text, and
        // returns "" if none came.
        for (int i = 0; i < 300 && activity.errorTxt.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        return activity.errorTxt.getText().toString();
    }

    // past the refusal, the test hands in its own settings
    void behindCheck(String openExternalUrlOnly) throws InterruptedException {
        activity = start();
        web = shadowOf(activity.webView);
        // Seeing the refusal's msg proves the request reached the server with key set to
        // Config.purchaseKey.
        assertEquals("Refused key=" + Config.purchaseKey, awaitError(activity));
        // Calling onPostExecute directly skips the network and hands in the app URL and domain,
        // partner.example.org as an allowed external host, the external-only flag and an 80
        // percent loader threshold.
        activity.new fetchJsonData().onPostExecute("{\"status\":\"true\",\"app_url\":\"" + APP_URL
                + "\",\"app_domain\":\"app.example.com\",\"app_allowed_external_urls\":\"partner.example.org<=>\","
                + "\"app_open_external_url_only\":\"" + openExternalUrlOnly + "\",\"app_hide_loader_on_percent_loaded\":80}");
    }

    /**
     * A main-frame GET with a user gesture, which is all the client callbacks here read.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    void pullToRefresh() throws Exception {
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read by reflection; this depends on that field's name in the library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.swipeContainer)).onRefresh();
    }

    @Test
    public void settingsFetchEndsOnRefusalOrErrorText() throws Exception {
        behindCheck("1");
        String otherError = activity.getString(R.string.other_error_text);
        // Neither non-JSON nor a status other than "true" is accepted; both show the generic error
        // text.
        for (String reply : new String[]{"<html>garbled</html>", "{\"status\":\"maybe\"}"}) {
            activity.new fetchJsonData().onPostExecute(reply);
            assertEquals(otherError, activity.errorTxt.getText().toString());
        }
        // With the server stopped the request fails, and a fresh activity shows the same generic
        // error.
        server.stop(0);
        assertEquals(otherError, awaitError(start()));

        // A null active network makes Extras.isConnected false; the shadowed service belongs to
        // the application, so the next activity sees it.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity = start();
        String noInternet = activity.getString(R.string.no_internet_text);
        assertEquals(noInternet, activity.errorTxt.getText().toString());
        // Clearing the text first shows that the refresh writes the no-internet text again rather
        // than leaving the old text.
        activity.errorTxt.setText("");
        pullToRefresh();
        assertEquals(noInternet, activity.errorTxt.getText().toString());
    }

    @Test
    public void settingsSetUpTheWebViewAndLoadTheAppUrl() throws Exception {
        Config.customUserAgent = "PelnoraTest/1";
        behindCheck("1");
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        // The user agent is taken from Config.customUserAgent when that is set.
        assertEquals("PelnoraTest/1", activity.webView.getSettings().getUserAgentString());
        assertEquals(APP_URL, web.getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.getSettings().getMixedContentMode());
    }

    @Test
    public void linksOfTheAppStayInsideAndOthersGoOut() throws Exception {
        behindCheck("1");
        // The app URL, a subdomain of app_domain and an allowed external host each return true and
        // are loaded in the WebView itself.
        for (String url : new String[]{APP_URL + "a", "https://m.app.example.com/", "https://partner.example.org/c"}) {
            assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, request(url)));
            assertEquals(url, web.getLastLoadedUrl());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        // notapp.example.com ends with the app's domain but is not a subdomain, and it still goes
        // out, like the mailto link, as an intent carrying the URL.
        for (String url : new String[]{"https://notapp.example.com/", "mailto:team@example.com"}) {
            web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, request(url));
            assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
        }

        // With app_open_external_url_only at 0, any other URL also loads inside and no intent is
        // started.
        behindCheck("0");
        web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, request("https://other.example.net/"));
        assertEquals("https://other.example.net/", web.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loaderFollowsProgressAndPageErrors() throws Exception {
        behindCheck("1");
        WebViewClient client = web.getWebViewClient();
        WebChromeClient chrome = web.getWebChromeClient();
        client.onPageStarted(activity.webView, APP_URL, null);
        // At 79 percent only the bar moves and the WebView stays hidden; 80 meets the threshold
        // and shows it.
        chrome.onProgressChanged(activity.webView, 79);
        assertEquals(79, activity.loader_progress.getProgress());
        assertEquals(View.GONE, activity.webView.getVisibility());
        chrome.onProgressChanged(activity.webView, 80);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());

        client.onPageStarted(activity.webView, APP_URL, null);
        // An error during the load keeps the WebView hidden even at 100 percent, and the error
        // text appears once the page finishes.
        client.onReceivedError(activity.webView, request(APP_URL), null);
        chrome.onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, activity.webView.getVisibility());
        client.onPageFinished(activity.webView, APP_URL);
        assertEquals(activity.getString(R.string.other_error_text), activity.errorTxt.getText().toString());
    }

    @Test
    public void resourcesAreFetchedOnceThenServedFromTheCache() throws Exception {
        behindCheck("1");
        WebViewClient client = web.getWebViewClient();
        // The path ends in .css, so the request counts as a cacheable resource.
        String css = "http://127.0.0.1:" + server.getAddress().getPort() + "/style.css";
        // Both intercepts get the stylesheet, but only the first reaches the server; the second is
        // answered from the disk cache, so resourceHits stays at 1.
        for (int i = 0; i < 2; i++) {
            WebResourceResponse response = client.shouldInterceptRequest(activity.webView, request(css));
            assertEquals("text/css", response.getMimeType());
            assertEquals("body{}", new String(response.getData().readAllBytes(), UTF_8));
        }
        assertEquals(1, resourceHits);
        // With caching off the client returns null and leaves the load to the WebView.
        Config.canCacheResource = "0";
        assertNull(client.shouldInterceptRequest(activity.webView, request(css)));
    }

    @Test
    public void pullToRefreshReloadsOrFetchesTheSettingsAgain() throws Exception {
        // Before any settings are accepted, a refresh repeats the settings request, which the
        // server refuses again.
        activity = start();
        String refusal = awaitError(activity);
        activity.errorTxt.setText("");
        pullToRefresh();
        assertEquals(refusal, awaitError(activity));

        behindCheck("1");
        // Once the app URL is loaded, a refresh reloads the WebView instead.
        pullToRefresh();
        assertEquals(1, web.getReloadInvocations());
        // A new activity is started to pick up the changed flag.
        Config.enablePullToRefresh = "0";
        assertFalse(start().swipeContainer.isEnabled());
    }

    @Test
    public void backKeyGoesBackInHistoryElseFinishes() throws Exception {
        behindCheck("1");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back goes through WebView history while there is some, and finishes the activity only
        // when there is none.
        web.setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadsGoOutAsView() throws Exception {
        behindCheck("1");
        // The arguments are URL, user agent, content disposition, MIME type and content length.
        web.getDownloadListener().onDownloadStart(APP_URL + "a.pdf", "", "", "", 1);
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(APP_URL + "a.pdf", out.getDataString());
        // checkActivities(true) makes starting an intent with no handler throw, so the blob:
        // download below passes only if no such exception escapes the activity.
        shadowOf(activity.getApplication()).checkActivities(true);
        web.getDownloadListener().onDownloadStart("blob:" + APP_URL + "1", "", "", "", 1);
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() throws Exception {
        // the system WebView's part of FileChooserParams.parseResult, which the host lacks
        Class<?> statics = Class.forName("android.webkit.WebViewFactoryProvider$Statics");
        Object parser = Proxy.newProxyInstance(statics.getClassLoader(), new Class<?>[]{statics},
                (proxy, method, args) -> args[1] == null ? null : new Uri[]{((Intent) args[1]).getData()});
        Class<?> provider = Class.forName("android.webkit.WebViewFactoryProvider");
        Field instance = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance");
        instance.setAccessible(true);
        // Every provider method answers with the parser, which covers the lookup parseResult
        // makes.
        instance.set(null, Proxy.newProxyInstance(provider.getClassLoader(), new Class<?>[]{provider},
                (proxy, method, args) -> parser));
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };
        try {
            behindCheck("1");
            WebChromeClient chrome = web.getWebChromeClient();
            List<Uri[]> answers = new ArrayList<>();
            // answers::add records whatever the activity hands to the page's callback.
            chrome.onShowFileChooser(activity.webView, answers::add, params);
            assertEquals(100, shadowOf(activity).getNextStartedActivityForResult().requestCode);
            Uri picked = Uri.parse("content://files/1");
            // A picked file arrives as a one-element array, and the cancelled second pick is
            // answered with null.
            activity.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(picked));
            chrome.onShowFileChooser(activity.webView, answers::add, params);
            activity.onActivityResult(100, Activity.RESULT_CANCELED, null);
            assertArrayEquals(new Uri[]{picked}, answers.get(0));
            assertNull(answers.get(1));
        } finally {
            // The factory field is static, so it is cleared for later tests.
            instance.set(null, null);
        }
    }

    @Test
    public void locationPromptAsksForThePermissionThenAllowsTheOrigin() throws Exception {
        behindCheck("1");
        WebChromeClient chrome = web.getWebChromeClient();
        List<String> allowed = new ArrayList<>();
        // Records the origin joined with the allow flag for each answered prompt.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed.add(origin + allow);
        chrome.onGeolocationPermissionsShowPrompt(APP_URL, callback);
        // Without the permission, the prompt requests it with code 44 and does not call back.
        assertEquals(44, shadowOf(activity).getLastRequestedPermission().requestCode);
        // loadDataWithBaseURL sets the WebView's current URL without calling loadUrl, so a later
        // last-loaded URL shows the result handler loaded the current page again.
        activity.webView.loadDataWithBaseURL(null, "", null, null, APP_URL + "map"); // the page shown now
        activity.onRequestPermissionsResult(44, new String[0], new int[0]);
        assertEquals(APP_URL + "map", web.getLastLoadedUrl());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt(APP_URL, callback);
        // Once fine location is granted, the prompt allows the origin at once, and the earlier
        // denied path added no entry.
        assertEquals(List.of(APP_URL + true), allowed);
    }
}
