/*
 * Holds the views of the updates screen. Each view is looked up once from the inflated root, so
 * callers use fields instead of repeated findViewById calls. inflate is the only way to create a
 * binding, and the layout's root must be a ScrollView or the cast throws.
 */
package com.aldefen.tunnel.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aldefen.tunnel.R;

/** Written in the shape the view-binding generator gives for layout activity_updates. */
public final class ActivityUpdatesBinding {
    private final ScrollView rootView;
    public final Button btnBack;
    public final Button btnRefresh;
    public final Button btnInstallGlobal;
    public final Button btnInstallCanary;
    public final CheckBox cbBetaUpdates;
    public final TextView tvInstalled;
    public final TextView tvStatus;
    public final TextView tvGlobalVersion;
    public final TextView tvGlobalNotes;
    public final TextView tvCanaryVersion;
    public final TextView tvCanaryNotes;
    public final ProgressBar updateProgress;

    /**
     * findViewById returns null for an id that the layout lacks; the fields are assigned without a
     * check.
     */
    private ActivityUpdatesBinding(ScrollView rootView) {
        this.rootView = rootView;
        btnBack = rootView.findViewById(R.id.btnBack);
        btnRefresh = rootView.findViewById(R.id.btnRefresh);
        btnInstallGlobal = rootView.findViewById(R.id.btnInstallGlobal);
        btnInstallCanary = rootView.findViewById(R.id.btnInstallCanary);
        cbBetaUpdates = rootView.findViewById(R.id.cbBetaUpdates);
        tvInstalled = rootView.findViewById(R.id.tvInstalled);
        tvStatus = rootView.findViewById(R.id.tvStatus);
        tvGlobalVersion = rootView.findViewById(R.id.tvGlobalVersion);
        tvGlobalNotes = rootView.findViewById(R.id.tvGlobalNotes);
        tvCanaryVersion = rootView.findViewById(R.id.tvCanaryVersion);
        tvCanaryNotes = rootView.findViewById(R.id.tvCanaryNotes);
        updateProgress = rootView.findViewById(R.id.updateProgress);
    }

    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and does not attach, so the caller attaches the root itself, e.g.
     * with setContentView(binding.getRoot()).
     */
    public static ActivityUpdatesBinding inflate(LayoutInflater inflater) {
        return new ActivityUpdatesBinding(
                (ScrollView) inflater.inflate(R.layout.activity_updates, null, false));
    }
}
