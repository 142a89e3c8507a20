/*
 * An activity that asks the user to rate the app. It shows a description filled in with the app
 * name, plays a star animation after one second, and offers two buttons. Both buttons set
 * "reviewzumi" in the "app" preferences before the activity finishes. The rate button also opens
 * the market details page for this package. Back is ignored, so the screen can only be closed
 * through one of the buttons.
 */
package jp.gartenia.android.autorotatecontrolfree;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.gc.materialdesign.views.LayoutRipple;

public class Review extends androidx.fragment.app.FragmentActivity {
    public TextView description;
    public LottieAnimationView starAnimation;
    public LayoutRipple laterButton = null;
    public LayoutRipple rateButton = null;
    public SharedPreferences prefs = null;
    public SharedPreferences.Editor editor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.review);
        prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);
        laterButton = findViewById(R.id.button1);
        rateButton = findViewById(R.id.button2);
        starAnimation = findViewById(R.id.star);

        description = findViewById(R.id.setsumei);
        // te603 is a format string, and the app name is passed as its argument.
        description.setText(getString(R.string.te603, getString(R.string.app_name)));

        // The delay is posted on the main thread, so the animation starts 1000 ms after onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    starAnimation.playAnimation();
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }, 1000);
        laterButton.setRippleSpeed(120);
        rateButton.setRippleSpeed(120);

        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editor = prefs.edit();
                // "reviewzumi" is set whichever button is pressed, so "later" and "rate" leave the
                // same preference behind.
                editor.putBoolean("reviewzumi", true);
                editor.apply();
                finish();
            }
        });
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editor = prefs.edit();
                editor.putBoolean("reviewzumi", true);
                editor.apply();
                try {
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent rate = new Intent(Intent.ACTION_VIEW, uri);
                    rate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(rate);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                finish();
            }
        });


        }catch (Exception e){
            e.getStackTrace();
        }


    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The empty body stops back from closing the screen, so the user has to pick one of the
     * buttons.
     */
    @Override
    public void onBackPressed() {

    }
}
