/*
 * Measures every child to fill the padded area less its own margins. The second child is placed at
 * a top computed from slideOffset, and every other child at its top margin. A ViewDragHelper moves
 * the panel between its expanded and collapsed tops, and each move goes through onPanelMoved,
 * which turns the top back into slideOffset, updates state and calls every listener. setPanelState
 * either stores the target while nothing is laid out yet, for onLayout to apply, or starts a
 * settle that computeScroll advances one frame at a time.
 */
package info.nornevik.core.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the main content (its first child, filling the layout) and a panel (its second child) that
 * slides up over it. Expanded, the panel starts at its top margin and fills the rest; collapsed,
 * only the panel's own first child shows at the bottom. The panel is dragged by the user, or moved
 * by setPanelState; the listeners hear the slide offset, 0 collapsed and 1 expanded.
 */
public class SlidingUpPanelLayout extends ViewGroup {

	public enum PanelState {
		EXPANDED,
		COLLAPSED,
		DRAGGING
	}

	public interface PanelSlideListener {
		void onPanelSlide(View panel, float slideOffset);
	}

	public static class LayoutParams extends ViewGroup.MarginLayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	private final List<PanelSlideListener> listeners = new ArrayList<>();
	private final ViewDragHelper dragHelper;
	private PanelState state = PanelState.EXPANDED;
	private View scrollableView;
	/**
	 * Starts at 1 to agree with EXPANDED, because onLayout places the panel from slideOffset
	 * alone.
	 */
	private float slideOffset = 1;

	public SlidingUpPanelLayout(Context context) {
		this(context, null);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		dragHelper = ViewDragHelper.create(this, new DragCallback());
	}

	public void setScrollableView(View view) {
		scrollableView = view;
	}

	public void addPanelSlideListener(PanelSlideListener listener) {
		listeners.add(listener);
	}

	public void removePanelSlideListener(PanelSlideListener listener) {
		listeners.remove(listener);
	}

	public PanelState getPanelState() {
		return state;
	}

	public void setPanelState(PanelState newState) {
		// DRAGGING cannot be requested from outside, and asking for the current state does
		// nothing.
		if (newState == PanelState.DRAGGING || newState == state) {
			return;
		}
		View panel = getPanel();
		// Before the first layout there is no height to slide through, so only the target is
		// stored, and onLayout places the panel from the new slideOffset.
		if (panel == null || !ViewCompat.isLaidOut(this)) {
			state = newState;
			slideOffset = newState == PanelState.EXPANDED ? 1 : 0;
			return;
		}
		// smoothSlideViewTo returns false when the panel already sits at the target; the move is
		// then reported at once so that state and listeners still settle.
		if (dragHelper.smoothSlideViewTo(panel, panel.getLeft(), topFor(newState == PanelState.EXPANDED ? 1 : 0))) {
			state = PanelState.DRAGGING;
			ViewCompat.postInvalidateOnAnimation(this);
		} else {
			onPanelMoved(panel.getTop());
		}
	}

	private View getPanel() {
		return getChildCount() > 1 ? getChildAt(1) : null;
	}

	/** The panel's top for a slide offset: its top margin when expanded, its header's height above the bottom when collapsed. */
	private int topFor(float offset) {
		View panel = getPanel();
		// Worked example: height 900, no padding, topMargin 100 and a header of 80 give
		// collapsedTop 820 and expandedTop 100, so offset 0.5 gives round(820 - 0.5 * 720) = 460.
		int expandedTop = getPaddingTop() + ((LayoutParams) panel.getLayoutParams()).topMargin;
		View header = panel instanceof ViewGroup && ((ViewGroup) panel).getChildCount() > 0
				? ((ViewGroup) panel).getChildAt(0) : panel;
		int collapsedTop = getHeight() - getPaddingBottom() - header.getMeasuredHeight();
		return Math.round(collapsedTop - offset * (collapsedTop - expandedTop));
	}

