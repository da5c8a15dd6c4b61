/*
 * Supplies pages for the full-screen scene pager, one per picture_map entry, where page p shows
 * the picture stored under key p+1. Each page is inflated when the pager asks, added to the pager
 * and removed when paged out. The page view itself is the key object, so isViewFromObject compares
 * by identity.
 */
package cat.x.com.fable;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.HashMap;

public class PopupPlay2ViewPagerAdapter extends PagerAdapter {

    private Context mContext;
    HashMap<String, String> picture_map;

    public PopupPlay2ViewPagerAdapter(Context mContext, HashMap<String, String> picture_map) {
        this.mContext = mContext;
        this.picture_map = picture_map;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.kaka, collection, false);
        ImageView imageView = layout.findViewById(R.id.image_view);

        // Keys must run "1" to "n" with no gaps: position 0 loads key "1", and position 4 loads
        // key "5".
        Glide.with(mContext).load(picture_map.get(""+(position+1))).into(imageView);

        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        // The page count equals the number of entries, so a key above that count is never shown.
        return picture_map.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
