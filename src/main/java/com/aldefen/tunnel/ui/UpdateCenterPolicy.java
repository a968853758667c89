package com.aldefen.tunnel.ui;

/** How a channel's release compares with the installed build, and when it may be installed. */
public final class UpdateCenterPolicy {
    public enum ReleaseState { AVAILABLE, INSTALLED, OLDER, UNAVAILABLE }

    private UpdateCenterPolicy() {}

    /** A null build means the channel gave no release. */
    public static ReleaseState releaseState(Integer build, int installed) {
        if (build == null) return ReleaseState.UNAVAILABLE;
        if (build > installed) return ReleaseState.AVAILABLE;
        return build == installed ? ReleaseState.INSTALLED : ReleaseState.OLDER;
    }

    /** Only a newer build, and never beside a running check or install. */
    public static boolean canInstall(Integer build, int installed,
                                     boolean catalogBusy, boolean installBusy) {
        return !catalogBusy && !installBusy
                && releaseState(build, installed) == ReleaseState.AVAILABLE;
    }
}
