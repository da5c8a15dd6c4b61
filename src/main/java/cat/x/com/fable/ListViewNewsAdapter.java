/*
 * Shows a list of news entries, each a string map. Its "topic", "date" and "desc" values are
 * rendered as HTML into a row's text views, and Glide loads its "img" value into the row image.
 * getView reuses a recycled row when the list offers one and inflates list_item_news otherwise.
 */
package cat.x.com.fable;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.List;

public class ListViewNewsAdapter extends ArrayAdapter<HashMap<String, String>> {
    public ListViewNewsAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<HashMap<String, String>> objects) {
        super(context, resource, objects);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View result = convertView;
        if (result==null){
            // Inflated with no parent, so layout parameters on the row's root element in the XML
            // are not applied.
            result = LayoutInflater.from(getContext()).inflate(R.layout.list_item_news,null);
        }

        HashMap<String, String> data = getItem(position);

        // A null item returns the row unchanged, so a recycled row keeps the previous entry's
        // content.
        if (data != null){
            ((TextView)result.findViewById(R.id.text_view_title)).setText(Html.fromHtml(data.get("topic")));
            ((TextView)result.findViewById(R.id.text_view_date)).setText(Html.fromHtml(data.get("date")));
            ((TextView)result.findViewById(R.id.text_view_descx)).setText(Html.fromHtml(data.get("desc")));
            ImageView _img = result.findViewById(R.id.image_view_news);

            // A Glide failure is only printed; the row is still returned with its texts set.
            try{

                Glide.with(getContext()).load(data.get("img")).into(_img);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return result;
    }
}
