/*
 * Detects a television from the UI mode or the leanback feature, and walks a view tree depth first
 * so that clickable views can take D-pad focus.
 */
package com.aldefen.tunnel.ui;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

/** Television (D-pad) adjustments. */
final class TvUi {
    private TvUi() {}

    static boolean isTelevision(Context ctx) {
        UiModeManager ui = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
        // Either signal is enough; a missing UiModeManager falls back to the feature check.
        return (ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /** Makes every clickable view under root reachable with the D-pad. */
    static void attach(View root) {
        // Focus is only ever turned on; views that are not clickable keep their setting.
        if (root.isClickable()) root.setFocusable(true);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) attach(g.getChildAt(i));
        }
    }
}
