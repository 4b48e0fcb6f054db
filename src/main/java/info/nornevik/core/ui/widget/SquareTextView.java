/*
 * TextView that measures itself normally, then makes both sides equal to the larger measured side,
 * so it is always square.
 */
package info.nornevik.core.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SquareTextView extends TextView {
	
	public SquareTextView(Context context) {
		super(context);
	}

	public SquareTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		// Example: a 120x40 measurement becomes 120x120. The result is not checked again against
		// the measure specs.
		int s = Math.max(width, height);
		
		setMeasuredDimension(s, s);
	}
	
	
	
	

}
