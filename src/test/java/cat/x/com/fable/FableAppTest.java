/*
 * Drives the app's screens under Robolectric the way a user would, by clicks, on the test JSON
 * database. setUp resets the static settings that outlive a test and builds the home screen.
 * Helpers read the pager's pages by building them from its adapter, and follow screen changes
 * through Robolectric's queue of started intents: story popup, scene, PLAY, then the loading
 * screen and the player. The player's sound starts on another thread, so sound tests poll for the
 * current MediaPlayer instead of idling the looper.
 */
package cat.x.com.fable;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cat.x.com.fable.language_setup.LanguageSetupActivity;
import cat.x.com.fable.splash_screen.SplashScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's activities under Robolectric on the database src/test/resources/fable.json, as
 * the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class FableAppTest {

    /**
     * Rebuilt by setUp for each test; the controller is kept so a test can pause and resume the
     * home screen around another activity.
     */
    private ActivityController<MainActivity> homeController;
    private MainActivity home;

    @Before
    public void setUp() {
        // Set before the home screen is built, because it reads the database while starting; the
        // path is relative to the test run's working directory.
        System.setProperty("firebase.database", "src/test/resources/fable.json");
        // The app keeps its settings in static fields, which outlive one test.
        MainActivity.CONFIG_PLAY_LANGUAGE = "EN";
        // Category 1 is the ALL STORY listing; 2 is FAIRY TALE and 3 AESOP'S FABLES, as
        // nextAndBackCycleTheCategories shows.
        MainActivity.CURRENT_FABLE_CAT_ID = 1;
        MainActivity.CONFIG_PLAY_AUTO = true;
        // These counters carry over between tests; leavingThePlayerShowsNoAdAndStopsTheSound
        // expects resume_signal to go from this 0 to exactly 1.
        MainActivity.on_create_count = 0;
        MainActivity.resume_signal = 0;
        // Every data source gets a 1000 ms duration and no preparation delay, so any sound file
        // the player opens can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // setup() runs create, start, post-create, resume and visible, so the home screen is fully
        // shown before any test step.
        homeController = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        home = homeController.get();
        // Runs the main-thread work the start posted, so the listing is in place.
        idle();
    }

    /**
     * Runs every main-looper task already due without moving the clock; tasks posted for later
     * need idleFor, as the splash check does.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * The resource id Robolectric recorded for the ImageView's drawable, used to tell which button
     * image is shown.
     */
    private static int resourceOf(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private ViewPager pager() {
        return home.findViewById(R.id.viewpager_kaka);
    }

    /** A page of the listing as the pager's adapter builds it. */
    private View page(int position) {
        // Builds a fresh page into a throwaway parent instead of reading the pager's children, so
        // any position can be read whatever is laid out.
        return (View) pager().getAdapter().instantiateItem(new FrameLayout(home), position);
    }

    /** The names of every page, a list a page, empty slots left out. */
    private List<List<String>> pages() {
        // Four name slots make a page; a slot whose text is empty counts as unused. With five
        // stories the result is [[four names], [one name]].
        List<List<String>> pages = new ArrayList<>();
        for (int i = 0; i < pager().getAdapter().getCount(); i++) {
            List<String> names = new ArrayList<>();
            View page = page(i);
            for (int id : new int[]{R.id.text_view_name_1, R.id.text_view_name_2, R.id.text_view_name_3, R.id.text_view_name_4}) {
                if (!text(page, id).isEmpty()) names.add(text(page, id));
            }
            pages.add(names);
        }
        return pages;
    }

    /**
     * Uses the search button; the keyboard's Done action is tested separately in
     * searchButtonAndDoneListMatchingStories.
     */
    private void search(String keyword) {
        ((EditText) home.findViewById(R.id.edit_text_search)).setText(keyword);
        home.findViewById(R.id.image_view_search_button).performClick();
    }

    private View latestPopup() {
        // Robolectric records each PopupWindow shown; this is the content of the most recent one.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Taps the first story of the first page, which opens the play popup, and lays it out. */
    private View openStoryPopup() {
        // Always the first slot of page 0, so which story opens depends on the category and search
        // in force.
        page(0).findViewById(R.id.text_view_name_1).performClick();
        idle();
        return latestPopup();
    }

    /** The next activity started of the given type, or null; others started before it are passed. */
    private static Intent nextStarted(Class<? extends Activity> type) {
        // getNextStartedActivity removes each intent it returns, so intents of other types passed
        // here, such as the splash, are gone afterwards. Null means none of the type was queued.
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && !next.getComponent().getClassName().equals(type.getName()));
        return next;
    }

    private static <T extends Activity> ActivityController<T> startNext(Class<T> type) {
        // Under Robolectric a started activity is only recorded, so it is built here from the
        // recorded intent and keeps its extras.
        ActivityController<T> activity = Robolectric.buildActivity(type, nextStarted(type)).setup();
        idle();
        return activity;
    }

    /** From the home screen: the first story's popup, the given scene, PLAY, loading, player. */
    private ActivityController<Main3Activity> startPlayer(int scene) {
        View popup = openStoryPopup();
        RecyclerView scenes = popup.findViewById(R.id.recycler_view_scene);
        // Scenes are numbered from 1 and adapter positions from 0: scene 2 taps position 1. The
        // row must be laid out already, which the idle in openStoryPopup ensures.
        scenes.findViewHolderForAdapterPosition(scene - 1).itemView.findViewById(R.id.image_view_cover).performClick();
        popup.findViewById(R.id.image_view_player_button).performClick();
        // The loading screen must be built first: the player's intent is queued only once loading
        // has started it.
        startNext(Main2Activity.class);
        return startNext(Main3Activity.class);
    }

    /** Waits for the player's sound thread to have started a sound other than the given one. */
    private static MediaPlayer sound(Main3Activity player, MediaPlayer previous) throws InterruptedException {
        // Up to 500 tries at 10 ms, about five seconds. A player counts once its completion
        // listener is set, so a test can fire completion on it; passing the old player waits for
        // the next scene's.
        for (int i = 0; i < 500; i++) {
            MediaPlayer current = player.player;
            if (current != null && current != previous && shadowOf(current).getOnCompletionListener() != null) {
                return current;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no sound started");
    }

    @Test
    public void startListsCategoryOneFourAPage() {
        assertEquals("Version 1.0", text(home, R.id.text_view_version_code));
        assertEquals("ALL STORY", text(home, R.id.text_view_input_group));
        // the story with a status is left out of its page
        assertEquals(Arrays.asList(Arrays.asList("Alpha Tale", "Beta", "Gamma", "Delta"), Arrays.asList("Epsilon")), pages());
        assertEquals("FAIRY TALE", text(page(0), R.id.text_view_cat_1));
        assertEquals(View.VISIBLE, page(0).findViewById(R.id.image_new_0).getVisibility());
        assertEquals(View.INVISIBLE, page(0).findViewById(R.id.image_new_1).getVisibility());
        // One dot for each of the two pages.
        assertEquals(2, ((ViewGroup) home.findViewById(R.id.indicator)).getChildCount());

        // The home screen starts the splash as it opens, so it is the first intent queued.
        Intent splash = shadowOf(home).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        SplashScreenActivity screen = Robolectric.buildActivity(SplashScreenActivity.class, splash).setup().get();
        // Moves the clock 3 seconds, past the 2000 ms delay, so the posted finish() runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(screen.isFinishing());
    }

    /** The background that the home screen's transition ends on. */
    private int backgroundNow() {
        TransitionDrawable transition = (TransitionDrawable) ((ImageView) home.findViewById(R.id.img_bg)).getDrawable();
        // Layer 1 is the drawable the transition fades to, the one shown once it ends.
        return shadowOf(transition.getDrawable(1)).getCreatedFromResId();
    }

    @Test
    public void nextAndBackCycleTheCategories() {
        View next = home.findViewById(R.id.img_button_group_next);
        View back = home.findViewById(R.id.img_button_group_back);
        next.performClick();
        assertEquals("FAIRY TALE", text(home, R.id.text_view_input_group));
        assertEquals(Arrays.asList(Arrays.asList("Alpha Tale", "Delta")), pages());
        assertEquals(R.drawable.main_bg_fairy_tale, backgroundNow());
        next.performClick();
        assertEquals("AESOP'S FABLES", text(home, R.id.text_view_input_group));
        next.performClick();
        assertEquals("ALL STORY", text(home, R.id.text_view_input_group));
        // Back from ALL STORY (1) wraps round to the last category, 3.
        back.performClick();
        assertEquals(3, MainActivity.CURRENT_FABLE_CAT_ID);
        assertEquals(R.drawable.main_bg_aesop, backgroundNow());
        assertEquals(Arrays.asList(Arrays.asList("Beta", "Gamma", "Epsilon")), pages());
        back.performClick();
        assertEquals(2, MainActivity.CURRENT_FABLE_CAT_ID);
        back.performClick();
        assertEquals(R.drawable.main_bg, backgroundNow());
    }

    @Test
    public void pageButtonsMoveThePager() {
        // the next page waits one page height below, not on top of the shown one
        assertEquals(pager().getHeight(), pager().getChildAt(1).getTranslationY(), 0);
        // Down moves one page forward and up one page back.
        home.findViewById(R.id.image_view_button_down).performClick();
        assertEquals(1, pager().getCurrentItem());
        home.findViewById(R.id.image_view_button_up).performClick();
        assertEquals(0, pager().getCurrentItem());
    }

    @Test
    public void searchButtonAndDoneListMatchingStories() {
        EditText field = home.findViewById(R.id.edit_text_search);
        search("alpha");
        assertEquals(Arrays.asList(Arrays.asList("Alpha Tale")), pages());
        assertEquals("alpha", field.getText().toString());

        // Matches ignore case: "TA" finds Alpha Tale, Beta and Delta. Their order is not checked,
        // hence sorted().
        field.setText("TA");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1, pages().size());
        assertEquals(Arrays.asList("Alpha Tale", "Beta", "Delta"), sorted(pages().get(0)));
        // Done clears the field after searching, while the button left "alpha" in place.
        assertEquals("", field.getText().toString());
    }

    private static List<String> sorted(List<String> names) {
        List<String> copy = new ArrayList<>(names);
        // A null comparator sorts Strings in natural order; the caller's list is left as it was.
        copy.sort(null);
        return copy;
    }

    @Test
    public void searchRules() {
        search("nothing like it");
        // No match leaves the pager with no pages at all.
        assertEquals(0, pager().getAdapter().getCount());
        // an empty keyword matches every story but the one with a status
        search("");
        List<String> all = new ArrayList<>();
        for (List<String> names : pages()) {
            // Whatever the order, no page holds more than four names.
            assertTrue(names.size() <= 4);
            all.addAll(names);
        }
        assertEquals(Arrays.asList("Alpha Tale", "Beta", "Delta", "Epsilon", "Gamma"), sorted(all));
        // Epsilon has no Thai name
        MainActivity.CONFIG_PLAY_LANGUAGE = "TH";
        search("อัล");
        assertEquals(Arrays.asList(Arrays.asList("อัลฟา")), pages());
    }

    @Test
    public void newsPopupListsNewestFirstAndCloses() {
        home.findViewById(R.id.image_view_news).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(R.id.list_view);
        // Two news items, the later one ("second") listed first.
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("New", text(first, R.id.text_view_title));
        assertEquals("second", text(first, R.id.text_view_descx));
        assertEquals("first", text(list.getAdapter().getView(1, null, list), R.id.text_view_descx));
        popup.getContentView().findViewById(R.id.image_view_button_close).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void thaiChosenOnTheLanguageScreenRelistsHome() {
        home.findViewById(R.id.img_main_language).performClick();
        // Pause and resume stand for the home screen going behind the language screen and coming
        // back; the relisting in Thai is checked after that resume.
        homeController.pause();
        LanguageSetupActivity language = startNext(LanguageSetupActivity.class).get();
        language.findViewById(R.id.image_view_language_th).performClick();
        assertTrue(language.isFinishing());
        homeController.resume();
        idle();
        assertEquals("ทั้งหมด", text(home, R.id.text_view_input_group));
        assertEquals("ค้นหา", ((EditText) home.findViewById(R.id.edit_text_search)).getHint().toString());
        assertEquals("อัลฟา", text(page(0), R.id.text_view_name_1));
        assertEquals("หมวด", text(page(0), R.id.text_view_cat_1));
        View popup = openStoryPopup();
        assertEquals("อัลฟา", text(popup, R.id.text_view_label_title_1));
        assertEquals("เริ่ม", text(popup, R.id.text_view_player_button));
    }

    @Test
    public void storyPopupShowsTheStoryAndItsScenes() {
        View popup = openStoryPopup();
        assertEquals("ALPHA TALE", text(popup, R.id.text_view_label_title_1));
        assertEquals("PLAY", text(popup, R.id.text_view_player_button));
        // The first of three scenes is chosen before any tap.
        assertEquals("1/3", text(popup, R.id.text_view_scene_no));
        RecyclerView scenes = popup.findViewById(R.id.recycler_view_scene);
        assertEquals(3, scenes.getAdapter().getItemCount());
        View first = scenes.findViewHolderForAdapterPosition(0).itemView;
        View third = scenes.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(View.VISIBLE, first.findViewById(R.id.imageView6).getVisibility());

        // Choosing the third row sets CONFIG_PLAY_SCENE to 3, numbered from 1, and moves the
        // marker imageView6 from the first row to it.
        third.findViewById(R.id.image_view_cover).performClick();
        assertEquals("3/3", text(popup, R.id.text_view_scene_no));
        assertEquals(3, MainActivity.CONFIG_PLAY_SCENE);
        assertEquals(View.INVISIBLE, first.findViewById(R.id.imageView6).getVisibility());
        assertEquals(View.VISIBLE, third.findViewById(R.id.imageView6).getVisibility());
        // the first row bound again, as when it scrolls back into view, keeps the choice
        scenes.getAdapter().bindViewHolder(scenes.findViewHolderForAdapterPosition(0), 0);
        assertEquals("3/3", text(popup, R.id.text_view_scene_no));
        assertEquals(3, MainActivity.CONFIG_PLAY_SCENE);
        assertEquals(View.INVISIBLE, first.findViewById(R.id.imageView6).getVisibility());

        // Auto is active because setUp sets CONFIG_PLAY_AUTO to true.
        assertEquals(R.drawable.main_button_auto_active_2, resourceOf(popup, R.id.image_view_auto_play));
        popup.findViewById(R.id.image_view_manual_play).performClick();
        assertFalse(MainActivity.CONFIG_PLAY_AUTO);
        assertEquals(R.drawable.main_button_manual_active_2, resourceOf(popup, R.id.image_view_manual_play));
        assertEquals(R.drawable.main_button_auto_inactive_2, resourceOf(popup, R.id.image_view_auto_play));
        popup.findViewById(R.id.image_view_auto_play).performClick();
        assertTrue(MainActivity.CONFIG_PLAY_AUTO);

        popup.findViewById(R.id.image_view_close_button).performClick();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void playLoadsEveryFileThenOpensThePlayer() {
        // Scene 1 of Alpha Tale, whose story id the intent carries as s1.
        Main3Activity player = startPlayer(1).get();
        Intent intent = player.getIntent();
        assertEquals("s1", intent.getStringExtra("config_fable_id"));
        // Unchecked casts: the maps come back from the bundle as Serializable.
        HashMap<String, String> pictures = (HashMap<String, String>) intent.getBundleExtra("ext").getSerializable("picture_map");
        HashMap<String, String> sounds = (HashMap<String, String>) intent.getBundleExtra("ext").getSerializable("sound_map");
        assertEquals(3, pictures.size());
        assertEquals(3, sounds.size());
        // Map values are paths to local files; this sound has the same length as the sample WAV.
        assertEquals(new File("src/test/resources/files/sound.wav").length(), new File(sounds.get("2")).length());
        assertTrue(new File(pictures.get("3")).length() > 0);
    }

    @Test
    public void loadingErrorsShowTheMessageAndOpenNoPlayer() {
        // Beta's picture is missing
        home.findViewById(R.id.img_button_group_back).performClick();
        // Back from ALL STORY goes to category 3, whose first story is Beta.
        assertLoadingFails(R.id.text_view_name_1);
        // Delta has two texts and one sound in English, a sound and no text in Thai
        home.findViewById(R.id.img_button_group_next).performClick();
        // Next from category 3 returns to ALL STORY, where the fourth slot holds Delta.
        assertLoadingFails(R.id.text_view_name_4);
        MainActivity.CONFIG_PLAY_LANGUAGE = "TH";
        // The same slot again, with Thai now chosen before PLAY.
        assertLoadingFails(R.id.text_view_name_4);
    }

    /**
     * Opens the story's popup, presses PLAY, builds the loading screen, and expects its error text
     * and no player.
     */
    private void assertLoadingFails(int story) {
        page(0).findViewById(story).performClick();
        idle();
        latestPopup().findViewById(R.id.image_view_player_button).performClick();
        Main2Activity loading = startNext(Main2Activity.class).get();
        assertEquals("Error while loading.", text(loading, R.id.text_view_progress));
        // Null means no player intent is left in the queue at all.
        assertNull(nextStarted(Main3Activity.class));
    }

    @Test
    public void playerPlaysMutesMovesOnInAutoAndGoesHome() throws Exception {
        Main3Activity player = startPlayer(1).get();
        View layout = player.findViewById(R.id.layout_play);
        // Alpha Tale is listed under FAIRY TALE, and the player shows that category's background.
        assertEquals(R.drawable.main_bg_fairy_tale, shadowOf(layout.getBackground()).getCreatedFromResId());
        assertEquals("One", text(player, R.id.text_view_story));

        MediaPlayer sound = sound(player, null);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sound).getState());
        // Muting sets the volume to 0 and swaps the button image; a second tap sets it back to 1.
        player.findViewById(R.id.image_view_button_sound).performClick();
        assertEquals(0f, shadowOf(sound).getLeftVolume(), 0);
        assertEquals(R.drawable.playbutton_sound_close, resourceOf(layout, R.id.image_view_button_sound));
        player.findViewById(R.id.image_view_button_sound).performClick();
        assertEquals(1f, shadowOf(sound).getLeftVolume(), 0);

        // in auto mode the end of a sound moves on; in manual mode it doesn't
        shadowOf(sound).invokeCompletionListener();
        assertEquals("Two", text(player, R.id.text_view_story));
        // Switches to manual mode; the next sound is awaited as a MediaPlayer other than the one
        // just completed.
        player.findViewById(R.id.image_view_button_play).performClick();
        assertEquals(R.drawable.playbutton_manual, resourceOf(layout, R.id.image_view_button_play));
        shadowOf(sound(player, sound)).invokeCompletionListener();
        assertEquals("Two", text(player, R.id.text_view_story));

        player.findViewById(R.id.image_view_button_home).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void playerStartsAtTheChosenSceneClampsAndClosesPastTheLast() {
        // Starts at scene 2. Two lefts reach scene 1 and stay there, current_index 0, counted from
        // 0. Three rights then go to scene 2, scene 3, and past the last, which finishes the
        // player.
        Main3Activity player = startPlayer(2).get();
        assertEquals("Two", text(player, R.id.text_view_story));
        player.findViewById(R.id.image_view_button_left).performClick();
        player.findViewById(R.id.image_view_button_left).performClick();
        assertEquals("One", text(player, R.id.text_view_story));
        assertEquals(0, Main3Activity.current_index);
        player.findViewById(R.id.image_view_button_right).performClick();
        player.findViewById(R.id.image_view_button_right).performClick();
        assertFalse(player.isFinishing());
        player.findViewById(R.id.image_view_button_right).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void quickStepsLeaveOnlyTheShownScenesSoundPlaying() throws Exception {
        Main3Activity player = startPlayer(1).get();
        sound(player, null);
        List<MediaPlayer> created = Collections.synchronizedList(new ArrayList<>());
        // a slow start of each player lets the sound threads of two quick steps overlap
        ShadowMediaPlayer.setCreateListener((created_player, shadow) -> {
            created.add(created_player);
            try { Thread.sleep(100); } catch (InterruptedException e) { throw new AssertionError(e); }
        });
        player.findViewById(R.id.image_view_button_right).performClick();
        player.findViewById(R.id.image_view_button_right).performClick();
        // The sound the player's own map gives for the scene left showing after the two steps.
        DataSource shown = DataSource.toDataSource(player.sound_map.get("2"));
        MediaPlayer last = null;
        // Polls up to about five seconds until the current player holds that sound and has its
        // completion listener set.
        for (int i = 0; i < 500 && (last == null || !shown.equals(shadowOf(last).getDataSource())
                || shadowOf(last).getOnCompletionListener() == null); i++) {
            Thread.sleep(10);
            last = player.player;
        }
        assertEquals(shown, shadowOf(last).getDataSource());
        // Each other player made during the steps must be released, in state END, so only the
        // shown scene's sound is left playing.
        for (MediaPlayer other : created) {
            if (other != last) assertEquals(ShadowMediaPlayer.State.END, shadowOf(other).getState());
        }
    }

    @Test
    public void scenePictureOpensFullScreenPagerThatATouchCloses() throws Exception {
        Main3Activity player = startPlayer(1).get();
        player.findViewById(R.id.image_view_button_right).performClick();
        player.findViewById(R.id.image_view_button_right).performClick();
        player.findViewById(R.id.image_view_scene).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewPager pictures = popup.getContentView().findViewById(R.id.view_pager);
        assertEquals(3, pictures.getAdapter().getCount());
        // Item 2 is the third picture, counted from 0, the scene reached by two rights from scene
        // 1.
        assertEquals(2, pictures.getCurrentItem());
        // The transformer is held in a private ViewPager field, so it is read by reflection.
        Field transformer = ViewPager.class.getDeclaredField("mPageTransformer");
        transformer.setAccessible(true);
        assertTrue(transformer.get(pictures) instanceof ZoomOutPageTransformer);
        // Lets the popup's posted work run before the touch.
        idle();
        // A single ACTION_DOWN at (1, 1) is enough to close the popup.
        pictures.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(popup.isShowing());
    }

    @Test
    public void leavingThePlayerShowsNoAdAndStopsTheSound() throws Exception {
        ActivityController<Main3Activity> player = startPlayer(1);
        MediaPlayer sound = sound(player.get(), null);
        // Runs the rest of the lifecycle; the sound must end up released and the player field
        // cleared.
        player.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
        assertTrue(player.get().IS_SHOW_ADS);
        assertEquals(1, MainActivity.resume_signal);
        assertNull(player.get().player);
    }
}
