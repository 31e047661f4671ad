/*
 * Static helpers the app's activities share. One adds the light-status-bar flag to a window when
 * the Config flag asks for dark icons, and one reports whether a network is usable. Another reads
 * a whole HTTP reply body into one string, and the last takes the host out of a link. None of them
 * keeps state between calls.
 */
package com.pelnora.app;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;

import java.net.URL;
import java.util.Scanner;

public class Extras {

    public static void updateStatusBar(Activity activity) {
        if (Config.isDarkStatusBarIcon) {
            View decorView = activity.getWindow().getDecorView();
            // ORs the flag into the current bits, so flags set elsewhere stay; when the Config
            // flag is false nothing is cleared.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network, which counts as not
        // connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    // the reply's body, or null when the request fails
    public static String executeGet(String url) {
        // The \\A delimiter matches only the start of input, so next() returns the whole stream as
        // one token; an empty body has no token and gives "". Closing the scanner also closes the
        // URL's stream.
        try (Scanner body = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A")) {
            return body.hasNext() ? body.next() : "";
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // the URL's host, or "" for a link with none (mailto:, tel:)
    public static String getDomainName(String url) {
        String host = Uri.parse(url).getHost();
        return host == null ? "" : host;
    }
}
