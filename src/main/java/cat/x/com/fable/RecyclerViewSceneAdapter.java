/*
 * Shows scene thumbnails in a list and lets the user pick one. The pick is marked with a marker
 * image and reported to MainActivity as a "key/lastKey" label and through setupConfigPlayScene.
 * onBindViewHolder sets marker visibility from selected_position, so the pick survives recycling.
 * markers collects every bound marker view, so a tap can hide them all before showing the one
 * tapped.
 */
package cat.x.com.fable;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

public class RecyclerViewSceneAdapter extends RecyclerView.Adapter<RecyclerViewSceneAdapter.ViewHolder> {

    private ArrayList<HashMap<String, String>> scene_list;
    private Context context;

   /**
    * Grows by one on every bind, including rebinds of recycled holders, so the same view can
    * appear several times.
    */
   ArrayList<ImageView> markers = new ArrayList<>();
   // The chosen scene's position; the first scene until one is tapped.
   int selected_position = 0;

    MainActivity mainActivity;


    public class ViewHolder extends RecyclerView.ViewHolder {
       ImageView image_view_cover;
       ImageView image_view_marker;

        public ViewHolder(View itemView) {
            super(itemView);
            image_view_cover = itemView.findViewById(R.id.image_view_cover);
            image_view_marker = itemView.findViewById(R.id.imageView6);
        }
    }

    public RecyclerViewSceneAdapter(MainActivity mainActivity, ArrayList<HashMap<String, String>> scene_list, Context context) {
        this.scene_list = scene_list;
        this.context = context;
        this.mainActivity = mainActivity;
    }

    @Override
    public RecyclerViewSceneAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_scene_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
            // "scene_value" holds the thumbnail; load errors are logged and the row still binds.
            Glide.with(context).load(scene_list.get(position).get("scene_value")).into(holder.image_view_cover);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Binding the chosen position marks it and sets the label again, so a row that scrolls back
        // into view keeps the user's choice.
        if(position==selected_position){
            holder.image_view_marker.setVisibility(View.VISIBLE);
            setSceneLabel(position);
        }
        else{
            holder.image_view_marker.setVisibility(View.INVISIBLE);
        }

        // Each bind replaces the listener and captures this bind's position.
        holder.image_view_cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides every recorded marker, then shows only the tapped one.
                hideMarkers();
                holder.image_view_marker.setVisibility(View.VISIBLE);
                selected_position = position;
                setSceneLabel(position);
            }
        });

        markers.add(holder.image_view_marker);
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        if (null == scene_list){
            return 0;
        }
        else {
            return scene_list.size();
        }
    }


    public void setSceneLabel(int position){
        // The denominator is the last entry's key. Example: keys "1" to "8", tapping position 2
        // shows "3/8" and passes 3. The list must be non-empty, and a non-numeric key makes
        // parseInt throw.
        String last_key = scene_list.get(scene_list.size()-1).get("scene_key");
        MainActivity.text_view_scene_no.setText(scene_list.get(position).get("scene_key") + "/" + last_key);
        MainActivity.setupConfigPlayScene(Integer.parseInt(scene_list.get(position).get("scene_key")));
    }


    public void hideMarkers(){
        // Each view is wrapped separately so one failure does not stop the rest from hiding.
        for(ImageView img: markers){
            try {
                img.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
