/*
 * Full-screen splash that finishes itself SPLASH_DELAY milliseconds after it is created, using a
 * Handler posted to the main thread.
 */
package cat.x.com.fable.splash_screen;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import cat.x.com.fable.R;

/**
 * Splash screen shown over the home screen while the stories load. It closes itself after a
 * short delay.
 */
public class SplashScreenActivity extends AppCompatActivity {

    /**
     * In milliseconds, so two seconds; the test moves the clock three seconds to see it close.
     */
    private static final int SPLASH_DELAY = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // The Handler is bound to the creating thread's looper, the main one, so finish() runs on
        // the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, SPLASH_DELAY);
    }
}
