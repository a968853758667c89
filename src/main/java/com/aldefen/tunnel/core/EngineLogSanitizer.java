/*
 * Maps a raw engine log line to a short fixed-vocabulary summary, or to an empty string when the
 * line is neither a recovery nor a warning or error. The severity comes first from the tracker
 * action, then from severity tokens in the lower-cased text. The category comes from the first
 * phrase that classify matches. For example, "[Error] dial tcp: i/o timeout" with action NONE
 * becomes "engine error: timeout".
 */
package com.aldefen.tunnel.core;

import java.util.Locale;

/** Reduces engine log lines to allow-listed operational events for the diagnostics ring. */
final class EngineLogSanitizer {
    private EngineLogSanitizer() {}

    static String safeEvent(String rawMessage, TransportHealthTracker.Action action) {
        if (rawMessage == null || rawMessage.trim().isEmpty()) return "";
        String message = rawMessage.toLowerCase(Locale.ROOT);
        // A null action counts the same as NONE: no recovery.
        boolean recovery = action != null && action != TransportHealthTracker.Action.NONE;
        boolean warning = containsSeverity(message, "warn") || containsSeverity(message, "warning");
        boolean error = containsSeverity(message, "error");
        if (!recovery && !warning && !error) return "";

        // Recovery outranks error, and error outranks warning when a line carries both tokens.
        String severity = recovery ? "recovery" : error ? "error" : "warning";
        // Raw engine text can include relay hosts or local link state, so
        // only a fixed failure category is emitted.
        StringBuilder safe = new StringBuilder("engine ").append(severity)
                .append(": ").append(classify(message));
        // Only the enum constant's name, lower-cased, is appended, never text taken from the
        // message.
        if (recovery) safe.append("; action=").append(action.name().toLowerCase(Locale.ROOT));
        return safe.toString();
    }

    private static boolean containsSeverity(String message, String severity) {
        // Matches a token only at the start followed by a space, between spaces, in brackets or
        // followed by a colon. So "warning:" matches only the "warning" check, and "errors:"
        // matches neither.
        return message.startsWith(severity + " ")
                || message.contains(" " + severity + " ")
                || message.contains("[" + severity + "]")
                || message.contains(severity + ":");
    }

    private static String classify(String message) {
        // The checks run in order and the first match wins: "tls handshake timed out" is
        // classified as timeout, not secure_transport.
        if (message.contains("connection refused")) return "connection_refused";
        if (message.contains("i/o timeout") || message.contains("timed out")) return "timeout";
        if (message.contains("connection reset by peer")) return "connection_reset";
        if (message.contains("network is unreachable")) return "network_unreachable";
        if (message.contains("no route to host")) return "no_route";
        if (message.contains("operation not permitted")) return "permission_denied";
        if (message.contains("operation was canceled") || message.contains("context canceled")) return "cancelled";
        if (message.contains("tls") || message.contains("reality") || message.contains("handshake")) return "secure_transport";
        if (message.contains("grpc")) return "transport_protocol";
        if (message.contains("dns")) return "dns_transport";
        return "other";
    }
}
