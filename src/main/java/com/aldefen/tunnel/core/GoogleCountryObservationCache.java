package com.aldefen.tunnel.core;

import java.util.HashMap;
import java.util.Map;

/** The last Google-visible country per route key, trusted for a limited time. */
final class GoogleCountryObservationCache {
    // Google's country version of an egress changes rarely; an older observation is fetched again.
    static final long MAX_AGE_MS = 10L * 60_000L;

    static final class Entry {
        final String country;
        final long observedAtMs;

        Entry(String country, long observedAtMs) {
            this.country = country;
            this.observedAtMs = observedAtMs;
        }
    }

    private final Map<String, Entry> entries = new HashMap<>();

    /** Null when nothing is stored for the key or the observation is older than MAX_AGE_MS. */
    synchronized Entry get(String key, long nowMs) {
        Entry entry = entries.get(key);
        if (entry == null || nowMs - entry.observedAtMs <= MAX_AGE_MS) return entry;
        entries.remove(key);
        return null;
    }

    synchronized void put(String key, String country, long observedAtMs) {
        entries.put(key, new Entry(country, observedAtMs));
    }

    synchronized void invalidate(String key) {
        entries.remove(key);
    }
}
