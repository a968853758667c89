package com.aldefen.tunnel.core;

/** Which exit selections must be checked against a fresh catalog before they are saved. */
public final class ExitSelectionPolicy {
    private ExitSelectionPolicy() {}

    /**
     * "" (standard DE) and "auto" do not depend on the catalog. Every other selector (cc-XX,
     * ip-IP~XX, id-EXIT) names an exit that may have gone unroutable.
     */
    public static boolean requiresFreshCatalog(String selector) {
        String s = selector == null ? "" : selector.trim();
        return !s.isEmpty() && !"auto".equals(s);
    }
}
