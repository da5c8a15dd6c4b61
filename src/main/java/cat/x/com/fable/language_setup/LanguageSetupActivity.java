/*
 * Full-screen chooser with one image per language. Tapping either image writes "EN" or "TH" into
 * the static field MainActivity.CONFIG_PLAY_LANGUAGE and closes the screen, so the home screen has
 * to read that field itself.
 */
package cat.x.com.fable.language_setup;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cat.x.com.fable.MainActivity;
import cat.x.com.fable.R;

/**
 * Lets the reader choose English or Thai. The choice goes to MainActivity.CONFIG_PLAY_LANGUAGE,
 * and the home screen shows it when it resumes.
 */
public class LanguageSetupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so the title and fullscreen
        // flags come before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_setup);

        findViewById(R.id.image_view_language_en).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLanguage("EN");
            }
        });

        findViewById(R.id.image_view_language_th).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLanguage("TH");
            }
        });
    }

    /**
     * Nothing is passed back as a result; the static field is the only link to the caller.
     */
    private void setLanguage(String language){
        MainActivity.CONFIG_PLAY_LANGUAGE = language;
        finish();
    }
}
