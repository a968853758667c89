package com.aldefen.tunnel.ui;

/**
 * Keeps one catalog request current on the main thread: a new one cancels the one before it, and a
 * background load is refused while a selection check runs.
 */
final class ExitCatalogRequests {
    private long lastId;
    private long currentId;
    private boolean currentIsSelection;
    private Runnable currentCancel;

    /** A new id, or 0 when a background load would interrupt a selection check. */
    long begin(boolean selection, Runnable cancel) {
        if (!selection && currentId != 0L && currentIsSelection) return 0L;
        cancel();
        currentId = ++lastId;
        currentIsSelection = selection;
        currentCancel = cancel;
        return currentId;
    }

    /** True only for the latest request not cancelled; it then stops being current. */
    boolean complete(long id) {
        if (id == 0L || id != currentId) return false;
        currentId = 0L;
        currentCancel = null;
        return true;
    }

    void cancel() {
        Runnable c = currentCancel;
        currentId = 0L;
        currentCancel = null;
        if (c != null) c.run();
    }
}
