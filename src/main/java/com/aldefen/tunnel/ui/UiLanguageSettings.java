package com.aldefen.tunnel.ui;

import android.content.Context;

import java.util.Locale;

public final class UiLanguageSettings {
    private UiLanguageSettings() {}

    /** The locale the app's resources are shown in. */
    public static Locale displayLocale(Context ctx) {
        return ctx.getResources().getConfiguration().getLocales().get(0);
    }
}
