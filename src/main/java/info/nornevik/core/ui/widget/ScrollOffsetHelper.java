/*
 * Measures scroll distance in pixels for a ScrollView, ListView or RecyclerView, either already
 * scrolled past the top or still left below the bottom. For lists, off-screen rows are assumed to
 * be as tall as the visible row used in the sum. A null view, any other view type, an empty list
 * or a missing adapter gives 0.
 */
package info.nornevik.core.ui.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

/**
 * スクロール位置を計算
 *
 */
public class ScrollOffsetHelper {
    
    /**
     * isTop true gives the distance scrolled from the top; false gives the distance left to the
     * bottom.
     */
    public int getScrollOffset(View v, boolean isTop) {
        if (v == null)
            return 0;
        
        if (v instanceof ScrollView) {
            if (isTop) {
                return v.getScrollY();
            } else {
                ScrollView scroll = (ScrollView) v;
                View child = scroll.getChildAt(0);
                int viewEnd = scroll.getScrollY() + scroll.getHeight();
                // Example: content bottom 2000, scrollY 500 and height 800 give 2000 - 1300 = 700
                // px still below.
                return child.getBottom() - viewEnd;
            }
        } else if (v instanceof ListView) {
            ListView lv = (ListView) v;
            if (lv.getChildCount() <= 0)
                return 0;
            
            ListAdapter adapter = lv.getAdapter();
            if (adapter == null)
                return 0;
            
            if (isTop) {
                View child = lv.getChildAt(0);
                int pos = lv.getFirstVisiblePosition();
                // Example: rows 100 px tall, first visible position 3 and top -40 give 300 + 40 =
                // 340 px.
                return child.getHeight() * pos - child.getTop();
            } else {
                View child = lv.getChildAt(lv.getChildCount() - 1);
                // Count of rows after the last visible one. For example, 20 rows with row 12 last
                // visible gives 7.
                int pos = adapter.getCount() - lv.getLastVisiblePosition() - 1;
                // Continuing the example: 7 rows of 100 px, with a last row bottom at 1050 in a
                // 1000 px list, give 700 + 50 = 750 px.
                return child.getHeight() * pos + child.getBottom() - lv.getHeight();
            }
        } else if (v instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) v;
            if (rv.getChildCount() <= 0)
                return 0;
            
            RecyclerView.LayoutManager lm = rv.getLayoutManager();
            RecyclerView.Adapter adapter = rv.getAdapter();
            
            if (adapter == null)
                return 0;
            
            if (isTop) {
                View child = rv.getChildAt(0);
                int pos = rv.getChildLayoutPosition(child);
                // The decorated height includes item decoration insets, so spacing counts in the
                // estimate.
                int h = lm.getDecoratedMeasuredHeight(child);
                int t = lm.getDecoratedTop(child);
                return h * pos - t;
            } else {
                View child = rv.getChildAt(rv.getChildCount() - 1);
                // items below the last visible one
                int pos = adapter.getItemCount() - rv.getChildLayoutPosition(child) - 1;
                int h = lm.getDecoratedMeasuredHeight(child);
                int b = lm.getDecoratedBottom(child);
                // Example: 5 items of 80 px, with a bottom at 620 in a 600 px view, give 400 + 20
                // = 420 px.
                return h * pos + b - rv.getHeight();
            }
        } else {
            return 0;
        }
    }
}
