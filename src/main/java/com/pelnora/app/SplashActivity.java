/*
 * Shows the splash layout and then starts MainActivity and finishes itself. It waits
 * Config.splashTimeout milliseconds first, or switches at once when the splash is disabled. The
 * timer is posted in onStart, and onStop removes every pending callback, so leaving the screen
 * cancels the switch. Returning starts a fresh full delay.
 */
package com.pelnora.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity{

    Context context = this;
    Activity activity = this;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Extras.updateStatusBar(activity);
        setContentView(R.layout.activity_splash);

        Button actionBtn = findViewById(R.id.actionBtnAppilix);
        // If the button is missing from the layout, the resulting exception is ignored and the
        // splash still runs.
        try {
            actionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appilix.com")));
                }
            });
        } catch (Exception e){}
    }

    public void setAsSplashScreen() {
        try {
            // Integer.parseInt runs before postDelayed, so a non-numeric timeout throws here and
            // takes the catch path without scheduling anything.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(context, MainActivity.class));
                    finish();
                }
            }, Integer.parseInt(Config.splashTimeout));
        } catch (Exception e) {
            // if Config.splashTimeout is not a number
            startActivity(new Intent(context, MainActivity.class));
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Config.displaySplash.contentEquals("1")) {
            setAsSplashScreen();
        } else {
            startActivity(new Intent(context, MainActivity.class));
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Passing null clears all callbacks and messages on this handler, which cancels the
        // pending switch to MainActivity.
        handler.removeCallbacksAndMessages(null);
    }

}
