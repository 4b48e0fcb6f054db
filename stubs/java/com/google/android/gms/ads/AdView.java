// Stand-in for the Mobile Ads SDK's AdView (an ad service, not rebuilt): a plain placeholder showing the word "Ad" on a solid background; loadAd tells the listener onAdLoaded on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class AdView extends ViewGroup {
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView label = new TextView(context);
        label.setText("Ad");
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(Color.GRAY);
        // A banner's height, 50dp.
        label.setMinHeight(Math.round(50 * context.getResources().getDisplayMetrics().density));
        addView(label);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * No ad is fetched in this stub: onAdLoaded is posted to the main looper unless the view is
     * destroyed. The real AdView requests an ad and may instead call onAdFailedToLoad.
     */
    public void loadAd(AdRequest request) {
        Log.i("Ads", "loadAd " + request);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    /**
     * pause and resume only log in this stub, while the real AdView pauses and resumes its ad's
     * work.
     */
    public void pause() {
        Log.i("Ads", "pause");
    }

    public void resume() {
        Log.i("Ads", "resume");
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        if (getChildCount() > 0) {
            View label = getChildAt(0);
            measureChild(label, widthMeasureSpec, heightMeasureSpec);
            width = label.getMeasuredWidth();
            height = label.getMeasuredHeight();
            // the label fills the banner, so its text is centred in the whole width
            label.measure(MeasureSpec.makeMeasureSpec(resolveSize(width, widthMeasureSpec), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(resolveSize(height, heightMeasureSpec), MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getChildCount() > 0) {
            getChildAt(0).layout(0, 0, right - left, bottom - top);
        }
    }
}
