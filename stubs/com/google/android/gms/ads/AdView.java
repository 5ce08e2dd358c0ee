// Stand-in for the Google Mobile Ads banner view, which is not served here. There is no ad
// server to reach, so every load fails and the listener hears of it, as with no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        post(() -> {
            if (listener != null) {
                listener.onAdFailedToLoad(new LoadAdError());
            }
        });
    }

    /**
     * This does nothing in the stub, while the real view pauses its ad processing.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        listener = null;
    }
}
