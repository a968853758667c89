package com.aldefen.tunnel.core;

/** Pure timing policy for opaque gateway credentials. */
final class GatewayCredentialRenewalPolicy {
    // Renewal starts once the active credential is this close to expiry.
    static final long RENEWAL_LEAD_SECONDS = 15L * 60L;
    // A renewal counts only if the fresh credential moves the expiry forward
    // by at least this much; equal timestamps are not a new issue.
    static final long MIN_FRESH_ADVANCE_SECONDS = 60L;
    // During a call, renewal may be deferred only while the active credential
    // has more than this much life left.
    static final long CALL_RENEWAL_RESERVE_SECONDS = 2L * 60L;

    private GatewayCredentialRenewalPolicy() {}

    /**
     * Example: with 121 s of life left deferral is allowed; at exactly 120 s it is not. A
     * non-positive now, or an expiry not after now, never allows deferral.
     */
    static boolean canDeferDuringCall(long nowEpochSeconds, long activeExpiryEpochSeconds) {
        return nowEpochSeconds > 0
                && activeExpiryEpochSeconds > nowEpochSeconds
                && (activeExpiryEpochSeconds - nowEpochSeconds)
                > CALL_RENEWAL_RESERVE_SECONDS;
    }

    static boolean isCredentialInUse(
            String appliedExitSelector,
            boolean planHasExitGateway,
            boolean hasGoogleServiceRoute
    ) {
        // With no exit gateway in the plan the credential is never in use; the service-route flag
        // marks it in use even with a blank selector.
        if (!planHasExitGateway) return false;
        if (hasGoogleServiceRoute) return true;
        return appliedExitSelector != null && !appliedExitSelector.trim().isEmpty();
    }

    static boolean shouldRenew(
            long nowEpochSeconds,
            long activeExpiryEpochSeconds,
            long freshExpiryEpochSeconds,
            boolean gatewayCredentialInUse
    ) {
        // Non-positive timestamps are treated as unknown and never trigger renewal.
        if (!gatewayCredentialInUse || nowEpochSeconds <= 0 || freshExpiryEpochSeconds <= 0) {
            return false;
        }
        if (activeExpiryEpochSeconds <= 0) {
            // Without a known active expiry, renew whenever the fresh credential
            // lasts meaningfully beyond now.
            return freshExpiryEpochSeconds >= nowEpochSeconds + MIN_FRESH_ADVANCE_SECONDS;
        }
        long secondsUntilExpiry = activeExpiryEpochSeconds - nowEpochSeconds;
        // Example: active expiry at now+900 with fresh expiry at active+60 renews; at now+901, or
        // with fresh expiry only 59 s later, it does not.
        return secondsUntilExpiry <= RENEWAL_LEAD_SECONDS
                && freshExpiryEpochSeconds >= activeExpiryEpochSeconds + MIN_FRESH_ADVANCE_SECONDS;
    }
}
