/*
 * ListView that swallows IndexOutOfBoundsException from drawing its children and from building
 * accessibility info for a row. Other behavior is the plain ListView's.
 */
package info.nornevik.core.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;

public class CustomListView extends ListView {
	
	
	
	public CustomListView(Context context) {
		super(context);
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas){
		// If the exception is thrown partway through drawing, the frame keeps whatever was drawn
		// before the throw and the app does not crash.
		try {
			super.dispatchDraw(canvas);
		} catch (IndexOutOfBoundsException e) {
			// ignored
		}
	}
	
	
	
    @Override
    public void onInitializeAccessibilityNodeInfoForItem(View view, int position, AccessibilityNodeInfo info) {
        // On the exception, the node info for that row keeps whatever the base method had filled
        // in before the throw.
        try {
            super.onInitializeAccessibilityNodeInfoForItem(view, position, info);
        } catch (IndexOutOfBoundsException e) {
            // ignored
        }
    }
	

}
