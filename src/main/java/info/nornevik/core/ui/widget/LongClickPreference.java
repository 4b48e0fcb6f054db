/*
 * Preference that routes long presses on its row to a listener that can be set or replaced at any
 * time. Each bind installs one fixed delegate on the row view. The delegate reads the current
 * listener only when a press happens, so a listener set after binding works without a rebind.
 */
package info.nornevik.core.ui.widget;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;

public class LongClickPreference extends Preference {
    private View.OnLongClickListener longClickListener = null;
    /**
     * If a listener is set, the press is always consumed, whatever that listener returns. With
     * none set, false lets the view handle the press its usual way.
     */
    private View.OnLongClickListener clickDelegate = new View.OnLongClickListener() {
        
        @Override
        public boolean onLongClick(View v) {
            if (longClickListener != null) {
                longClickListener.onLongClick(v);
                return true;
            }
            return false;
        }
    };
    
    public LongClickPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public LongClickPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    /**
     * Passing null makes later long presses go unhandled by this preference.
     */
    public void setLongClickListener(View.OnLongClickListener l) {
        longClickListener = l;
    }
    
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.itemView.setOnLongClickListener(clickDelegate);
    }
}