	private void onPanelMoved(int top) {
		View panel = getPanel();
		int collapsedTop = topFor(0);
		int range = collapsedTop - topFor(1);
		// Same numbers: a top of 460 gives (820 - 460) / 720 = 0.5. A zero or negative range
		// counts as fully expanded, which also avoids dividing by zero.
		slideOffset = range <= 0 ? 1 : (float) (collapsedTop - top) / range;
		// Only an idle helper settles state at an end; an idle stop between the ends keeps
		// whatever state was there before.
		if (dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
			state = slideOffset >= 1 ? PanelState.EXPANDED : slideOffset <= 0 ? PanelState.COLLAPSED : state;
		} else {
			state = PanelState.DRAGGING;
		}
		// Iterating over a copy lets a listener add or remove listeners from inside its callback
		// without a ConcurrentModificationException.
		for (PanelSlideListener listener : new ArrayList<>(listeners)) {
			listener.onPanelSlide(panel, slideOffset);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Takes the spec sizes whatever their mode and gives each child an EXACTLY size, clamped
		// to 0 when padding and margins exceed the space.
		setMeasuredDimension(width, height);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int w = width - getPaddingLeft() - getPaddingRight() - lp.leftMargin - lp.rightMargin;
			int h = height - getPaddingTop() - getPaddingBottom() - lp.topMargin - lp.bottomMargin;
			child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, w), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(0, h), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int left = getPaddingLeft() + lp.leftMargin;
			// The panel's top is recomputed from slideOffset on every layout, so a relayout keeps
			// the panel at its dragged fraction.
			int top = i == 1 ? topFor(slideOffset) : getPaddingTop() + lp.topMargin;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		View panel = getPanel();
		// A list that can still scroll up keeps its own drags while the panel is expanded.
		if (panel == null || (state == PanelState.EXPANDED && scrollableView != null
				&& scrollableView.canScrollVertically(-1)
				&& dragHelper.isViewUnder(scrollableView, (int) ev.getX(), (int) ev.getY() - panel.getTop()))) {
			// Shifting y by panel.getTop() moves the touch into the panel's coordinates, which
			// fits a scrollable view placed directly in the panel. cancel drops any drag the
			// helper had begun, and returning false leaves the gesture to the children.
			dragHelper.cancel();
			return false;
		}
		return dragHelper.shouldInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		dragHelper.processTouchEvent(ev);
		// The helper sees every event, but the layout keeps the stream only while the touch is
		// over the panel.
		return dragHelper.isViewUnder(getPanel(), (int) ev.getX(), (int) ev.getY());
	}

	@Override
	public void computeScroll() {
		// continueSettling moves the panel one animation step and returns true while steps remain,
		// so another frame is requested until the settle ends.
		if (dragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	private class DragCallback extends ViewDragHelper.Callback {
		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// Only the second child can be captured; the main content never moves.
			return child == getPanel();
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			// The expanded top is the smaller value, so this keeps the panel between its fully
			// expanded and fully collapsed positions.
			return Math.max(topFor(1), Math.min(topFor(0), top));
		}

		@Override
		public int getViewVerticalDragRange(View child) {
			// A positive range tells the helper that vertical drags on the panel are possible.
			return topFor(0) - topFor(1);
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			onPanelMoved(top);
		}

		@Override
		public void onViewDragStateChanged(int dragState) {
			if (dragState == ViewDragHelper.STATE_IDLE && getPanel() != null) {
				// A settle that ends reports the final top while the helper is idle, so state
				// becomes EXPANDED or COLLAPSED.
				onPanelMoved(getPanel().getTop());
			}
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			// A fling decides the direction; otherwise the nearer end wins.
			boolean expand = yvel < 0 || (yvel == 0 && slideOffset >= 0.5f);
			dragHelper.settleCapturedViewAt(releasedChild.getLeft(), topFor(expand ? 1 : 0));
			invalidate();
		}
	}
}
