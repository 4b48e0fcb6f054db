/*
 * CoordinatorLayout behavior that keeps a FrameLayout above a Snackbar. Its dependency check picks
 * out Snackbar layouts. On each change to such a layout, it shifts the frame upward by the part of
 * the Snackbar that is on screen.
 */
package info.nornevik.core.ui.widget;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class BottomFrameBehavior extends CoordinatorLayout.Behavior {
    public BottomFrameBehavior(Context context, AttributeSet attrs) {
    }
    
    public boolean isSnackbarDependent(CoordinatorLayout parent, FrameLayout child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }
    
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // The child is cast to FrameLayout, so attaching this behavior to any other view type
        // throws ClassCastException.
        return isSnackbarDependent(parent, (FrameLayout) child, dependency);
    }
    
    public boolean translateForSnackbar(CoordinatorLayout parent, FrameLayout child, View dependency) {
        if(dependency instanceof Snackbar.SnackbarLayout){
            // Example: a 48 px Snackbar fully shown (translationY 0) gives min(0, -48) = -48,
            // lifting the frame 48 px. Slid fully out (translationY 48) gives 0, so the frame
            // returns to rest.
            child.setTranslationY(Math.min(0, dependency.getTranslationY() - dependency.getHeight()));
        }
        
        // True is returned even for other dependencies, so the parent always treats the child as
        // changed.
        return true;
    }
    
    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return translateForSnackbar(parent, (FrameLayout) child, dependency);
    }
}
