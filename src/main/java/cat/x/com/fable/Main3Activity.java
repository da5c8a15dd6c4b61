/*
 * Plays a fable as a run of scenes, each with a picture, story text and a sound clip, stepping
 * back or forward on button taps or, in auto mode, when a clip finishes. onCreate reads the scene
 * list and the picture and sound maps from the launching Intent, wires the buttons, then jumps to
 * the requested scene through play(). play() moves the static current_index, loads the picture
 * with Glide, sets the story text and prepares the sound on a new thread. The lock on the activity
 * and the sound_request counter let only the latest request own the player. Stepping past the last
 * scene finishes the activity, and onDestroy releases the sound and shows an interstitial ad if
 * one has loaded.
 */
package cat.x.com.fable;

import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;

public class Main3Activity extends AppCompatActivity {

    ConstraintLayout layout_play;
    ImageView image_view_button_home;
    ImageView image_view_button_play;
    ImageView image_view_button_sound;
    ImageView image_view_button_left;
    ImageView image_view_button_right;
    ImageView image_view_scene;
    ImageView image_view_scene_fullscreen;

    /**
     * Created by the sound thread, released and nulled by clear_sound, and read by
     * setup_mute_sound on the UI thread, so it may be null at any time.
     */
    MediaPlayer player;
    // Counts sound requests: a sound thread plays only if no later play() or pause came before it.
    volatile int sound_request = 0;
    ViewPager view_pager;
    PopupWindow popup_play_2;

    TextView text_view_story;

    public static String config_play_language;
    public static String config_fable_id = "FT-002";
    /**
     * Arrives from the Intent as a scene_id; setup_ui replaces it with the list position of the
     * matching scene.
     */
    public static int config_play_scene;
    /**
     * Read by the completion listener each time a clip ends, so toggling it takes effect at the
     * next clip.
     */
    public static boolean config_play_auto = false;
    boolean sound = true;

    /**
     * Holds the "scene" value last shown; play() reloads the picture only when the next scene's
     * value differs.
     */
    public String current_data_scene = "";

    boolean is_scene_full_screen = false;
    /**
     * Position in play_scenes; setup_config resets it to 0 and play() adds a step to it.
     */
    public static int current_index = 0;

    /**
     * Each entry carries "scene_id", "scene" and "story" values.
     */
    ArrayList<HashMap<String, String>> play_scenes = new ArrayList<>();
    /**
     * Keyed by scene_id as a string.
     */
    HashMap<String, String> picture_map = new HashMap<>();
    /**
     * Keyed by list position as a string, not by scene_id.
     */
    HashMap<String, String> sound_map = new HashMap<>();

    public static int PLAY_BACK = -1;
    public static int PLAY_NEXT = 1;

    private InterstitialAd mInterstitialAd;
    /**
     * False until onDestroy; while false, onCreate creates and loads an interstitial.
     */
    public boolean IS_SHOW_ADS = false;

