/*
 * Runs the app's home screen: a vertical pager of story pages, four story keys per page, filled
 * from a Firebase Realtime Database tree under fable2, plus category switching, name search, a
 * news popup and a play-settings popup that launches Main2Activity. loadDataFromFirebase reads
 * every story into the static fable_info and scene_list maps and then calls
 * getCategoryStoriesFromFirebase, which, like searchStories, rebuilds page_fables and hands it
 * with fable_info to a new CustomPagerAdapter. Play settings live in static CONFIG_ fields and
 * CURRENT_FABLE_ID, which showPopup reads and copies into the launch intent. Every Firebase read
 * is a single-value listener, so results arrive asynchronously and the last callback to finish
 * decides what the pager shows.
 */
package cat.x.com.fable;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cat.x.com.fable.language_setup.LanguageSetupActivity;
import cat.x.com.fable.splash_screen.SplashScreenActivity;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

import me.relex.circleindicator.CircleIndicator;

/**
 * The static fields below are shared by every instance of the activity and outlive it, so
 * language, category and current story carry over when the activity is recreated.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Language code that picks the names_ keys (lowercased, as in names_en), the news path and the
     * EN or TH interface text; setup_ui and showPopup handle only EN and TH exactly, and the
     * category fetch only pages stories when it contains EN or TH.
     */
    public static String CONFIG_PLAY_LANGUAGE = "EN";
    /**
     * Scene number sent to Main2Activity as config_play_scene; set through setupConfigPlayScene.
     */
    public static int CONFIG_PLAY_SCENE = 1;
    /**
     * Sent as config_play_auto; the auto and manual buttons in showPopup write it through
     * setupConfigPlayAutoPlay.
     */
    public static boolean CONFIG_PLAY_AUTO = true;

    /**
     * Story key whose cover, title and scenes showPopup looks up in fable_info and scene_list, and
     * which is sent as config_fable_id.
     */
    public static String CURRENT_FABLE_ID = "FT-002";
    /**
     * Assigned from the layout on each render by searchStories or getCategoryStoriesFromFirebase,
     * and null before the first one.
     */
    private VerticalViewPager viewPager;
    int index = 1;
    public static int count_on_load = 0;
    /**
     * Pager position, reset to the current item on every render and every page-change callback,
     * and moved by one by the up and down buttons.
     */
    public static int MAIN_POSITION = 0;

    /**
     * fable_info maps a story key to its flattened fields, scene_list maps a story key to its scene
     * entries, and page_fables maps page number strings to lists of story keys.
     */
    public static HashMap<String, HashMap<String,String>> fable_info;
    public static HashMap<String, ArrayList<HashMap<String, String>>> scene_list;
    HashMap<String, ArrayList<String>> page_fables;

    EditText edit_text_search;
    ImageView image_view_button_up;
    ImageView image_view_button_down;
    ImageView image_view_news;
    ImageView image_view_search_button;
    ImageView image_view_auto_play;
    ImageView image_view_manual_play;

    ImageView img_main_top;
    ImageView img_button_group_next;
    ImageView img_button_group_back;
    ImageView img_main_language;

    TextView text_view_setting;

    /**
     * Per-instance copy of the auto-play choice that drives the two button images; it starts true
     * like CONFIG_PLAY_AUTO, and the popup buttons update both together.
     */
    boolean is_auto_play = true;

    /**
     * Static so the scene label of the most recent popup can be reached without this instance; it
     * is null until showPopup runs.
     */
    public static TextView text_view_scene_no;

    ImageView img_bg;
    ImageView img_wood_back;
    TextView text_view_input_group;

    /**
     * Hold the scene list of the most recently opened play popup.
     */
    RecyclerView.Adapter adapter;
    RecyclerView recyclerView;

    /**
     * Category id, kept in 1..3 by the next and back buttons, which wrap around; it indexes the
     * name and transition arrays and forms the categories path.
     */
    public static int CURRENT_FABLE_CAT_ID = 1;
    /**
     * Gate read by onResume; onPause sets it back to 0.
     */
    public static int resume_signal = 0;

    // category names, indexed by category id
    String [] cat_name_en = {"", "All Story", "Fairy Tale", "Aesop's Fables"};
    String [] cat_name_th = {"", "ทั้งหมด", "เทพนิยาย", "นิทานอีสป"};

    /**
     * Indexed by the category id being moved to, so slot 0 is never read; moving next to 1 uses
     * transition_3_1, and moving back to 3 uses transition_1_3.
     */
    int[] background_transitions_next = {0, R.drawable.transition_3_1, R.drawable.transition_1_2, R.drawable.transition_2_3};
    int[] background_transitions_back = {0, R.drawable.transition_2_1, R.drawable.transition_3_2, R.drawable.transition_1_3};

    public static int on_create_count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so these calls come
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // get version name
        get_version_name();

        // Setup runs only while on_create_count is 0. onPause resets it, so the next onCreate
        // after any pause rebuilds fable_info and scene_list and reloads everything from Firebase.
        if(on_create_count == 0){
            // The splash screen is started first and shows over this activity while views are
            // bound and the Firebase reads run behind it.
            loadScreen();
            // The maps are replaced, not cleared, so the story read started below fills fresh
            // maps.
            fable_info = new HashMap();
            scene_list = new HashMap();
            page_fables = new HashMap();

            img_main_top = findViewById(R.id.img_main_top);
            image_view_button_up = findViewById(R.id.image_view_button_up);
            image_view_button_down = findViewById(R.id.image_view_button_down);
            image_view_news = findViewById(R.id.image_view_news);
            image_view_search_button = findViewById(R.id.image_view_search_button);
            img_button_group_next = findViewById(R.id.img_button_group_next);
            img_button_group_back = findViewById(R.id.img_button_group_back);
            edit_text_search = findViewById(R.id.edit_text_search);
            img_main_language = findViewById(R.id.img_main_language);
            img_bg = findViewById(R.id.img_bg);
            img_wood_back = findViewById(R.id.img_wood_back);
            text_view_input_group = findViewById(R.id.text_view_input_group);

            // setup_ui also starts a category fetch, so the category is fetched here and again by
            // loadDataFromFirebase once stories arrive; whichever callback returns last sets the
            // pager.
            setup_ui();
            setup_handle_ui_event();

            // get data from firebase
            loadDataFromFirebase();

            // Marks setup as done, so another onCreate before the next pause skips it.
            on_create_count++;

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs setup_ui on each resume while resume_signal is 0, so a first launch calls it twice,
        // once from onCreate and once here, and each call starts a category fetch.
        if(resume_signal == 0){
            setup_ui();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both gates go back to 0 on every pause, so the next resume reloads images and category,
        // and the next onCreate redoes full setup.
        resume_signal = 0;
        on_create_count = 0;
    }

    /**
     * Shows the installed package's versionName as "Version x"; any failure leaves the label as
     * the layout set it.
     */
    public void get_version_name(){
        TextView text_view_version_code = findViewById(R.id.text_view_version_code);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            text_view_version_code.setText("Version "+pInfo.versionName);
        } catch (Exception e) {
        }
    }

    public void setup_handle_ui_event(){
        img_main_language.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // start activity
                Intent intent = new Intent(getApplicationContext(), LanguageSetupActivity.class);
                // Language choice happens in LanguageSetupActivity; on return, the reset gates
                // make onResume redraw the language images, hint and category title here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
        });

        edit_text_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action searches and clears the box; returning false leaves the
                // action unconsumed so the system's default handling still runs.
                if(actionId == EditorInfo.IME_ACTION_DONE){

                    searchStories(edit_text_search.getText().toString());
                    edit_text_search.setText("");

                }
                return false;
            }
        });

        // Next steps the category 1 to 2 to 3 to 1; the fetch is asynchronous, but the background
        // transition starts at once.
        img_button_group_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CURRENT_FABLE_CAT_ID++;
                if(CURRENT_FABLE_CAT_ID > 3){
                    CURRENT_FABLE_CAT_ID = 1;
                }

                getCategoryStoriesFromFirebase(CURRENT_FABLE_CAT_ID);

                setRenderNextBackground(CURRENT_FABLE_CAT_ID);

            }
        });

        // Back steps 3 to 2 to 1 to 3, mirroring next with the back transition table.
        img_button_group_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CURRENT_FABLE_CAT_ID--;
                if(CURRENT_FABLE_CAT_ID < 1){
                    CURRENT_FABLE_CAT_ID = 3;
                }

                getCategoryStoriesFromFirebase(CURRENT_FABLE_CAT_ID);

                setRenderBackBackground(CURRENT_FABLE_CAT_ID);

            }
        });

        // Unlike the Done action, this button leaves the typed text in the box.
        image_view_search_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // search keyword
                searchStories(edit_text_search.getText().toString());

            }
        });

        image_view_button_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // viewPager stays null until the first search or category render assigns it, so a
                // tap before then throws and is ignored; MAIN_POSITION takes current minus one
                // before the move, so on page 0 it holds -1.
                try {
                    MAIN_POSITION = viewPager.getCurrentItem()-1;
                    viewPager.setCurrentItem(MAIN_POSITION);
                }catch (Exception ed){}

            }
        });

        image_view_button_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    MAIN_POSITION = viewPager.getCurrentItem()+1;
                    viewPager.setCurrentItem(MAIN_POSITION);
                }catch (Exception ecd){}

            }
        });

        image_view_news.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // show popup news
                showPopupNews(null);

            }
        });

    }

    /**
     * Inflates the news layout into a full-screen popup, starts the news read, which fills the
     * list later, and shows the popup centred; the close button dismisses it.
     */
    public void showPopupNews(View v){

        final LayoutInflater inflater = getLayoutInflater();

        View layout = inflater.inflate(R.layout.popup_news, null);
        final PopupWindow popupWindow =
                new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // get view
        ImageView image_view_button_close = layout.findViewById(R.id.image_view_button_close);

        // handle event
        image_view_button_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // dismiss
                popupWindow.dismiss();

            }
        });

        // get data from firebase
        getNewsFromFirebase(layout);

        // config popup
        popupWindow.setFocusable(true);
        // Being focusable lets the popup take key and touch input ahead of the activity while it
        // is open.
        popupWindow.setBackgroundDrawable(new ColorDrawable());

        int[] location = new int[2];

        layout.getLocationOnScreen(location);

        // popup show
        popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);

    }

    private void getNewsFromFirebase(final View view){
        final ArrayList<HashMap<String, String>> list_item_news = new ArrayList<>();

        // get news
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("fable2/news/"+MainActivity.CONFIG_PLAY_LANGUAGE.toLowerCase()+"/");
        // The path follows the language, so EN reads fable2/news/en/; the read runs once and does
        // not follow later changes.
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each news item becomes a map from its direct children's keys to their values as
                // strings; a nested child is stringified whole.
                for(DataSnapshot dsp : dataSnapshot.getChildren()){
                    HashMap<String, String> hm = new HashMap();
                    for(DataSnapshot ds : dsp.getChildren()){
                        hm.put(ds.getKey(), ds.getValue().toString());
                    }
                    list_item_news.add(hm);
                }

                // Reversed so the list shows the items in the opposite order to the snapshot, last
                // child first.
                Collections.reverse(list_item_news);

                // render list view
                ListView listView = view.findViewById(R.id.list_view);
                // The adapter is built inside the callback because the items only exist once the
                // read returns; on cancel nothing is set and the list stays empty.
                ListViewNewsAdapter listViewNewsAdapter = new ListViewNewsAdapter(getApplicationContext(), R.layout.list_item_news, list_item_news);
                listView.setAdapter(listViewNewsAdapter);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Shows the forward transition for the category now in CURRENT_FABLE_CAT_ID and runs it over
     * 500 ms; if the resource is not a TransitionDrawable the cast fails and only a stack trace is
     * printed.
     */
    private void setRenderNextBackground(int category_id){
        try{
            img_bg.setImageResource(background_transitions_next[CURRENT_FABLE_CAT_ID]);
            ((TransitionDrawable) img_bg.getDrawable()).startTransition(500);
        }catch (Exception ed){
            ed.printStackTrace();
        }
    }

    /**
     * Same as setRenderNextBackground but with the back table, so moving to category 2 uses
     * transition_3_2.
     */
    private void setRenderBackBackground(int category_id){
        try{
            img_bg.setImageResource(background_transitions_back[CURRENT_FABLE_CAT_ID]);
            ((TransitionDrawable) img_bg.getDrawable()).startTransition(500);
        }catch (Exception ed){
            ed.printStackTrace();
        }
    }

    /**
     * Reads the whole fable2/stories tree once. Each story child becomes a flat map: leaf children
     * keep their trimmed key, names and cats children are flattened to names_<lang> and
     * cats_<lang>, and all_scene entries go to scene_list instead.
     */
    public void loadDataFromFirebase(){

        // get all stories from firebase node stories

        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("fable2/stories");
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot fable_ds : dataSnapshot.getChildren()) {
                    HashMap fable_fields = new HashMap();
                    for (DataSnapshot ds : fable_ds.getChildren()) {

                        // check simple element
                        if (ds.getChildrenCount() == 0) {
                            // put simple key value
                            fable_fields.put(ds.getKey().trim(), ds.getValue().toString());
                        }

                        // scene
                        if (ds.getKey().contains("all_scene")) {
                            // Only all_scene children whose key contains a_scene are read; each is
                            // put under the story key, so when several match, the last one read
                            // replaces the earlier ones.
                            for (DataSnapshot all_scene_tmp_ds : ds.getChildren()) {
                                if (all_scene_tmp_ds.getKey().contains("a_scene")) {
                                    ArrayList<HashMap<String, String>> al_scene = new ArrayList();

                                    // get element
                                    for (DataSnapshot element_scene_tmp_ds : all_scene_tmp_ds.getChildren()) {
                                        HashMap<String, String> scene = new HashMap();
                                        // Each scene keeps its key and its value as a string, in
                                        // snapshot order.
                                        scene.put("scene_key", element_scene_tmp_ds.getKey());
                                        scene.put("scene_value", element_scene_tmp_ds.getValue().toString());

                                        al_scene.add(scene);
                                    }

                                    // scene_list is filled for every story, including ones that
                                    // the status check below keeps out of fable_info.
                                    scene_list.put(fable_ds.getKey(), al_scene);

                                }
                            }
                        }

                        // name split language
                        if (ds.getKey().contains("names")) {
                            // A names node with children en and th yields names_en and names_th,
                            // which searchStories and showPopup look up by the lowercased
                            // language.
                            for (DataSnapshot names_ds : ds.getChildren()) {
                                fable_fields.put("names_" + names_ds.getKey(), names_ds.getValue().toString());
                            }
                        }

                        // cat split language
                        if (ds.getKey().contains("cats")) {
                            for (DataSnapshot cat_ds : ds.getChildren()) {
                                fable_fields.put("cats_" + cat_ds.getKey(), cat_ds.getValue().toString());
                            }
                        }

                    }

                    // preprocessing list data
                    String tmp_cat = ((String) fable_fields.get("cat"));
                    // A cat of fairy_tale becomes FAIRY TALE.
                    fable_fields.put("cat", tmp_cat.replaceAll("_", " ").toUpperCase());

                    // only stories without a status are kept
                    try{
                        // A story reaches fable_info only through the catch below. A missing status makes
                        // status null, contains then throws NullPointerException, and the put
                        // runs. A story with any status value present is never stored, whatever
                        // that value is.
                        String status = (String)fable_fields.get("status");
                        if(status.contains("off")){

                        }
                    }catch (Exception ed){
                        fable_info.put(fable_ds.getKey(), fable_fields);
                    }
                }

                // Renders the current category only after fable_info is filled, since fable_info is handed to the
                // pager adapter along with the pages.
                getCategoryStoriesFromFirebase(CURRENT_FABLE_CAT_ID);

            }

            // On a failed read only a warning is logged; fable_info stays empty and no category
            // render starts from here.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to read value
                Log.w("kaka", "Failed to read value.", databaseError.toException());
            }
        });

    }

    /**
     * Filters fable_info by story name in the current language and rebuilds the pager from the
     * matching keys, with no Firebase call.
     */
    public void searchStories(String keyword){

        // page_fables is replaced, so the pages of the previous category or search are dropped.
        page_fables = new HashMap();

        ArrayList<String> page = new ArrayList<>();
        int snap_count = 0;
        int page_no = 0;

        // Works only on what fable_info holds now; before the story read returns it is empty and
        // the search yields no pages.
        for (String story_id: fable_info.keySet()) {
            // check story name in current language contains keyword; a story with no name in it
            // has an empty one
            if(Objects.toString(fable_info.get(story_id).get("names_"+MainActivity.CONFIG_PLAY_LANGUAGE.toLowerCase()), "").toLowerCase().contains(keyword.trim().toLowerCase())){
                page.add(story_id);
                snap_count++;
            }

            // Pages hold four story ids, keyed "0", "1", and so on. Only matches raise snap_count,
            // so 9 matches give pages "0" and "1" with four each and "2" with one. A partly filled
            // last page is added after the loop, and no matches leave page_fables empty. An empty keyword
            // matches every name. Iteration follows HashMap order, so page placement follows no
            // story order.
            if(snap_count == 4){
                // add new page
                page_fables.put(""+page_no, page);    // add current page new current
                page_no++;

                // A fresh list is needed because the full one is now held by page_fables; clearing it
                // instead would empty the stored page.
                page = new ArrayList();
                snap_count = 0;
            }

        }

        // check content on page in viewpager
        if(page.size()>0) page_fables.put(""+page_no, page);    // add current page new current

        // render into viewpager
        viewPager = findViewById(R.id.viewpager_kaka);
        // A new adapter and indicator binding are made on every render, replacing whatever the
        // pager held.
        CustomPagerAdapter customPagerAdapter = new CustomPagerAdapter(getApplicationContext(), fable_info, page_fables, MainActivity.this);
        viewPager.setAdapter(customPagerAdapter);

        CircleIndicator circleIndicator = findViewById(R.id.indicator);
        circleIndicator.setViewPager(viewPager);

        MAIN_POSITION = viewPager.getCurrentItem();

        // Each callback copies the pager's current item into MAIN_POSITION, keeping it in step
        // with swipes; setting the listener this way replaces the one from an earlier render.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                MAIN_POSITION = viewPager.getCurrentItem();

            }

            @Override
            public void onPageSelected(int position) {
                MAIN_POSITION = viewPager.getCurrentItem();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                MAIN_POSITION = viewPager.getCurrentItem();
            }
        });


    }


    /**
     * Reads fable2/categories/<id>/ once, ordered by key, and pages the story keys found one level
     * below each child, four per page, carrying the count across children; children holding 3 and
     * 2 keys give page "0" with four and page "1" with one.
     */
    public void getCategoryStoriesFromFirebase(int category_id){

        // get categories value direct
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("fable2/categories/"+category_id+"/");
        reference.orderByKey().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // create page
                page_fables = new HashMap();

                ArrayList<String> page = new ArrayList<>();
                int snap_count = 0;
                int page_no = 0;

                // The language test uses contains, and only EN or TH fill pages; any other
                // language leaves page_fables empty and renders an empty pager.
                if(MainActivity.CONFIG_PLAY_LANGUAGE.contains("EN")){

                    for(DataSnapshot dsp : dataSnapshot.getChildren()){

                        try {

                            // The title is set once per child and reads CURRENT_FABLE_CAT_ID, so
                            // it follows the latest button press; with no children the title is
                            // left unchanged.
                            text_view_input_group.setText(cat_name_en[CURRENT_FABLE_CAT_ID].toUpperCase());


                            // checking snapshot story
                            for(DataSnapshot story_key : dsp.getChildren()){
                                page.add(story_key.getKey());
                                snap_count++;

                                if(snap_count == 4){
                                    // add new page
                                    page_fables.put(""+page_no, page);    // add current page new current
                                    page_no++;

                                    page = new ArrayList();
                                    snap_count = 0;
                                }

                            }

                        }catch (Exception ed){
                            // A failing child is skipped with a stack trace; keys it had already
                            // added stay in the page.
                            ed.printStackTrace();
                        }

                    }

                    // check content on page in viewpager
                    if(page.size()>0) page_fables.put(""+page_no, page);    // add current page new current


                }else if(MainActivity.CONFIG_PLAY_LANGUAGE.contains("TH")){


                    // Same paging as the EN branch; only the title array differs.
                    for(DataSnapshot dsp : dataSnapshot.getChildren()){

                        try {

                            text_view_input_group.setText(cat_name_th[CURRENT_FABLE_CAT_ID].toUpperCase());


                            // checking snapshot story
                            for(DataSnapshot story_key : dsp.getChildren()){
                                page.add(story_key.getKey());
                                snap_count++;

                                if(snap_count == 4){
                                    // add new page
                                    page_fables.put(""+page_no, page);    // add current page new current
                                    page_no++;

                                    page = new ArrayList();
                                    snap_count = 0;
                                }

                            }

                        }catch (Exception ed){
                            ed.printStackTrace();
                        }

                    }

                    // check content on page in viewpager
                    if(page.size()>0) page_fables.put(""+page_no, page);    // add current page new current


                }

                // render into viewpager
                viewPager = findViewById(R.id.viewpager_kaka);
                // fable_info is passed as it stands, so a fetch answered before
                // loadDataFromFirebase finishes builds pages of keys whose stories may not be in
                // it yet.
                CustomPagerAdapter customPagerAdapter = new CustomPagerAdapter(getApplicationContext(), fable_info, page_fables, MainActivity.this);
                viewPager.setAdapter(customPagerAdapter);

                CircleIndicator circleIndicator = findViewById(R.id.indicator);
                circleIndicator.setViewPager(viewPager);

                MAIN_POSITION = viewPager.getCurrentItem();

                viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        MAIN_POSITION = viewPager.getCurrentItem();

                    }

                    @Override
                    public void onPageSelected(int position) {
                        MAIN_POSITION = viewPager.getCurrentItem();
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        MAIN_POSITION = viewPager.getCurrentItem();
                    }
                });

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Builds the play-settings popup for CURRENT_FABLE_ID: cover, localized title and labels, the
     * auto or manual choice and a horizontal scene list. The view fields set here are the ones
     * setAnimationAutoPlay updates, so this popup must have been shown before that method is
     * called.
     */
    public void showPopup(View v){

        final LayoutInflater inflater = getLayoutInflater();

        View layout = inflater.inflate(R.layout.popup_play, null);
        final PopupWindow popupWindow =
                new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // get view
        ImageView image_view_close_button = layout.findViewById(R.id.image_view_close_button);

        image_view_auto_play = layout.findViewById(R.id.image_view_auto_play);
        image_view_manual_play = layout.findViewById(R.id.image_view_manual_play);
        text_view_scene_no = layout.findViewById(R.id.text_view_scene_no);
        text_view_setting = layout.findViewById(R.id.text_view_setting);

        TextView text_view_auto_play = layout.findViewById(R.id.text_view_auto_play);
        TextView text_view_manual_play = layout.findViewById(R.id.text_view_manual_play);
        TextView text_view_player_button = layout.findViewById(R.id.text_view_player_button);
        TextView text_view_scene = layout.findViewById(R.id.text_view_scene);


        ImageView image_view_player_button = layout.findViewById(R.id.image_view_player_button);

        // handle event
        image_view_player_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // start activity
                Intent intent = new Intent(getApplicationContext(), Main2Activity.class);

                // The extras carry the current static config, so scene and auto values are
                // whatever the popup's controls last set.
                intent.putExtra("config_fable_id", CURRENT_FABLE_ID);

                intent.putExtra("config_play_auto", CONFIG_PLAY_AUTO);
                intent.putExtra("config_play_scene", CONFIG_PLAY_SCENE);
                intent.putExtra("config_play_language", CONFIG_PLAY_LANGUAGE);

                // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK to
                // launch an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);

                // dismiss popup window
                popupWindow.dismiss();

            }
        });

        image_view_auto_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The config is written only when the state changes, but the images are redrawn on
                // every tap.
                if(is_auto_play == false){
                    is_auto_play = true;

                    // add config
                    setupConfigPlayAutoPlay(true);
                }

                setAnimationAutoPlay();

            }
        });

        image_view_manual_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(is_auto_play == true){
                    is_auto_play = false;

                    // add config
                    setupConfigPlayAutoPlay(false);
                }

                setAnimationAutoPlay();

            }
        });

        image_view_close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // dismiss
                popupWindow.dismiss();

            }
        });

        // get view
        ImageView image_view_cover = layout.findViewById(R.id.image_view_cover);
        TextView text_view_label_title_1 = layout.findViewById(R.id.text_view_label_title_1);

        // set data
        try{
            // get img cover url
            Glide
                    .with(this)
                    .load(MainActivity.fable_info.get(""+CURRENT_FABLE_ID).get("img_cover"))
                    .into(image_view_cover);

        }catch (Exception e){
            e.printStackTrace();
        }

        // A story missing from fable_info, or one with no name in the current language, throws
        // here and leaves the title unset; the cover load above leaves the cover empty in the same
        // way.
        try{
            String name_get =  MainActivity.fable_info.get(""+CURRENT_FABLE_ID).get("names_"+MainActivity.CONFIG_PLAY_LANGUAGE.toLowerCase());
            text_view_label_title_1.setText(name_get.toUpperCase());

        }catch (Exception ex){}

        // Labels follow the exact language code; other codes keep the layout's text.
        if(MainActivity.CONFIG_PLAY_LANGUAGE.equals("EN")){

            text_view_setting.setText("SETTING");
            text_view_auto_play.setText("AUTO");
            text_view_manual_play.setText("MANUAL");
            text_view_player_button.setText("PLAY");
            text_view_scene.setText("SCENE");

        }else if(MainActivity.CONFIG_PLAY_LANGUAGE.equals("TH")){

            text_view_setting.setText("ตั้งค่า");
            text_view_auto_play.setText("เล่นอัตโนมัต");
            text_view_manual_play.setText("เล่นเอง");
            text_view_player_button.setText("เริ่ม");
            text_view_scene.setText("ฉาก");

        }

        // config popup
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());

        int[] location = new int[2];

        layout.getLocationOnScreen(location);

        // popup show
        popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);

        // scene recycler view
        recyclerView = layout.findViewById(R.id.recycler_view_scene);
        recyclerView.setHasFixedSize(true);

        // Setup and Handover data to recyclerview
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);


        recyclerView.setLayoutManager(llm);
        // The scenes come from scene_list, which may hold no entry for this story, in which case
        // the adapter receives null.
        adapter = new RecyclerViewSceneAdapter(this, scene_list.get(""+CURRENT_FABLE_ID), getApplicationContext());
        recyclerView.setAdapter(adapter);

        // check config_auto
        setAnimationAutoPlay();

    }

    /**
     * Shows one button as active and the other as inactive according to is_auto_play.
     */
    public void setAnimationAutoPlay(){
        // auto / manual play button state
        if(is_auto_play == true){
            image_view_auto_play.setImageResource(R.drawable.main_button_auto_active_2);
            image_view_manual_play.setImageResource(R.drawable.main_button_manual_inactive_2);
        }else if(is_auto_play == false){
            image_view_auto_play.setImageResource(R.drawable.main_button_auto_inactive_2);
            image_view_manual_play.setImageResource(R.drawable.main_button_manual_active_2);
        }
    }

    public void loadScreen(){
        Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Stores the scene number sent as config_play_scene on the next play.
     */
    public static void setupConfigPlayScene(int config_play_scene){
        CONFIG_PLAY_SCENE = config_play_scene;
    }

    public static void setupConfigPlayAutoPlay(boolean config_play_auto){
        CONFIG_PLAY_AUTO = config_play_auto;
    }

    /**
     * Loads the backgrounds and the language-specific images with Glide, sets the search hint and
     * starts a category fetch; each step sits in its own try, so one failure does not stop the
     * rest, and only EN and TH reach the fetch.
     */
    public void setup_ui(){

        // main bg.png
        try {
            Glide
                    .with(this)
                    .load(R.drawable.main_bg)
                    .into(img_bg);
        }catch (Exception ex){}

        // wood back
        try {
            Glide
                    .with(this)
                    .load(R.drawable.wood_back)
                    .into(img_wood_back);
        }catch (Exception ex){}

        // top bg
        try {
            Glide
                    .with(this)
                    .load(R.drawable.main_top)
                    .into(img_main_top);
        }catch (Exception ex){}

        if(CONFIG_PLAY_LANGUAGE.equals("EN")){
            // image
            try {
                Glide
                        .with(this)
                        .load(R.drawable.main_language_en)
                        .into(img_main_language);
            }catch (Exception ex){}

            // image news
            try {
                Glide
                        .with(this)
                        .load(R.drawable.main_button_news)
                        .into(image_view_news);
            }catch (Exception ex){}

            // search text
            try {
                // The fetch shares a try with the hint, so if setting the hint throws, no fetch
                // starts.
                edit_text_search.setHint("SEARCH");

                // get all stories of the current category from firebase
                getCategoryStoriesFromFirebase(CURRENT_FABLE_CAT_ID);

            }catch (Exception ed){

            }

        }else if(CONFIG_PLAY_LANGUAGE.equals("TH")){
            // image
            try {
                Glide
                        .with(this)
                        .load(R.drawable.main_language_th)
                        .into(img_main_language);
            }catch (Exception ex){}

            // image news
            try {
                Glide
                        .with(this)
                        .load(R.drawable.main_button_news_th)
                        .into(image_view_news);
            }catch (Exception ex){}

            // search text
            try {
                edit_text_search.setHint("ค้นหา");

                // get all stories of the current category from firebase
                getCategoryStoriesFromFirebase(CURRENT_FABLE_CAT_ID);


            }catch (Exception ed){

            }

        }

    }

}
