/*
 * Builds the home screen as the launcher would, idles the main looper so the listing is ready,
 * then prints the version line, the category shown, and for each pager page the names in its
 * filled slots with their category labels.
 */
package cat.x.com.fable;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric as the launcher does, on the sample database of
 * stubs/, and prints the home screen. Not a test; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Posted main-thread work must run before the listing is read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println(((TextView) home.findViewById(R.id.text_view_version_code)).getText());
        System.out.println(((TextView) home.findViewById(R.id.text_view_input_group)).getText());
        PagerAdapter pages = ((ViewPager) home.findViewById(R.id.viewpager_kaka)).getAdapter();
        // The two arrays line up by index: slot n's name and its category label.
        int[] names = {R.id.text_view_name_1, R.id.text_view_name_2, R.id.text_view_name_3, R.id.text_view_name_4};
        int[] cats = {R.id.text_view_cat_1, R.id.text_view_cat_2, R.id.text_view_cat_3, R.id.text_view_cat_4};
        for (int page = 0; page < pages.getCount(); page++) {
            // Each page is built fresh into a throwaway parent, so pages off screen can be printed
            // too.
            View view = (View) pages.instantiateItem(new FrameLayout(home), page);
            System.out.println("Page " + (page + 1));
            for (int slot = 0; slot < 4; slot++) {
                CharSequence name = ((TextView) view.findViewById(names[slot])).getText();
                // Empty name text marks an unused slot, as on a last page with fewer than four
                // stories.
                if (name.length() > 0) {
                    System.out.println("  " + name + " (" + ((TextView) view.findViewById(cats[slot])).getText() + ")");
                }
            }
        }
    }
}
