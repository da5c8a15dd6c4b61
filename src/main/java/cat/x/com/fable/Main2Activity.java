/*
 * Loading screen that fetches one fable's scenes before playback. It reads the play settings from
 * the intent, then chains three single-value Firebase Realtime Database reads, each started from
 * the previous one's callback: scene pictures, then stories for the chosen language, then that
 * language's sounds. Pictures and sounds are downloaded from Firebase Storage into temporary
 * files, and each completed download raises a counter. When both counters reach their targets,
 * goto_play passes the scene list and the two local-path maps to Main3Activity and closes this
 * screen.
 */
package cat.x.com.fable;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class Main2Activity extends AppCompatActivity {
    /**
     * Play settings copied from the launching intent's extras in setup_config; being static, they
     * hold the last values any instance set.
     */
    public static String config_fable_id = "FT-002";
    public static boolean config_play_auto;
    public static int config_play_scene;
    public static String config_play_language;
    /**
     * This fable's scene list, taken from MainActivity.scene_list by fable id.
     */
    public static ArrayList<HashMap<String, String>> scene_list;

    /**
     * Scene key to its picture URL, filled by get_a_scenes and read by get_stories to attach a
     * picture to each story.
     */
    public HashMap<String,String> a_scenes = new HashMap<String,String>();
    /**
     * One map per story holding "scene_id", "scene" (its picture URL) and "story", with "sound"
     * added later by get_sounds in the same order.
     */
    public ArrayList<HashMap<String, String>>play_scenes = new ArrayList<HashMap<String, String>>();
    TextView text_view_progress;

    /**
     * Play index as a string ("0", "1", …) to the local path of that entry's downloaded sound.
     */
    HashMap<String,String> sound_map = new HashMap<String, String>();
    /**
     * Scene key to the local path of its downloaded picture.
     */
    HashMap<String,String> picture_map = new HashMap<String, String>();

    /**
     * Target for count_load_picture_file: the number of a_scene children. The sound target is
     * play_scenes.size().
     */
    int size_of_picture = 0;
    int count_load_sound_file = 0;
    int count_load_picture_file = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features are requested before setContentView, as requestWindowFeature requires.
        this.init();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);


        text_view_progress = findViewById(R.id.text_view_progress);

        this.setup_config();

        this.get_datas();
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    private void init() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();
    }

    private void setup_config(){
        // The launching intent must carry extras; getExtras returns null otherwise, and the next
        // line would throw.
        Bundle b2 = getIntent().getExtras();
        config_fable_id = b2.getString("config_fable_id");
        config_play_auto = b2.getBoolean("config_play_auto");
        config_play_scene = b2.getInt("config_play_scene");
        config_play_language = b2.getString("config_play_language");

        scene_list = MainActivity.scene_list.get(""+config_fable_id);

    }

    private void get_datas(){
        get_a_scenes();
    }


    private void get_a_scenes()
    {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // For fable "FT-002" this reads fable2/stories/FT-002/all_scene/a_scene, whose children
        // map scene keys to picture URLs.
        DatabaseReference myRef = database.getReference("fable2/stories/"+config_fable_id+"/all_scene/a_scene");

        myRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Set before any picture download starts, so every completion callback compares
                // against the full count.
                size_of_picture = (int)dataSnapshot.getChildrenCount();
                for (DataSnapshot scene_ds: dataSnapshot.getChildren()){
                    try {
                        a_scenes.put(scene_ds.getKey(),scene_ds.getValue().toString());
                        try {
                            // Downloads start here and finish later; get_stories is called below
                            // without waiting for them.
                            load_picture_to_storage(scene_ds.getKey(),scene_ds.getValue().toString());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    catch (Exception e){
                        text_view_progress.setText("Error while loading.");
                    }
                }
                get_stories();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                text_view_progress.setText("Error while loading.");
            }
        });

    }

    private void get_stories()
    {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // The language is lower-cased for the path, so "EN" reads .../all_scene/en, whose children
        // are scenes that each hold one or more stories.
        DatabaseReference myRef = database.getReference("fable2/stories/"+config_fable_id+"/all_scene/"+config_play_language.toLowerCase());

        myRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot scene_ds: dataSnapshot.getChildren()){
                    // Each story becomes its own entry, so a scene with three stories yields three
                    // entries sharing that scene's id and picture URL.
                    for (DataSnapshot story_ds: scene_ds.getChildren()){
                        // A story with no value throws on toString and is left out of play_scenes.
                        try{
                            HashMap<String,String> _story = new HashMap<String, String>();
                            _story.put("scene_id",scene_ds.getKey());
                            _story.put("scene",a_scenes.get(scene_ds.getKey()));
                            _story.put("story",story_ds.getValue().toString());
                            play_scenes.add(_story);

                        }
                        catch (Exception e){

                        }
                    }
                }

                // Sounds are read only after play_scenes is complete, because get_sounds pairs
                // them with its entries by position.
                get_sounds();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(getApplicationContext(), "Error while loading.", Toast.LENGTH_LONG).show();
                text_view_progress.setText("Error while loading.");
            }
        });

    }


    private void get_sounds()
    {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // Reads for example .../all_scene/en_sound, walked the same way as the story node: scenes,
        // each with sound children.
        DatabaseReference myRef = database.getReference("fable2/stories/"+config_fable_id+"/all_scene/"+config_play_language.toLowerCase()+"_sound");
        myRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Sounds are assigned to the scenes in the same order the stories were read
                int sound_index = 0;
                for (DataSnapshot scene_ds: dataSnapshot.getChildren()){
                    for (DataSnapshot sound_ds: scene_ds.getChildren()){
                        // More sound children than stories is a load error. Fewer leaves the later
                        // scenes without a "sound" key, and the storage lookup rejects their null URL.
                        if(sound_index==play_scenes.size()){
                            text_view_progress.setText("Error while loading.");
                            return;
                        }
                        play_scenes.get(sound_index).put("sound",sound_ds.getValue().toString());
                        sound_index++;
                    }
                }

                // Each sound downloads under its play index; entry 0, for example, is stored in
                // sound_map under "0".
                for (int i = 0; i<play_scenes.size(); i++) {
                    try {
                        load_sound_to_storage(""+i,play_scenes.get(i).get("sound"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        text_view_progress.setText("Error while loading.");
                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                text_view_progress.setText("Error while loading.");
            }
        });


    }

    public void load_sound_to_storage(String key, String url) throws IOException {
        // getReferenceFromUrl throws for a value that is not a Storage URL; in get_sounds that
        // lands in the catch and shows the error text.
        StorageReference httpsReference = FirebaseStorage.getInstance().getReferenceFromUrl(url);
        // Each call creates a new temporary file, and its absolute path is what sound_map records.
        final File localFile = File.createTempFile("audio", "acc");
        httpsReference.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                sound_map.put(key,localFile.getAbsolutePath());
                count_load_sound_file++;
                // Every completion re-checks both counts, so whichever download finishes last
                // starts playback; with 4 pictures and 6 entries that happens once the 4th picture
                // and the 6th sound are both in.
                if((count_load_picture_file==size_of_picture)&&(count_load_sound_file==play_scenes.size())){
                    goto_play();
                }

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // A failed download is not counted, so the targets are not reached and the error
                // text stays on screen.
                text_view_progress.setText("Error while loading.");
            }
        });
    }

    public void load_picture_to_storage(String key, String url) throws IOException {
        StorageReference httpsReference = FirebaseStorage.getInstance().getReferenceFromUrl(url);
        final File localFile = File.createTempFile("image", "jpeg");
        httpsReference.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                // Keyed by scene key, matching the "scene_id" values stored in play_scenes.
                picture_map.put(key,localFile.getAbsolutePath());
                count_load_picture_file++;
                // Until the stories are read both sound counts are zero, so an empty play_scenes
                // must not start playback.
                if(!play_scenes.isEmpty()&&(count_load_picture_file==size_of_picture)&&(count_load_sound_file==play_scenes.size())){
                    goto_play();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                text_view_progress.setText("Error while loading.");
            }
        });
    }

    private void goto_play(){

        Intent intent = new Intent(getApplicationContext(), Main3Activity.class);
        intent.putExtra("config_fable_id",MainActivity.CURRENT_FABLE_ID );
        intent.putExtra("config_play_auto",MainActivity.CONFIG_PLAY_AUTO);
        intent.putExtra("config_play_scene",MainActivity.CONFIG_PLAY_SCENE);
        intent.putExtra("config_play_language",MainActivity.CONFIG_PLAY_LANGUAGE);
        Bundle ext = new Bundle();
        // ArrayList and HashMap are Serializable, so the three collections travel in a nested
        // Bundle under "ext".
        ext.putSerializable("play_scenes",play_scenes);
        ext.putSerializable("sound_map",sound_map);
        ext.putSerializable("picture_map",picture_map);
        intent.putExtra("ext",ext);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Closes the loading screen once playback has been started.
        finish();
    }
}
