package com.aldefen.tunnel.ui;

import android.app.Activity;
import android.widget.ScrollView;

import androidx.core.view.ViewCompat;

/** Pads a screen's scroll view by the system bars, so its content is never drawn under them. */
public final class ScrollableWindowInsets {
    private ScrollableWindowInsets() {}

    public static void apply(Activity activity, ScrollView scroll) {
        // The layout's own padding is kept and the insets are added to it on every dispatch.
        int left = scroll.getPaddingLeft(), top = scroll.getPaddingTop();
        int right = scroll.getPaddingRight(), bottom = scroll.getPaddingBottom();
        scroll.setClipToPadding(false);
        ViewCompat.setOnApplyWindowInsetsListener(scroll, (v, insets) -> {
            v.setPadding(left + insets.getSystemWindowInsetLeft(),
                    top + insets.getSystemWindowInsetTop(),
                    right + insets.getSystemWindowInsetRight(),
                    bottom + insets.getSystemWindowInsetBottom());
            return insets;
        });
        ViewCompat.requestApplyInsets(scroll);
    }
}
