/*
 * Builds each pager page as a shelf of up to four fable slots. Each slot's category text, title
 * and cover come from fableInfo, using the fable ids that pageFables lists for that page.
 * instantiateItem inflates the page and reads each slot's is_new flag. It then fills each slot
 * inside its own try block and wires the cover, title and category views of every slot to
 * setPlayFable. setPlayFable passes the chosen id to the given MainActivity and asks it to show
 * its popup. The page count and the page lookups both come from pageFables, whose keys are page
 * indexes written as strings.
 */
package cat.x.com.fable;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class CustomPagerAdapter extends PagerAdapter{

    /**
     * Fable id to that fable's attributes; this adapter reads the "is_new", "img_cover",
     * "cats_<language>" and "names_<language>" keys.
     */
    HashMap<String, HashMap<String, String>> fableInfo;
    HashMap<String, HashMap<String, String>> names;
    HashMap<String, HashMap<String, String>> cats;
    /**
     * Page index as a string ("0", "1", …) to the ordered fable ids on that page; only list
     * entries 0 to 3 are shown. Because getCount returns the map size and instantiateItem looks up
     * position+"", the keys must run from "0" without gaps, or a page's slots all fall into their
     * catch blocks.
     */
    HashMap<String, ArrayList<String>> pageFables;
    /**
     * Supplies the play language used in the per-language keys and receives the chosen fable in
     * setPlayFable.
     */
    MainActivity mainActivity;

    private Context mContext;

    /**
     * The maps are kept by reference, so changes the caller makes to them later show up on pages
     * built afterwards.
     */
    public CustomPagerAdapter(Context context, HashMap<String, HashMap<String, String>> fableInfo, HashMap<String, ArrayList<String>> pageFables, MainActivity mainActivity) {
        mContext = context;
        this.fableInfo = fableInfo;
        this.mainActivity = mainActivity;
        this.pageFables = pageFables;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, final int position){

        // Inflated without attaching; collection is passed only for layout parameters, and the
        // view is added to it at the end of this method.
        ViewGroup layout = (ViewGroup) LayoutInflater.from(mContext)
                .inflate(R.layout.custom_view, collection, false);

        // View ids number the slots 1 to 4, while the list indexes and badge ids used for them run
        // 0 to 3.
        final TextView text_view_cat_1 = layout.findViewById(R.id.text_view_cat_1);
        final TextView text_view_cat_2 = layout.findViewById(R.id.text_view_cat_2);
        final TextView text_view_cat_3 = layout.findViewById(R.id.text_view_cat_3);
        final TextView text_view_cat_4 = layout.findViewById(R.id.text_view_cat_4);

        final TextView text_view_name_1 = layout.findViewById(R.id.text_view_name_1);
        final TextView text_view_name_2 = layout.findViewById(R.id.text_view_name_2);
        final TextView text_view_name_3 = layout.findViewById(R.id.text_view_name_3);
        final TextView text_view_name_4 = layout.findViewById(R.id.text_view_name_4);

        final ImageView image_view_book1 = layout.findViewById(R.id.image_view_book1);
        final ImageView image_view_book2 = layout.findViewById(R.id.image_view_book2);
        final ImageView image_view_book3 = layout.findViewById(R.id.image_view_book3);
        final ImageView image_view_book4 = layout.findViewById(R.id.image_view_book4);

        final ImageView image_view_top_panel = layout.findViewById(R.id.image_view_top_panel);
        final ImageView image_view_bottom_panel = layout.findViewById(R.id.image_view_bottom_panel);

        // Both shelf panels get the wood drawable on every page, whatever fables it holds.
        image_view_top_panel.setImageResource(R.drawable.wood);
        image_view_bottom_panel.setImageResource(R.drawable.wood);

        // Clearing the texts first means a slot whose lookup fails below is left blank instead of
        // showing any text the layout declares.
        text_view_cat_1.setText("");
        text_view_cat_2.setText("");
        text_view_cat_3.setText("");
        text_view_cat_4.setText("");

        text_view_name_1.setText("");
        text_view_name_2.setText("");
        text_view_name_3.setText("");
        text_view_name_4.setText("");
        // "is_new" flag per slot: "-" when absent, "*" when the slot has no fable
        String is_new_0 = "";
        String is_new_1 = "";
        String is_new_2 = "";
        String is_new_3 = "";
        // Lookup chain for slot 0: the pageFables key built from position (position 2 gives "2"),
        // element 0 of that list, then that fable's attribute map. A missing page or unknown id
        // yields null and throws on the next get; a list that is too short throws on the index.
        try{
            is_new_0 = fableInfo.get(pageFables.get(position+"").get(0)).get("is_new");
            if(is_new_0==null){
                is_new_0 = "-";
            }
        }
        catch (Exception e){
            // Any failure in the chain marks the slot "*", which the badge checks below treat the
            // same as "-".
            is_new_0 = "*";
        }

        try{
            is_new_1 = fableInfo.get(pageFables.get(position+"").get(1)).get("is_new");
            if(is_new_1==null){
                is_new_1 = "-";
            }
        }
        catch (Exception e){
            is_new_1 = "*";
        }

        try{
            is_new_2 = fableInfo.get(pageFables.get(position+"").get(2)).get("is_new");
            if(is_new_2==null){
                is_new_2 = "-";
            }
        }
        catch (Exception e){
            is_new_2 = "*";
        }

        // For a page listing three ids, get(3) throws, so is_new_3 becomes "*" and the fourth slot
        // stays blank.
        try{
            is_new_3 = fableInfo.get(pageFables.get(position+"").get(3)).get("is_new");
            if(is_new_3==null){
                is_new_3 = "-";
            }
        }
        catch (Exception e){
            is_new_3 = "*";
        }

        // Any exception ends the rest of this slot. A missing category text shows as empty. With
        // language "EN" the keys are "cats_en" and "names_en".
        try{


            // The category is upper-cased after the null fallback, so "animals" shows as
            // "ANIMALS".
            text_view_cat_1.setText(Objects.toString(fableInfo.get(pageFables.get(position+"").get(0)).get("cats_"+mainActivity.CONFIG_PLAY_LANGUAGE.toLowerCase()), "").toUpperCase());
            text_view_name_1.setText(fableInfo.get(pageFables.get(position+"").get(0)).get("names_"+mainActivity.CONFIG_PLAY_LANGUAGE.toLowerCase()));
            // Glide loads the cover asynchronously from the "img_cover" value into this slot's
            // image.
            Glide.with(mContext).load(fableInfo.get(pageFables.get(position+"").get(0)).get("img_cover")).into(image_view_book1);

            // The badge view is reached only after the texts and cover succeed, so for an empty
            // slot it keeps the visibility the layout gives it.
            final ImageView _img = layout.findViewById(R.id.image_new_0);

            // Only "NEW" and "UPDATE" show a badge; "-", "*" and any other value hide it with
            // INVISIBLE, which still keeps its space in the layout.
            if(is_new_0.equals("NEW")){
                Glide.with(mContext).load(R.drawable.icon_new_v2).into(_img);
                _img.setVisibility(View.VISIBLE);
            }
            else if(is_new_0.equals("UPDATE")){
                Glide.with(mContext).load(R.drawable.icon_update_v2).into(_img);
                _img.setVisibility(View.VISIBLE);
            }
            else{
                _img.setVisibility(View.INVISIBLE);
            }

        }
        catch (Exception e){

        }


        // Slots 2 to 4 repeat slot 1's steps, using list index 1, 2 and 3 with their own views and
        // flags.
        try{


            text_view_cat_2.setText(Objects.toString(fableInfo.get(pageFables.get(position+"").get(1)).get("cats_"+mainActivity.CONFIG_PLAY_LANGUAGE.toLowerCase()), "").toUpperCase());
            text_view_name_2.setText(fableInfo.get(pageFables.get(position+"").get(1)).get("names_"+mainActivity.CONFIG_PLAY_LANGUAGE.toLowerCase()));
            Glide.with(mContext).load(fableInfo.get(pageFables.get(position+"").get(1)).get("img_cover")).into(image_view_book2);

            final ImageView _img1 = layout.findViewById(R.id.image_new_1);

            if(is_new_1.equals("NEW")){
                Glide.with(mContext).load(R.drawable.icon_new_v2).into(_img1);
                _img1.setVisibility(View.VISIBLE);
            }
            else if(is_new_1.equals("UPDATE")){
                Glide.with(mContext).load(R.drawable.icon_update_v2).into(_img1);
                _img1.setVisibility(View.VISIBLE);
            }
            else{
                _img1.setVisibility(View.INVISIBLE);
            }

        }
        catch (Exception e){

        }

        try{

            text_view_cat_3.setText(Objects.toString(fableInfo.get(pageFables.get(position+"").get(2)).get("cats_"+mainActivity.CONFIG_PLAY_LANGUAGE.toLowerCase()), "").toUpperCase());
            text_view_name_3.setText(fableInfo.get(pageFables.get(position+"").get(2)).get("names_"+mainActivity.CONFIG_PLAY_LANGUAGE.toLowerCase()));
            Glide.with(mContext).load(fableInfo.get(pageFables.get(position+"").get(2)).get("img_cover")).into(image_view_book3);

            final ImageView _img2 = layout.findViewById(R.id.image_new_2);

            if(is_new_2.equals("NEW")){
                Glide.with(mContext).load(R.drawable.icon_new_v2).into(_img2);
                _img2.setVisibility(View.VISIBLE);
            }
            else if(is_new_2.equals("UPDATE")){
                Glide.with(mContext).load(R.drawable.icon_update_v2).into(_img2);
                _img2.setVisibility(View.VISIBLE);
            }
            else{
                _img2.setVisibility(View.INVISIBLE);
            }

        }
        catch (Exception e){

        }

        try{

            text_view_cat_4.setText(Objects.toString(fableInfo.get(pageFables.get(position+"").get(3)).get("cats_"+mainActivity.CONFIG_PLAY_LANGUAGE.toLowerCase()), "").toUpperCase());
            text_view_name_4.setText(fableInfo.get(pageFables.get(position+"").get(3)).get("names_"+mainActivity.CONFIG_PLAY_LANGUAGE.toLowerCase()));
            Glide.with(mContext).load(fableInfo.get(pageFables.get(position+"").get(3)).get("img_cover")).into(image_view_book4);

            final ImageView _img3 = layout.findViewById(R.id.image_new_3);

            if(is_new_3.equals("NEW")){
                Glide.with(mContext).load(R.drawable.icon_new_v2).into(_img3);
                _img3.setVisibility(View.VISIBLE);
            }
            else if(is_new_3.equals("UPDATE")){
                Glide.with(mContext).load(R.drawable.icon_update_v2).into(_img3);
                _img3.setVisibility(View.VISIBLE);
            }
            else{
                _img3.setVisibility(View.INVISIBLE);
            }

        }
        catch (Exception e){

        }

        // Clicks resolve the fable from the currently shown page, not this item's position
        image_view_book1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    // MAIN_POSITION is read at click time, so it must hold the index of the page
                    // on screen. The pager also builds neighbouring pages ahead of time, and their
                    // own position would point at the wrong page. A missing page, or a page with
                    // fewer fables than this slot, throws inside the try, and the click does
                    // nothing.
                    String str = pageFables.get(MainActivity.MAIN_POSITION+"").get(0);

                    setPlayFable(str);
                }
                catch (Exception e){

                }
            }
        });

        image_view_book2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    String str = pageFables.get(MainActivity.MAIN_POSITION+"").get(1);

                    setPlayFable(str);
                }
                catch (Exception e){

                }
            }
        });

        image_view_book3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    String str = pageFables.get(MainActivity.MAIN_POSITION+"").get(2);

                    setPlayFable(str);
                }
                catch (Exception e){

                }

            }
        });

        image_view_book4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    String str = pageFables.get(MainActivity.MAIN_POSITION+"").get(3);

                    setPlayFable(str);
                }
                catch (Exception e){

                }

            }
        });

        // Titles, and the category texts below, open the same fable as the cover in their slot,
        // using the same list index.
        text_view_name_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    String str = pageFables.get(MainActivity.MAIN_POSITION+"").get(0);

                    setPlayFable(str);
                }
                catch (Exception e){

                }
            }
        });

        text_view_name_2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    String str = pageFables.get(MainActivity.MAIN_POSITION+"").get(1);

                    setPlayFable(str);
                }
                catch (Exception e){

                }
            }
        });

        text_view_name_3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    String str = pageFables.get(MainActivity.MAIN_POSITION+"").get(2);

                    setPlayFable(str);
                }
                catch (Exception e){

                }
            }
        });

        text_view_name_4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    String str = pageFables.get(MainActivity.MAIN_POSITION+"").get(3);

                    setPlayFable(str);
                }
                catch (Exception e){

                }
            }
        });

        text_view_cat_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    String str = pageFables.get(MainActivity.MAIN_POSITION+"").get(0);

                    setPlayFable(str);
                }
                catch (Exception e){

                }
            }
        });

        text_view_cat_2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    String str = pageFables.get(MainActivity.MAIN_POSITION+"").get(1);

                    setPlayFable(str);
                }
                catch (Exception e){

                }
            }
        });

        text_view_cat_3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    String str = pageFables.get(MainActivity.MAIN_POSITION+"").get(2);

                    setPlayFable(str);
                }
                catch (Exception e){

                }
            }
        });

        text_view_cat_4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    String str = pageFables.get(MainActivity.MAIN_POSITION+"").get(3);

                    setPlayFable(str);
                }
                catch (Exception e){

                }
            }
        });

        // The pager does not attach pages itself; the view must be added here before it is
        // returned as the page's key object.
        collection.addView(layout);

        return layout;

    }


    /**
     * The id is stored before showPopup is called, so it is already set when showPopup runs.
     */
    public void setPlayFable(String str){
        mainActivity.CURRENT_FABLE_ID = str;
        mainActivity.showPopup(null);
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // Removes the same layout that instantiateItem added, since that view is also the page's
        // key object.
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        // One page per key in pageFables; an empty map gives no pages.
        return pageFables.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as its
        // key.
        return view == object;
    }




    @Override
    public CharSequence getPageTitle(int position) {
        return "kaka titile";
    }
}
