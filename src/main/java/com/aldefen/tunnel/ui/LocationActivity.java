/*
 * Shows the route picker: three fixed route rows, then one row per country from an exit catalog
 * that a background thread fetches, filtered by the search box and drawn by a RecyclerView. Data
 * goes load, then a worker thread, then ui.post, then buildRows, then applyFilter, then the
 * adapter. allRows, rows, lastData and catalogRequests are shared, and catalogRequests decides
 * whether a finished fetch may still update the screen. onResume loads and schedules a refresh
 * every 30 seconds; onPause stops it. Picking a route saves it to Storage, asks the VPN service to
 * reconnect if the route changed while it was connected or connecting, and closes the screen.
 */
package com.aldefen.tunnel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.aldefen.tunnel.R;
import com.aldefen.tunnel.core.ExitSelectionPolicy;
import com.aldefen.tunnel.core.AldeFenService;
import com.aldefen.tunnel.core.ServerProfile;
import com.aldefen.tunnel.data.Storage;
import com.aldefen.tunnel.net.AuthApi;
import com.aldefen.tunnel.net.ExitsApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocationActivity extends AppCompatActivity {
    /**
     * While the screen is resumed, autoRefresh reloads the catalog at this interval.
     */
    private static final long REFRESH_MS = 30_000L;
    // Minimum interval between direct profile refreshes triggered by catalog loads.
    private static final long DIRECT_PROFILE_REFRESH_INTERVAL_MS = 60_000L;
    private Storage storage;
    private TextView subtitle;
    private SearchView search;
    private RecyclerView list;
    private View progress;
    private Adapter adapter;
    /**
     * allRows holds every built row; rows is the filtered subset the adapter reads, so both must
     * change together through applyFilter.
     */
    private final List<Row> allRows = new ArrayList<>();
    private final List<Row> rows = new ArrayList<>();
    /**
     * Last non-null catalog response, reused when a later fetch returns null so the list keeps its
     * country rows.
     */
    private JSONObject lastData;
    /**
     * Worker threads post their results through this main-looper handler, and autoRefresh also
     * runs on it, so all view and list changes stay on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Only the first resume shows the spinner; later resumes refresh silently.
     */
    private boolean firstLoad = true;
    /**
     * Both load and choose start requests here, and a worker's result is applied only if complete
     * accepts its id.
     */
    private final ExitCatalogRequests catalogRequests = new ExitCatalogRequests();
    /**
     * MIN_VALUE means no refresh has happened yet, so the first eligible load always refreshes.
     */
    private long lastDirectProfileRefreshAtElapsedMs = Long.MIN_VALUE;
    /**
     * Kept so rows rebuilt from a new catalog get the current query again.
     */
    private String searchQuery = "";

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_location);
        storage = new Storage(this);
        subtitle = findViewById(R.id.tvSubtitle);
        search = findViewById(R.id.search);
        // These internal SearchView views are looked up by id and may be null, so each is styled
        // only when found.
        TextView q = search.findViewById(androidx.appcompat.R.id.search_src_text);
        if (q != null) { q.setTextColor(getColor(R.color.text_primary)); q.setHintTextColor(getColor(R.color.text_muted)); q.setTextSize(15); }
        View plate = search.findViewById(androidx.appcompat.R.id.search_plate);
        if (plate != null) plate.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        list = findViewById(R.id.list);
        progress = findViewById(R.id.progress);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new Adapter();
        list.setAdapter(adapter);
        // Submit and every keystroke both refilter at once; a null query counts as empty and shows
        // all rows.
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextSubmit(String q) {
                searchQuery = q == null ? "" : q; applyFilter(); return true;
            }
            @Override public boolean onQueryTextChange(String n) {
                searchQuery = n == null ? "" : n; applyFilter(); return true;
            }
        });
        // Builds the fixed rows before any catalog arrives, so the list is never empty; country
        // rows are added after load.
        buildRows(null, storage.profileHasAnonymousAutoRouteHint());
    }

    @Override protected void onResume() {
        // removeCallbacks before postDelayed keeps at most one refresh pending, even after
        // repeated resumes.
        super.onResume(); load(firstLoad); firstLoad = false;
        ui.removeCallbacks(autoRefresh);
        ui.postDelayed(autoRefresh, REFRESH_MS);
    }
    @Override protected void onPause() {
        // Cancelling the catalog request means a fetch that finishes while paused is dropped
        // instead of updating a hidden screen.
        super.onPause(); ui.removeCallbacks(autoRefresh); catalogRequests.cancel();
        if (progress != null) progress.setVisibility(View.GONE);
    }
    private final Runnable autoRefresh = new Runnable() {
        // Reschedules itself after each load, so refreshes repeat until onPause removes it.
        @Override public void run() { load(false); ui.postDelayed(this, REFRESH_MS); }
    };

    private void load(boolean showSpinner) {
        ExitsApi api = ExitsApi.forInteractiveUse();
        // api::cancel lets catalogRequests abort the network call; an id of 0 means no request was
        // started, so nothing more is done.
        long requestId = catalogRequests.begin(false, api::cancel);
        if (requestId == 0L) return;
        if (showSpinner && progress != null) progress.setVisibility(View.VISIBLE);
        // A profile refresh is only considered for logged-in users whose stored profile has no
        // anonymous auto route hint.
        boolean refreshDirect = storage.isLoggedIn()
                && !storage.profileHasAnonymousAutoRouteHint();
        if (refreshDirect) {
            long now = SystemClock.elapsedRealtime();
            // Due if never refreshed, if the clock reads earlier than the stored time, or after 60
            // s. Example: last at 100000 ms, now 130000 gives 30000 < 60000, so no refresh; at
            // 160000 it refreshes.
            refreshDirect = lastDirectProfileRefreshAtElapsedMs == Long.MIN_VALUE
                    || now < lastDirectProfileRefreshAtElapsedMs
                    || now - lastDirectProfileRefreshAtElapsedMs
                    >= DIRECT_PROFILE_REFRESH_INTERVAL_MS;
            // The time is stored before the refresh runs, so a refresh that fails still waits a
            // full interval.
            if (refreshDirect) lastDirectProfileRefreshAtElapsedMs = now;
        }
        // An effectively-final copy so the background lambda can capture it.
        boolean shouldRefreshDirectProfile = refreshDirect;
        new Thread(() -> {
            if (shouldRefreshDirectProfile) {
                new AuthApi(getApplicationContext()).refreshProfileBlocking();
            }
            // Read after the optional refresh, so anonymous route availability reflects the
            // refreshed profile.
            ServerProfile latestProfile = storage.profile();
            boolean anonymousAutoAvailable = latestProfile != null
                    && latestProfile.hasAnonymousAutoRoute();
            JSONObject data = api.fetch();   // cancellable in-flight
            ui.post(() -> {
                // Stale or cancelled results are dropped, and a finishing or destroyed activity is
                // not touched.
                if (!catalogRequests.complete(requestId) || isFinishing()
                        || isDestroyed()) return;
                // A null fetch keeps the old lastData, so the rows come from the cached copy and
                // the subtitle says cached.
                if (data != null) lastData = data;
                JSONObject src = data != null ? data : lastData;
                buildRows(src, anonymousAutoAvailable);
                if (progress != null) progress.setVisibility(View.GONE);
                updateSubtitle(src, data != null);
                // The error toast appears only when nothing has ever loaded and the spinner was
                // requested, so background refreshes fail silently.
                if (data == null && lastData == null && showSpinner) {
                    Toast.makeText(LocationActivity.this,
                            getString(R.string.location_catalog_unavailable),
                            Toast.LENGTH_LONG).show();
                }
            });
        }, "exits-load").start();
    }

    /**
     * Fills the header from the catalog: a loading text without data, otherwise counts plus the
     * fresh or cached label and selectionSummary.
     */
    private void updateSubtitle(JSONObject d, boolean live) {
        if (subtitle == null) return;
        if (d == null) {
            subtitle.setText(getString(R.string.location_loading, selectionSummary()));
            return;
        }
        JSONArray c = d.optJSONArray("countries");
        int countries = c == null ? 0 : c.length();
        // Example: 12 entries in countries and routable_countries_count 9 show availability with 9
        // online of 12.
        int online = d.optInt("routable_countries_count", 0);
        boolean v2 = "v2".equals(d.optString("api_version", ""));
        String freshness = getString(live ? R.string.location_fresh : R.string.location_cached);
        boolean authoritative = d.optBoolean("route_authoritative", false);
        // Responses that are not v2 always show counts; v2 shows counts only when
        // route_authoritative is true, otherwise a verifying text with the total country count.
        if (!v2 || authoritative) {
            subtitle.setText(getString(R.string.location_availability,
                    online, countries, freshness, selectionSummary()));
        } else {
            subtitle.setText(getString(R.string.location_verifying, countries, selectionSummary()));
        }
    }

    /**
     * Builds the selected-route phrase and says whether it is applied, being applied or will apply
     * on connect, by comparing the chosen mode and selector with the applied ones and the VPN
     * state.
     */
    private String selectionSummary() {
        String mode = storage.routeMode(), applied = storage.routeModeApplied();
        boolean anonymous = "anonymous_auto".equals(mode);
        String selector = storage.exitSelector(), exitApplied = storage.exitApplied();
        String label = anonymous ? getString(R.string.route_anonymous_auto)
                : getString(R.string.route_standard_prefix,
                CountryLabelLocalizer.displayForSelector(
                        this, selector == null ? "" : selector, storage.exitLabel()));
        String vpn = AldeFenService.state();
        // In anonymous mode only the modes must match; in standard mode the selectors must match
        // too, with null treated as empty.
        boolean same = mode.equals(applied)
                && (anonymous || (selector == null ? "" : selector).equals(
                exitApplied == null ? "" : exitApplied));
        // Matching and connected means applied; connected or connecting without a match means
        // applying; any other state means it applies later.
        if ("connected".equals(vpn) && same)
            return getString(R.string.location_selected_applied, label);
        if ("connected".equals(vpn) || "connecting".equals(vpn))
            return getString(R.string.location_selected_applying, label);
        return getString(R.string.location_selected_later, label);
    }

    /** Rebuilds the fixed route rows followed by one row per catalog country. */
    private void buildRows(JSONObject d, boolean anonymousAutoAvailable) {
        allRows.clear();
        // The anonymous row has an empty selector and can only be picked when the profile offers
        // an anonymous auto route; its description says which.
        allRows.add(new Row("", "🕶", getString(R.string.route_anonymous_auto),
                getString(anonymousAutoAvailable
                        ? R.string.location_direct_description
                        : R.string.location_direct_unavailable),
                "", null, getString(R.string.location_primary_badge),
                anonymousAutoAvailable, "anonymous_auto"));
        // The Germany route is the standard row with the empty selector, and the auto row uses
        // selector "auto"; both leave country null, which marks fixed rows.
        allRows.add(new Row("", "🇩🇪",
                getString(R.string.route_standard_de),
                getString(R.string.location_standard_description),
                "", null, getString(R.string.location_extra_badge), true));
        allRows.add(new Row("auto", "⚡",
                getString(R.string.route_standard_auto),
                getString(R.string.location_auto_description),
                "", null, "", true));
        if (d != null) {
            JSONArray c = d.optJSONArray("countries");
            if (c != null) for (int i = 0; i < c.length(); i++) {
                JSONObject o = c.optJSONObject(i); if (o == null) continue;
                // The cc is upper-cased so it matches selector suffixes; n prefers the count field
                // and falls back to the number of ips.
                String cc = o.optString("cc", "").toUpperCase(Locale.US);
                String name = CountryLabelLocalizer.countryName(this, cc);
                String flag = o.optString("flag", "");
                JSONArray ips = o.optJSONArray("ips");
                int n = o.optInt("count", ips != null ? ips.length() : 0);
                int routable = o.optInt("routable_count", 0);
                Integer lat = bestLatency(ips);
                // Example: routable_count 3, count 5, best latency 42 give the route-count text
                // for 3 of 5 followed by the ~42 ms suffix; routable_count 0 gives the unavailable
                // text with 5.
                String sub = routable > 0
                        ? getString(R.string.location_route_count, routable, n)
                        + (lat != null ? " · ~" + getString(R.string.latency_ms, lat) : "")
                        : getString(R.string.location_route_unavailable, n);
                // Country rows are always listed but only marked selectable when at least one
                // route is routable.
                allRows.add(new Row(null, flag, name, sub, cc, o, "", routable > 0));
            }
        }
        applyFilter();
    }

    private void applyFilter() {
        rows.clear();
        // An empty query, after trimming and lower-casing, matches every row.
        String q = searchQuery == null ? "" : searchQuery.trim().toLowerCase(Locale.ROOT);
        for (Row r : allRows) {
            boolean m = q.isEmpty();
            // Country rows match through ExitsApi.matchesCountry or their localized name; fixed
            // rows match on name, description and cc joined by spaces.
            if (!m) m = r.country != null
                    ? (ExitsApi.matchesCountry(r.country, q)
                    || r.name.toLowerCase(Locale.ROOT).contains(q))
                    : (r.name + " " + r.sub + " " + r.cc).toLowerCase(Locale.ROOT).contains(q);
            if (m) rows.add(r);
        }
        // A full refresh is used; stable ids let RecyclerView keep each row's identity across
        // filtering.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Returns the lowest non-negative latency_ms among routable entries, or null if none. Example:
     * routable 80, non-routable 20, routable 45 give 45.
     */
    private static Integer bestLatency(JSONArray ips) {
        if (ips == null) return null; int best = Integer.MAX_VALUE;
        for (int i = 0; i < ips.length(); i++) {
            JSONObject o = ips.optJSONObject(i);
            if (o == null || !o.optBoolean("routable", false)) continue;
            int x = o.optInt("latency_ms", -1);
            if (x >= 0 && x < best) best = x;
        }
        return best == Integer.MAX_VALUE ? null : best;
    }

    private boolean isSelected(Row r) {
        String mode = storage.routeMode();
        // The anonymous row depends only on the mode; every other row requires standard mode.
        if ("anonymous_auto".equals(r.routeMode)) return "anonymous_auto".equals(mode);
        if (!"standard".equals(mode)) return false;
        String cur = storage.exitSelector() == null ? "" : storage.exitSelector();
        // Fixed rows compare selectors directly, so the Germany row is marked when the stored
        // selector is empty.
        if (r.country == null) return cur.equals(r.selector);
        // A country row counts as selected for any of three selector forms: cc-XX,
        // ip-<address>~XX, or id-<exit id> matching, case-insensitively, an exit_id listed under
        // that country.
        if (cur.equals("cc-" + r.cc)) return true;
        if (cur.startsWith("ip-") && cur.endsWith("~" + r.cc)) return true;
        if (cur.startsWith("id-")) {
            String stableId = cur.substring(3);
            JSONArray ips = r.country.optJSONArray("ips");
            if (ips != null) for (int i = 0; i < ips.length(); i++) {
                JSONObject o = ips.optJSONObject(i);
                if (o != null && stableId.equalsIgnoreCase(o.optString("exit_id", "")))
                    return true;
            }
        }
        return false;
    }

    private void choose(String selector, String label) {
        String wanted = selector == null ? "" : selector.trim();
        // Selectors that ExitSelectionPolicy says need no fresh catalog are saved at once, after
        // cancelling any pending load so it cannot redraw the closing screen.
        if (!ExitSelectionPolicy.requiresFreshCatalog(wanted)) {
            catalogRequests.cancel();
            if (progress != null) progress.setVisibility(View.GONE);
            persistSelection(wanted, label);
            return;
        }
        ExitsApi api = ExitsApi.forInteractiveUse();
        // The preflight also goes through catalogRequests, so onPause cancels it and its result is
        // applied only if complete accepts its id.
        long requestId = catalogRequests.begin(true, api::cancel);
        if (requestId == 0L) return;
        if (progress != null) progress.setVisibility(View.VISIBLE);
        new Thread(() -> {
            // Availability is checked on the worker thread against a fresh v2 catalog; a null
            // catalog is passed on as is.
            JSONObject fresh = api.fetchV2Fresh();
            boolean available = ExitsApi.selectorAvailable(fresh, wanted);
            ServerProfile latestProfile = storage.profile();
            boolean anonymousAutoAvailable = latestProfile != null
                    && latestProfile.hasAnonymousAutoRoute();
            ui.post(() -> {
                if (!catalogRequests.complete(requestId) || isFinishing()
                        || isDestroyed()) return;
                if (progress != null) progress.setVisibility(View.GONE);
                // A fresh catalog updates the list and subtitle even when the chosen exit turns
                // out unavailable.
                if (fresh != null) {
                    lastData = fresh;
                    buildRows(fresh, anonymousAutoAvailable);
                    updateSubtitle(fresh, true);
                }
                // Nothing is saved when unavailable; the toast tells a failed check apart from a
                // missing exit, and the screen stays open.
                if (!available) {
                    Toast.makeText(LocationActivity.this,
                            fresh == null ? getString(R.string.location_verify_failed)
                                    : getString(R.string.location_exit_unavailable),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                persistSelection(wanted, label);
            });
        }, "exit-preflight").start();
    }

    private void persistSelection(String wanted, String label) {
        // Always saves standard mode; changed is true when the mode was not standard or the
        // selector differs, and only then may a reconnect be sent.
        wanted = wanted == null ? "" : wanted;
        String previousMode = storage.routeMode();
        String previousSelector = storage.exitSelector() == null
                ? "" : storage.exitSelector();
        boolean changed = !"standard".equals(previousMode)
                || !wanted.equals(previousSelector);
        String displayLabel = CountryLabelLocalizer.stableStoredLabel(wanted, label);
        // If the save fails, the user is told and the screen stays open with nothing applied.
        if (!storage.setRoutePolicy("standard", wanted, displayLabel)) {
            Toast.makeText(this, R.string.location_save_failed,
                    Toast.LENGTH_LONG).show();
            return;
        }
        boolean connected = reconnectSelectionIfActive(changed);
        String location = CountryLabelLocalizer.displayForSelector(
                this, wanted, displayLabel);
        Toast.makeText(LocationActivity.this,
                getString(connected ? R.string.location_route_applied
                        : R.string.location_route_connect, location),
                Toast.LENGTH_LONG).show();
        // Closes the picker only after a successful save.
        finish();
    }

    /**
     * Sends a reconnect only when the route changed and the VPN is connected or connecting;
     * returns whether it is active, even if no reconnect was sent.
     */
    private boolean reconnectSelectionIfActive(boolean routeChanged) {
        String vpn = AldeFenService.state();
        boolean connected = "connected".equals(vpn)
                || "connecting".equals(vpn);
        if (connected && routeChanged) {
            ContextCompat.startForegroundService(this,
                    new Intent(this, AldeFenService.class)
                            .setAction("com.aldefen.tunnel.RECONNECT"));
        }
        return connected;
    }

    private void chooseAnonymousAuto() {
        catalogRequests.cancel();
        if (progress != null) progress.setVisibility(View.GONE);
        ServerProfile profile = storage.profile();
        // Checks the stored profile rather than the row, so a row drawn from older data cannot
        // select a route the profile no longer offers.
        if (profile == null || !profile.hasAnonymousAutoRoute()) {
            Toast.makeText(this, R.string.location_direct_blocked,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The previous mode is read before saving so a reconnect fires only on a real change.
        String previousMode = storage.routeMode();
        if (!storage.setRouteMode("anonymous_auto")) {
            Toast.makeText(this, R.string.location_direct_save_failed,
                    Toast.LENGTH_LONG).show();
            return;
        }
        boolean connected = reconnectSelectionIfActive(
                !"anonymous_auto".equals(previousMode));
        Toast.makeText(this, connected ? R.string.location_direct_applied
                        : R.string.location_direct_connect,
                Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Returns "" for a missing key, a JSON null or the literal text null in any case, otherwise
     * the trimmed value.
     */
    private static String optionalText(JSONObject object, String key) {
        if (object == null || object.isNull(key)) return "";
        String value = object.optString(key, "").trim();
        return !"null".equalsIgnoreCase(value) ? value : "";
    }

    /**
     * Builds parallel lists indexed by option position; index 0 is always the whole-country cc-XX
     * option, followed by one per IP entry.
     */
    private void openCountry(Row row) {
        JSONArray ips = row.country != null ? row.country.optJSONArray("ips") : null;
        final List<String> selectors = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        final List<String> titles = new ArrayList<>();
        final List<String> subtitles = new ArrayList<>();
        final List<Boolean> available = new ArrayList<>();
        final List<Boolean> chosen = new ArrayList<>();
        String current = storage.exitSelector() == null ? "" : storage.exitSelector();
        boolean countryAvailable = row.country != null
                && row.country.optInt("routable_count", 0) > 0;
        selectors.add("cc-" + row.cc);
        labels.add((row.flag + " " + row.name).trim());
        titles.add(getString(R.string.location_any_fast_ip));
        subtitles.add(countryAvailable ? getString(R.string.location_any_fast_ip_recommended)
                : getString(R.string.location_no_route));
        available.add(countryAvailable);
        chosen.add(current.equals("cc-" + row.cc));
        if (ips != null) for (int i = 0; i < ips.length(); i++) {
            JSONObject o = ips.optJSONObject(i); if (o == null) continue;
            // Entries without an object or an ip are skipped, so positions track only shown
            // options.
            String ip = o.optString("ip", ""); if (ip.isEmpty()) continue;
            String exitId = o.optString("exit_id", "").trim().toLowerCase(Locale.US);
            // An exit_id of the form ex-…-xx-<16 hex digits> gives an id- selector; otherwise an
            // ip-<ip>~CC selector is used.
            String selector = exitId.matches("ex-[a-z0-9-]+-[a-z]{2}-[0-9a-f]{16}")
                    ? "id-" + exitId : "ip-" + ip + "~" + row.cc;
            // The legacy ip- form still marks the option as chosen when an earlier save stored the
            // address form for an exit that now has an id.
            String legacySelector = "ip-" + ip + "~" + row.cc;
            int latency = o.optInt("latency_ms", -1);
            String city = optionalText(o, "city");
            boolean ipAvailable = o.optBoolean("routable", false);
            StringBuilder detail = new StringBuilder();
            // Latency is shown only for routable entries with a known value, then the city, then
            // the availability text, joined by " · ".
            if (ipAvailable && latency >= 0) {
                detail.append("~").append(getString(
                        R.string.latency_ms, latency));
            }
            if (!city.isEmpty()) {
                if (detail.length() > 0) detail.append(" · ");
                detail.append(city);
            }
            if (detail.length() > 0) detail.append(" · ");
            detail.append(getString(ipAvailable
                    ? R.string.location_ip_available
                    : R.string.location_ip_unavailable));
            selectors.add(selector);
            labels.add((row.flag + " " + row.name + " · " + ip).trim());
            titles.add(ip);
            subtitles.add(detail.toString());
            available.add(ipAvailable);
            boolean isChosen = current.equals(selector)
                    || current.equals(legacySelector);
            chosen.add(isChosen);
        }

        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View sheet = LayoutInflater.from(this)
                .inflate(R.layout.dialog_exit_country, null, false);
        TextView title = sheet.findViewById(R.id.countryTitle);
        TextView subtitle = sheet.findViewById(R.id.countrySubtitle);
        TextView close = sheet.findViewById(R.id.countryClose);
        LinearLayout optionsList = sheet.findViewById(R.id.countryOptions);
        title.setText((row.flag + " " + row.name).trim());
        subtitle.setText(R.string.location_choose_ip);
        for (int i = 0; i < selectors.size(); i++) {
            final int position = i;
            View option = LayoutInflater.from(this).inflate(R.layout.item_exit_option, optionsList, false);
            TextView optionTitle = option.findViewById(R.id.optionTitle);
            TextView optionSubtitle = option.findViewById(R.id.optionSubtitle);
            TextView state = option.findViewById(R.id.optionState);
            // Unavailable options stay listed; on non-TV devices they are dimmed unless they are
            // the current choice.
            boolean ok = available.get(i);
            boolean selectedIp = chosen.get(i);
            optionTitle.setText(titles.get(i)); optionSubtitle.setText(subtitles.get(i));
            state.setText(selectedIp ? "✓" : (ok ? "›" : "×"));
            state.setTextColor(getColor(ok || selectedIp ? R.color.accent_green : R.color.text_muted));
            option.setActivated(selectedIp);
            option.setAlpha(TvUi.isTelevision(this) || ok || selectedIp ? 1f : .55f);
            if (TvUi.isTelevision(this)) {
                // Larger text and an explicit selected label on television.
                optionTitle.setTextSize(20f); optionSubtitle.setTextSize(15f);
                if (selectedIp) state.setText(R.string.tv_selected);
            }
            option.setContentDescription(titles.get(i) + ". " + subtitles.get(i)
                    + (selectedIp ? ". " + getString(R.string.location_selected) : ""));
            option.setOnClickListener(v -> {
                // Tapping an unavailable option keeps the sheet open; otherwise the sheet closes
                // and choose runs with the flag, country and IP as label.
                if (!available.get(position)) {
                    Toast.makeText(LocationActivity.this, R.string.location_ip_unavailable_toast, Toast.LENGTH_LONG).show();
                    return;
                }
                dialog.dismiss(); choose(selectors.get(position), labels.get(position));
            });
            optionsList.addView(option);
        }
        close.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(sheet);
        // On TV, focus goes to the last activated option or else the first; the sheet opens fully
        // expanded and skips the collapsed state.
        dialog.setOnShowListener(d -> {
            TvUi.attach(sheet);
            if (TvUi.isTelevision(this) && optionsList.getChildCount() > 0) {
                View initial = optionsList.getChildAt(0);
                for (int i = 0; i < optionsList.getChildCount(); i++) {
                    if (optionsList.getChildAt(i).isActivated()) {
                        initial = optionsList.getChildAt(i);
                    }
                }
                initial.requestFocus();
            }
            View sh = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (sh != null) {
                BottomSheetBehavior<View> bh = BottomSheetBehavior.from(sh);
                bh.setSkipCollapsed(true); bh.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        dialog.show();
    }

    /**
     * One list entry: country is null for the three fixed rows and holds the catalog object for
     * country rows; routeMode passes through Storage.normalizeRouteMode and a null badge becomes
     * "".
     */
    private static final class Row {
        final String selector, flag, name, sub, cc, badge, routeMode; final JSONObject country; final boolean selectable;
        /**
         * This shorter constructor is used for standard-mode rows.
         */
        Row(String s, String f, String n, String sub, String cc, JSONObject co, String badge, boolean selectable) {
            this(s, f, n, sub, cc, co, badge, selectable, "standard");
        }

        Row(String s, String f, String n, String sub, String cc, JSONObject co,
                String badge, boolean selectable, String routeMode) {
            selector = s;
            flag = f;
            name = n;
            this.sub = sub;
            this.cc = cc;
            country = co;
            this.badge = badge == null ? "" : badge;
            this.selectable = selectable;
            this.routeMode = Storage.normalizeRouteMode(routeMode);
        }
    }

    private static final class VH extends RecyclerView.ViewHolder {
        final TextView name, sub, badge, check, flag;
        VH(View v) {
            super(v); flag = v.findViewById(R.id.flag); name = v.findViewById(R.id.name); sub = v.findViewById(R.id.sub);
            badge = v.findViewById(R.id.badge); check = v.findViewById(R.id.check);
        }
    }
    private final class Adapter extends RecyclerView.Adapter<VH> {
        /**
         * Ids are given out on first request per key and kept for the adapter's lifetime, so a row
         * keeps its id when filtering removes and restores it.
         */
        private final Map<String, Long> stableIds = new HashMap<>(); // key -> stable item id (survives search filtering)
        private long nextId = 1L;

        Adapter() { setHasStableIds(true); }

        @Override public long getItemId(int position) {
            Row r = rows.get(position);
            // country == null marks a top-level policy row; its selector is the stable identity.
            String composite = r.routeMode + ":" + (r.country == null ? "mode:" + r.selector : "country:" + r.cc);
            Long cached = stableIds.get(composite);
            if (cached != null) return cached;
            long id = nextId++;
            stableIds.put(composite, id);
            return id;
        }
        @Override public VH onCreateViewHolder(ViewGroup p, int t) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_exit, p, false));
        }
        @Override public void onBindViewHolder(VH h, int pos) {
            // Selection is recomputed from Storage on every bind, so a changed choice shows after
            // the next refresh.
            Row r = rows.get(pos); boolean sel = isSelected(r);
            h.flag.setText(r.flag); h.name.setText(r.name); h.sub.setText(r.sub);
            h.badge.setText(r.badge); h.badge.setVisibility(r.badge.isEmpty() ? View.GONE : View.VISIBLE);
            h.check.setVisibility(sel ? View.VISIBLE : View.GONE);
            h.itemView.setActivated(sel);
            boolean tv = TvUi.isTelevision(LocationActivity.this);
            // On TV the row stays opaque and only its text is dimmed; elsewhere the whole row is
            // dimmed to .55.
            if (tv) {
                h.name.setTextSize(20f);
                h.name.setMaxLines(2);
                h.sub.setTextSize(15f);
                h.check.setText(R.string.tv_selected); h.check.setTextSize(14f);
                h.itemView.setAlpha(1f);
                h.name.setAlpha(r.selectable || sel ? 1f : .65f);
                h.sub.setAlpha(r.selectable || sel ? 1f : .65f);
            } else {
                h.itemView.setAlpha(r.selectable || sel ? 1f : .55f);
            }
            h.itemView.setContentDescription(r.name + ". " + r.sub + (sel ? ". " + getString(R.string.location_selected) : ""));
            h.itemView.setOnClickListener(v -> {
                // Country rows open the IP sheet even when not selectable; fixed rows go to
                // chooseAnonymousAuto or choose, or show a toast when not selectable.
                if (r.country != null) openCountry(r);
                else if (r.selectable && "anonymous_auto".equals(r.routeMode)) {
                    chooseAnonymousAuto();
                } else if (r.selectable) {
                    choose(r.selector, r.name);
                } else {
                    Toast.makeText(LocationActivity.this,
                            R.string.location_no_mode_route, Toast.LENGTH_LONG).show();
                }
            });
        }
        @Override public int getItemCount() { return rows.size(); }
    }
}
