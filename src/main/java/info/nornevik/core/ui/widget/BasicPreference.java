/*
 * Preference whose row view, on each bind, gets the stored long-click listener; the protected
 * constructor hands a null context to the base Preference.
 */
package info.nornevik.core.ui.widget;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.View;

public class BasicPreference extends Preference {
    private View.OnLongClickListener longClickListener;
    
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Set on every bind because recycled row views keep whatever listener an earlier binding
        // left.
        holder.itemView.setOnLongClickListener(longClickListener);
    }
    
    protected BasicPreference() {
        super(null);
    }
}
