/*
 * Static settings shared by App and the activities; the "1"/"0" string flags are compared with
 * contentEquals, so any value other than "1" counts as off.
 */
package com.pelnora.app;

public class Config {

    public static String host = "https://www.appilix.com/app_web";
    static String purchaseKey = "YOUR_PURCHASE_KEY";
    static Boolean isDarkStatusBarIcon = true; //false | true
    static String displaySplash = "1"; //1 | 0
    /**
     * SplashActivity parses this as milliseconds; a non-numeric value makes it open the main
     * screen at once.
     */
    static String splashTimeout = "3000"; //edit timeout here, 3000 = 3 seconds
    static String canCacheResource = "1"; //1 | 0
    static String customUserAgent = "";
    static String loaderStyle = "loader_circle"; //loader_none | loader_circle | loader_shimmer
    static String displayProgress = "0"; //1 | 0
    static String bannerAdUnitId = "";
    static String enablePullToRefresh = "1"; //1 | 0
}
