package cat.x.com.fable;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that scrolls vertically by swapping the X and Y coordinates of
 * touch events and repositioning pages with a page transformer.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context) {
        super(context);
        init();
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        /** Position pages so they move vertically **/
        setPageTransformer(true, new VerticalPageTransformer());

        /** Disable the overscroll effect **/
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }
    /**
     * Swaps the X and Y coordinates of the touch event.
     */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // Each coordinate keeps its relative position but moves to the other axis. On a 400x800
        // view, a touch at (100, 600) becomes (600/800*400, 100/400*800) = (300, 200), so a
        // vertical drag reaches ViewPager as a horizontal one.
        float newX = (ev.getY() / height) * width;
        float newY = (ev.getX() / width) * height;
        ev.setLocation(newX, newY);
        return ev;
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // swapXY changes ev in place, and applying it twice restores the original point. The
        // second call lets children receive the event with its real coordinates.
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        swapXY(ev);
        return intercepted;
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Here the event is passed on swapped and not restored afterwards.
        return super.onTouchEvent(swapXY(ev));
    }

    /**
     * A transformer that enables vertical scrolling.
     */
    private class VerticalPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            // Shifting by width times -position cancels the default horizontal slide, and shifting
            // by height times position moves the page vertically instead.
            view.setTranslationX(view.getWidth() * -position);
            view.setTranslationY(view.getHeight() * position);

            // Opacity falls linearly with distance from the centre. A page at 0.25 is drawn at
            // 0.75, and pages a full width or more away are hidden.
            if(position <= -1.0F || position >= 1.0F) {
                view.setAlpha(0.0F);
            } else if( position == 0.0F ) {
                view.setAlpha(1.0F);
            } else {
                // position is between -1.0F and 1.0F exclusive, but not 0.0F
                view.setAlpha(1.0F - Math.abs(position));
            }

        }
    }
}