    String current_scene_uri = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before setContentView because requestWindowFeature has to come before any content
        // is added.
        init();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);
        // Must precede setup_ui, which reads play_scenes and config_play_scene.
        setup_config();
        setup_ui();

        if(!IS_SHOW_ADS) {
            mInterstitialAd = newInterstitialAd();
            loadInterstitial();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        clear_sound();
        MainActivity.resume_signal = 1;
        if(!IS_SHOW_ADS) {
            showInterstitial();
        }
        // Setting the flag after the first showing keeps this instance from showing the ad again.
        IS_SHOW_ADS = true;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on pause stops audio when the activity leaves the foreground. Sound starts
        // again only when play() runs, so a sound thread that has not run yet is dropped.
        sound_request++;
        clear_sound();
    }



    private void init(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();
    }


    /**
     * The launching Intent must carry these extras and an "ext" bundle; without them bd or bundle
     * is null and the first call on it throws.
     */
    private void setup_config(){
        this.current_data_scene = "";
        Main3Activity.current_index=0;
        Bundle bd = getIntent().getExtras();
        config_fable_id = bd.getString("config_fable_id");
        config_play_auto = bd.getBoolean("config_play_auto");
        config_play_scene = bd.getInt("config_play_scene");
        config_play_language = bd.getString("config_play_language");

        Bundle bundle = getIntent().getBundleExtra("ext");
        // These casts hold only if the sender put exactly these collection types under these keys.
        play_scenes = (ArrayList<HashMap<String, String>>) bundle.getSerializable("play_scenes");
        picture_map = (HashMap<String, String>) bundle.getSerializable("picture_map");
        sound_map = (HashMap<String, String>) bundle.getSerializable("sound_map");
    }



    private void setup_ui(){
        layout_play = findViewById(R.id.layout_play);
        image_view_button_home = findViewById(R.id.image_view_button_home);
        image_view_button_play = findViewById(R.id.image_view_button_play);
        image_view_button_sound = findViewById(R.id.image_view_button_sound);
        image_view_scene = findViewById(R.id.image_view_scene);
        image_view_button_left = findViewById(R.id.image_view_button_left);
        image_view_button_right = findViewById(R.id.image_view_button_right);
        text_view_story = findViewById(R.id.text_view_story);

        image_view_button_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        image_view_button_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                set_play_config();
            }
        });

        image_view_button_sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                set_sound_config();
            }
        });

        image_view_button_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Main3Activity.this.play(Main3Activity.PLAY_BACK);
            }
        });

        image_view_button_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Main3Activity.this.play(Main3Activity.PLAY_NEXT);
            }
        });

        // Categories containing neither "AESOP" nor "FAIRY TALE" keep the layout's own background.
        String category = MainActivity.fable_info.get(""+MainActivity.CURRENT_FABLE_ID).get("cat");
        if(category.contains("AESOP"))
            layout_play.setBackgroundResource(R.drawable.main_bg_aesop);
        else if (category.contains("FAIRY TALE"))
            layout_play.setBackgroundResource(R.drawable.main_bg_fairy_tale);

        image_view_scene.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag keeps a second popup from opening; the popup's touch listener clears
                // it.
                if(!is_scene_full_screen) {
                    is_scene_full_screen = true;
                    showPopupPlay2(null);
                }
            }
        });

        this.render_ui_button();

        // Convert the requested scene id into its position in play_scenes
        int index = 0;
        for(HashMap<String, String> data: play_scenes){
            // Example: a requested scene 3 whose entry with scene_id "3" sits at position 2 makes
            // config_play_scene 2. If no entry matches, the original id stays.
            if(data.get("scene_id").equals(config_play_scene +"")){
                config_play_scene = index;
                break;
            }
            index++;
        }

        // current_index is 0 here, so the step passed in lands on that position, e.g. 2 shows
        // play_scenes[2].
        play(config_play_scene);
    }

    private void set_play_config(){
        if(config_play_auto)
            config_play_auto = false;
        else
            config_play_auto = true;
        render_ui_button();
    }


    /**
     * Toggles the flag and applies the new volume to the current player at once.
     */
    private void set_sound_config(){
        if(sound)
            sound = false;
        else
            sound = true;
        render_ui_button();
        setup_mute_sound();
    }


    /**
     * Called from the sound thread right after a player is created, so new players start with the
     * current mute state; a null player throws and the exception is ignored.
     */
    public void setup_mute_sound(){
        try {
            if (sound)
                player.setVolume(1f, 1f);
            else
                player.setVolume(0f, 0f);
        }catch (Exception e) {
        }
    }


    /**
     * Can be called repeatedly: player is nulled after release, so a second call does nothing. It
     * waits for a sound thread that is still preparing its player, and then releases that player.
     */
    public synchronized void clear_sound(){
        try {
            if (player != null) {
                player.release();
                player = null;
            }
        }catch (Exception e){
        }
    }



    private void render_ui_button(){
        if(config_play_auto)
            image_view_button_play.setImageResource(R.drawable.playbutton_auto);
        else if(!config_play_auto)
            image_view_button_play.setImageResource(R.drawable.playbutton_manual);

        if(sound)
            image_view_button_sound.setImageResource(R.drawable.playbutton_sound);
        else if(!sound)
            image_view_button_sound.setImageResource(R.drawable.playbutton_sound_close);
    }


    public void showPopupPlay2(View v) {
        LayoutInflater layoutInflater = getLayoutInflater();
        // Opens a full-screen popup with a pager over every picture; any touch on the pager closes
        // it.
        View popupView = layoutInflater.inflate(R.layout.popup_play_3, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
                );
        popup_play_2 = popupWindow;

        view_pager = popupView.findViewById(R.id.view_pager);
        PopupPlay2ViewPagerAdapter viewPagerAdapter= new PopupPlay2ViewPagerAdapter(getApplicationContext(), picture_map);
        view_pager.setPageTransformer(true, new ZoomOutPageTransformer());
        view_pager.setAdapter(viewPagerAdapter);

        view_pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                popupWindow.dismiss();
                is_scene_full_screen =false;
                return true;
            }
        });

        // The adapter shows key p+1 at page p, so scene_id "4" opens page 3. A non-numeric
        // scene_id makes parseInt throw.
        int current = Integer.parseInt(play_scenes.get(current_index).get("scene_id"));
        view_pager.setCurrentItem(current-1);

        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        int location[] = new int[2];
        popupView.getLocationOnScreen(location);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0,0);
    }


    /**
     * play_status is a step added to current_index and is clamped at 0 below. Example: with 5
     * scenes at index 4, PLAY_NEXT gives 5, which is past the end, so the activity finishes. With
     * an empty play_scenes the end check is skipped and get throws.
     */
    private void play(int play_status){
        current_index = current_index + play_status ;

        if(current_index<0)current_index=0;

        if(play_scenes.size()>0 && current_index>play_scenes.size()-1){
            current_index=play_scenes.size()-1;
            // An open full-screen popup would outlive the activity.
            if(is_scene_full_screen) popup_play_2.dismiss();
            finish();
            return;
        }

        HashMap<String, String> data = play_scenes.get(current_index);


        // Consecutive entries sharing a "scene" value keep the picture without a new cross-fade.
        if(!current_data_scene.equals(data.get("scene"))) {
            try {
                Glide.with(this).load(picture_map.get(data.get("scene_id")))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(image_view_scene);
                current_scene_uri = data.get("scene");
                // Keeps an open full-screen pager on the same picture as the main view.
                if(is_scene_full_screen){
                    try{
                        int current = Integer.parseInt(data.get("scene_id"));
                        view_pager.setCurrentItem(current-1);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The sound is prepared on a new thread so prepare() does not block the UI thread. Its key
        // is the list position current_index, not scene_id, taken now so that a later step can't
        // change it.
        final String sound_key = current_index + "";
        // Raising the counter here makes any earlier sound thread still waiting for the lock
        // return without playing.
        final int request = ++sound_request;
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // One sound thread at a time, and only the latest request starts a player.
                synchronized (Main3Activity.this) {
                    if (request != sound_request) return;
                    // clear_sound locks the same monitor this thread already holds, so the call
                    // re-enters and releases the previous player.
                    clear_sound();
                    try
                    {
                        player = new MediaPlayer();
                        setup_mute_sound();
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        player.setDataSource(sound_map.get(sound_key));
                        player.prepare();
                        player.start();

                        // This thread has no Looper, so MediaPlayer delivers completion on the
                        // main thread, where play() can touch views.
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                if(config_play_auto){
                                    play(PLAY_NEXT);
                                }
                            }
                        });
                    } catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
        // Story text and current_data_scene update at once, without waiting for the sound to
        // prepare.
        text_view_story.setText(data.get("story"));
        current_data_scene=data.get("scene");
    }


    /**
     * Creates the interstitial for the unit id in resources; its listener callbacks do nothing.
     */
    private InterstitialAd newInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id_1));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
            @Override
            public void onAdClosed() {
            }
        });
        return interstitialAd;
    }



    /**
     * Shows only an ad that has finished loading, releasing the sound first so the clip does not
     * play under it.
     */
    private void showInterstitial() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            try {
                this.clear_sound();
            }catch(Exception e){
                e.printStackTrace();
            }
            try {
                mInterstitialAd.show();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }



    /**
     * Starts an asynchronous load; showInterstitial later checks isLoaded before showing.
     */
    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .setRequestAgent("android_studio:ad_template").build();
        mInterstitialAd.loadAd(adRequest);
    }
}
