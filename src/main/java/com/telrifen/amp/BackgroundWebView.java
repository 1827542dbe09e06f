/*
 * Pins the visibility that WebView sees. While mediaActive is set, every window-visibility change
 * reaches WebView as VISIBLE. Otherwise the real value passes through.
 */
package com.telrifen.amp;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class BackgroundWebView extends WebView {
    private volatile boolean mediaActive = false;

    public BackgroundWebView(Context context) { super(context); }
    public BackgroundWebView(Context context, AttributeSet attrs) { super(context, attrs); }
    public BackgroundWebView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    public void setMediaActive(boolean active) {
        mediaActive = active;
        // Enabling pushes VISIBLE at once instead of waiting for the next visibility change.
        if (active) { super.onWindowVisibilityChanged(VISIBLE); }
    }

    public boolean isMediaActive() {
        return mediaActive;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        if (mediaActive) {
            super.onWindowVisibilityChanged(VISIBLE);
        } else {
            super.onWindowVisibilityChanged(visibility);
        }
    }
}
