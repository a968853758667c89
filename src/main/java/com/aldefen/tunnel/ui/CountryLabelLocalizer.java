package com.aldefen.tunnel.ui;

import android.content.Context;

import com.aldefen.tunnel.R;

import java.util.Locale;

/** Names of exits in the app's display language. */
final class CountryLabelLocalizer {
    private CountryLabelLocalizer() {}

    /** The country's name in the app's locale, or the code itself when none is known. */
    static String countryName(Context ctx, String cc) {
        String code = cc == null ? "" : cc.trim().toUpperCase(Locale.US);
        Locale display = UiLanguageSettings.displayLocale(ctx);
        String name = code.isEmpty() ? "" : new Locale("", code).getDisplayCountry(display);
        return name.isEmpty() ? code : name;
    }

    /**
     * What the user sees for a stored selection. Fixed routes and whole countries are named anew
     * in the current language; single exits use the stored label, or the selector's own parts.
     */
    static String displayForSelector(Context ctx, String selector, String storedLabel) {
        String s = selector == null ? "" : selector.trim();
        if (s.isEmpty()) return ctx.getString(R.string.route_standard_de);
        if ("auto".equals(s)) return ctx.getString(R.string.route_standard_auto);
        if (s.startsWith("cc-")) return countryName(ctx, s.substring(3));
        String label = storedLabel == null ? "" : storedLabel.trim();
        if (!label.isEmpty()) return label;
        int tilde = s.lastIndexOf('~');
        if (s.startsWith("ip-") && tilde > 3)
            return countryName(ctx, s.substring(tilde + 1)) + " · " + s.substring(3, tilde);
        return s.startsWith("id-") ? s.substring(3) : s;
    }

    /** The label stored with a selection: the shown one, or the selector when none is given. */
    static String stableStoredLabel(String selector, String label) {
        String l = label == null ? "" : label.trim();
        return l.isEmpty() ? (selector == null ? "" : selector.trim()) : l;
    }
}
