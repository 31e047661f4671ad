/*
 * WebView chrome callbacks that report page progress, file picks and location prompts back to the
 * activity. Progress goes to MainActivity's static instance, which moves its bar and hides the
 * loader once the configured percentage is reached, unless an error has been flagged. A file pick
 * is started with startActivityForResult, and the pending callback waits in a public field until
 * the result handler answers it. A location prompt is granted at once only when fine location is
 * already held; otherwise the runtime permission is requested.
 */
package com.pelnora.app.views;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelnora.app.MainActivity;

public class WebChromeClientCustom extends WebChromeClient {

    private final Activity activity;
    public ValueCallback<Uri[]> uploadMessage;
    public ValueCallback<Uri> mUploadMessage;

    public WebChromeClientCustom(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Goes through MainActivity's static instance, not the activity held here.
        MainActivity mainActivity = MainActivity.getInstance();
        mainActivity.loader_progress.setProgress(newProgress);
        // Example: with hideLoaderOnPercentLoaded at 80, progress 79 only moves the bar and 80
        // hides the loader; once errorOccurred is set, the loader stays at any progress.
        if (newProgress >= mainActivity.hideLoaderOnPercentLoaded && !mainActivity.errorOccurred) {
            mainActivity.hideLoader();
        }
    }

    // answered in MainActivity.onActivityResult: code 100, or 1 for older WebViews
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        uploadMessage = filePathCallback;
        // Returning true tells WebView the callback will be answered, so uploadMessage must be
        // invoked once the result comes back.
        activity.startActivityForResult(fileChooserParams.createIntent(), 100);
        return true;
    }

    /**
     * Not an override of a public WebChromeClient method; its single-Uri callback is kept apart
     * from uploadMessage.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        mUploadMessage = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        activity.startActivityForResult(Intent.createChooser(intent, null), 1);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Allows the origin for this prompt without retaining the decision.
            callback.invoke(origin, true, false);
        } else {
            // The callback is not invoked on this path; the result for request code 44 is handled
            // by the activity.
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 44);
        }
    }
}
