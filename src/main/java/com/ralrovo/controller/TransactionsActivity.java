/*
 * Shows an account's transactions as a filterable, searchable list, with today, week and month
 * airtime totals, and lets the user open, retry, delete or bulk-clear entries. Each resume calls
 * load(), which first renders whatever buildMerged() can assemble from the cached history rows and
 * the live state's transactions. It then fetches state on the io executor and, when the history
 * cache is missing, stale or behind the live mutation revision, schedules a full history fetch
 * that waits until the user is idle. Every background result is dropped unless loadGeneration
 * still equals the value captured when that work began. render() rebuilds totals, filter counts
 * and the list from cachedRows, status, period and the search text.
 */
package com.ralrovo.controller;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionsActivity extends BaseActivity {
    /**
     * Request code that onActivityResult matches to recognise the return from the detail screen;
     * other results are ignored.
     */
    private static final int TX_DETAIL_REQUEST = 7102;
    /**
     * History cache entries younger than five minutes (300000 ms) are reused unless a newer
     * mutation revision marks them dirty.
     */
    private static final long HISTORY_REFRESH_MIN_MS = 5 * 60 * 1000L;
    /**
     * Used both as the quiet time required since the last list touch and as the scheduling delay
     * for a refresh that is due only by age.
     */
    private static final long HISTORY_IDLE_BEFORE_REFRESH_MS = 1500L;

    /**
     * STATUSES and LABELS are parallel arrays, so index i of one must always describe index i of
     * the other; ALL is the pseudo-status meaning no status filter.
     */
    private static final String[] STATUSES = {"ALL", "SUCCESS", "SUBMITTED", "RETRY_WAIT", "ALREADY_RECOMMENDED", "FAILED", "INVALID", "ERROR", "UNCONFIRMED", "BLOCKED", "PENDING", "QUEUED", "UNRESOLVED_CUSTOMER", "UNMATCHED", "PROCESSING", "NO_OFFER"};
    private static final String[] LABELS = {"All", "Success", "Submitted", "Retry waiting", "Already recommended", "Failed", "Invalid", "Error", "Unconfirmed", "Blocked", "Pending", "Queued", "Unresolved customer", "Unmatched", "Processing", "No offer"};
    /**
     * Current filter selection; period is DAY, WEEK or MONTH, and any other value is treated as
     * month by periodStart and the clear labels.
     */
    private String status = "ALL";
    private String period = "MONTH";
    private TextView todayValue;
    private TextView weekValue;
    private TextView monthValue;
    private LinearLayout filters;
    private LinearLayout periodButtons;
    private EditText search;
    /**
     * Separate handlers let the search debounce and the history refresh timers be cancelled
     * independently; historyHandler is always cleared wholesale with
     * removeCallbacksAndMessages(null).
     */
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    private final Handler historyHandler = new Handler(Looper.getMainLooper());
    private final Runnable searchRender = this::render;
    private ListView historyList;
    private HistoryAdapter historyAdapter;
    /**
     * Full merged, newest-first list; it is replaced as a whole on the UI thread and never edited
     * in place.
     */
    private List<JSONObject> cachedRows = new ArrayList<>();
    private List<JSONObject> visibleRows = new ArrayList<>();
    /**
     * Set while the detail screen is open; it suppresses renders and defers history refreshes.
     * Volatile because it is read from posted runnables and the io path.
     */
    private volatile boolean detailOpen = false;
    /**
     * Cleared from the io thread in the refresh's finally block, hence volatile; it keeps at most
     * one history fetch running.
     */
    private volatile boolean historyRefreshInFlight = false;
    /**
     * Bumped by every load() and by onDestroy; async callbacks compare their captured copy and
     * quit when it no longer matches.
     */
    private long loadGeneration = 0L;
    /**
     * elapsedRealtime of the last touch on the list, used to decide whether the user is idle
     * enough for a refresh.
     */
    private long lastUserInteractionAt = 0L;
    private final Map<String, Button> filterButtons = new LinkedHashMap<>();

    protected void onCreate(Bundle b) { 
        super.onCreate(b); 
        // Without an account nothing can be loaded, so the screen closes before any views are
        // built.
        if (account == null) { finish(); return; } 
        build(); 
    }

    protected void onResume() {
        super.onResume();
        // Loading on every resume, not only on create, picks up changes made while other screens
        // were in front.
        load();
    }

    protected void onPause() {
        // Pending renders and refreshes are dropped while paused; the next onResume calls load(),
        // which schedules them again.
        searchHandler.removeCallbacks(searchRender);
        historyHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    protected void onDestroy() {
        // Incrementing the generation turns every io callback still in flight into a no-op once
        // the activity is gone.
        loadGeneration++;
        searchHandler.removeCallbacksAndMessages(null);
        historyHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void build() {
        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setBackgroundColor(0xfff5f7f6);
        Ui.keepAboveNavigationBar(p);

        p.addView(Ui.topBar(this, "All history"), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 48)));

        LinearLayout metrics = Ui.row(this);
        metrics.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
        // The index argument decides which field the value TextView is stored in: 0 for today, 1
        // for week, anything else for month.
        metrics.addView(metric("Today", 0), new LinearLayout.LayoutParams(0, Ui.dp(this, 62), 1));
        LinearLayout.LayoutParams week = new LinearLayout.LayoutParams(0, Ui.dp(this, 62), 1);
        week.setMargins(Ui.dp(this, 5), 0, 0, 0);
        metrics.addView(metric("Week", 1), week);
        LinearLayout.LayoutParams month = new LinearLayout.LayoutParams(0, Ui.dp(this, 62), 1);
        month.setMargins(Ui.dp(this, 5), 0, 0, 0);
        metrics.addView(metric("Month", 2), month);
        p.addView(metrics);

        periodButtons = Ui.row(this);
        periodButtons.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 4));
        p.addView(periodButtons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 48)));
        // Safe to call before the filters exist, because renderPeriods only touches periodButtons.
        renderPeriods();

        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        filters = Ui.row(this);
        filters.setPadding(Ui.dp(this, 8), Ui.dp(this, 2), Ui.dp(this, 8), Ui.dp(this, 5));
        for (int i = 0; i < STATUSES.length; i++) {
            String code = STATUSES[i];
            Button b = Ui.secondaryButton(this, LABELS[i] + "  0");
            // The period row is rebuilt too, because the clear button's label names the selected
            // status.
            b.setOnClickListener(v -> { status = code; renderPeriods(); render(); });
            this.filterButtons.put(code, b);
            LinearLayout.LayoutParams filterParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 36));
            if (i > 0) filterParams.setMargins(Ui.dp(this, 5), 0, 0, 0);
            filters.addView(b, filterParams);
        }
        scroll.addView(filters);
        p.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 44)));

        search = Ui.edit(this, "Search name, number or amount");
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 44));
        searchParams.setMargins(Ui.dp(this, 9), 0, Ui.dp(this, 9), Ui.dp(this, 6));
        p.addView(search, searchParams);
        search.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Debounce: each keystroke cancels the pending render and reposts it 180 ms later,
                // so quickly typing four digits produces a single render.
                searchHandler.removeCallbacks(searchRender);
                searchHandler.postDelayed(searchRender, 180L);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}
        });

        historyList = new ListView(this);
        historyList.setDivider(new ColorDrawable(Color.TRANSPARENT));
        historyList.setDividerHeight(Ui.dp(this, 6));
        historyList.setClipToPadding(false);
        historyList.setPadding(Ui.dp(this, 9), 0, Ui.dp(this, 9), Ui.dp(this, 12));
        historyList.setCacheColorHint(Color.TRANSPARENT);
        historyList.setScrollingCacheEnabled(false);
        historyAdapter = new HistoryAdapter();
        historyList.setAdapter(historyAdapter);
        // Returns false so scrolling and clicks still reach the list; the listener only records
        // the touch time for idle detection.
        historyList.setOnTouchListener((v, event) -> { lastUserInteractionAt = SystemClock.elapsedRealtime(); return false; });
        // Zero height with weight 1 lets the list take all remaining vertical space.
        p.addView(historyList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(p);
    }

    private LinearLayout metric(String title, int index) {
        LinearLayout c = Ui.card(this);
        c.setPadding(Ui.dp(this, 7), Ui.dp(this, 5), Ui.dp(this, 7), Ui.dp(this, 5));
        c.addView(Ui.text(this, title + " airtime", 10, false));
        TextView v = Ui.text(this, "KSh …", 14, true);
        v.setTextColor(0xff0b6b3a);
        c.addView(v);
        if (index == 0) todayValue = v; else if (index == 1) weekValue = v; else monthValue = v;
        return c;
    }

    private void renderPeriods() {
        // Rebuilt from scratch on each call so the selection highlight and the clear label always
        // match the current status and period.
        if (periodButtons == null) return;
        periodButtons.removeAllViews();
        addPeriod("Today", "DAY", 1.0f, false);
        addPeriod("This week", "WEEK", 1.05f, false);
        addPeriod("This month", "MONTH", 1.15f, false);
        // The clear button gets the largest weight because its label carries both the status and
        // the period.
        addPeriod(clearLabel(), "CLEAR", 1.45f, true);
    }

    private void addPeriod(String title, String value, float weight, boolean clear) {
        Button b = clear ? Ui.dangerButton(this, title) : Ui.secondaryButton(this, title);
        b.setTextSize(10);
        // Only the matching period button is highlighted; the clear button never is.
        if (!clear && value.equals(period)) Ui.markSelected(b);
        b.setOnClickListener(v -> {
            if (clear) confirmClear();
            else { period = value; renderPeriods(); render(); }
        });
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, Ui.dp(this, 36), weight);
        // Only buttons after the first get a left margin.
        if (periodButtons.getChildCount() > 0) p.setMargins(Ui.dp(this, 4), 0, 0, 0);
        periodButtons.addView(b, p);
    }

    private void load() {
        // Captures the generation and the account so the callbacks below can tell whether their
        // result is still wanted.
        final long generation = ++loadGeneration;
        final SecureAccountStore.Account expectedAccount = this.account;
        if (expectedAccount == null) return;
        // Seeds the history cache before the first merge so the immediate render can show rows
        // even when only the full cache holds them.
        seedHistoryFromExistingFullCache(expectedAccount.phone);

        List<JSONObject> quickRows = buildMerged();
        // An empty quick merge leaves the previous cachedRows on screen until the network result
        // arrives.
        if (!quickRows.isEmpty()) {
            cachedRows = quickRows;
            if (!detailOpen) render();
        }

        io.execute(() -> {
            try {
                StateCache.Entry existing = StateCache.get(expectedAccount.phone);
                // Sends the cached revision, or 0 when nothing is cached for this phone.
                JSONObject response = api.state(expectedAccount, existing == null ? 0L : existing.revision);
                StateCache.put(expectedAccount.phone, response);
                List<JSONObject> merged = buildMerged();
                runOnUiThread(() -> {
                    // A newer load() or onDestroy has started since this fetch began, so its
                    // result is discarded.
                    if (generation != loadGeneration) return;
                    cachedRows = merged;
                    if (!detailOpen) render();
                    // The history refresh is judged only after state returns, because the decision
                    // compares against the live historyMutationRevision.
                    scheduleHistoryRefreshIfNeeded(generation, expectedAccount);
                });
            } catch (Throwable error) {
                runOnUiThread(() -> {
                    if (generation != loadGeneration) return;
                    // A failed state fetch still lets the history refresh be considered, using
                    // whatever state is already available.
                    scheduleHistoryRefreshIfNeeded(generation, expectedAccount);
                });
                toast(msg(error));
            }
        });
    }

    private void seedHistoryFromExistingFullCache(String phone) {
        // Seeding happens only when no history entry exists, so an existing entry is never
        // overwritten from the full cache.
        if (HistoryCache.get(phone) != null) return;
        FullCache.Entry full = FullCache.get(phone);
        if (full != null) HistoryCache.putRows(phone, full.table("transactions"), full.updatedAt);
    }

    private void scheduleHistoryRefreshIfNeeded(long generation, SecureAccountStore.Account expectedAccount) {
        if (generation != loadGeneration || expectedAccount == null || historyRefreshInFlight) return;
        HistoryCache.Entry entry = HistoryCache.get(expectedAccount.phone);
        // A missing entry counts as infinitely old.
        long age = entry == null ? Long.MAX_VALUE : System.currentTimeMillis() - entry.fetchedAt;
        long liveRevision = state().optLong("historyMutationRevision", 0L);
        // Example: cached revision 4 and live revision 5 make it dirty, so the refresh is posted
        // after 1200 ms. At revision 5 and two minutes old it returns early. At six minutes old it
        // is posted after 1500 ms.
        boolean mutationDirty = entry == null || entry.historyRevision < liveRevision;
        if (!mutationDirty && age < HISTORY_REFRESH_MIN_MS) return;
        // Clears any earlier scheduled attempt so only one refresh timer is ever pending.
        historyHandler.removeCallbacksAndMessages(null);
        long delay = mutationDirty ? 1200L : HISTORY_IDLE_BEFORE_REFRESH_MS;
        historyHandler.postDelayed(() -> startHistoryRefreshWhenIdle(generation, expectedAccount), delay);
    }

    private void startHistoryRefreshWhenIdle(long generation, SecureAccountStore.Account expectedAccount) {
        if (generation != loadGeneration || expectedAccount == null || isFinishing()) return;
        long idleFor = SystemClock.elapsedRealtime() - lastUserInteractionAt;
        boolean userIdle = idleFor >= HISTORY_IDLE_BEFORE_REFRESH_MS;
        // While the detail screen is open or the list was touched within 1.5 s, it re-checks every
        // 700 ms. The loop ends when the generation changes, the activity finishes, or the handler
        // is cleared.
        if (detailOpen || !userIdle) {
            historyHandler.postDelayed(() -> startHistoryRefreshWhenIdle(generation, expectedAccount), 700L);
            return;
        }
        // Checked again after the idle wait, because another refresh may have started meanwhile.
        if (historyRefreshInFlight) return;
        historyRefreshInFlight = true;
        io.execute(() -> {
            try {
                JSONObject historyResponse = api.history(expectedAccount);
                // The live revision is read after the fetch and stored with the rows, so the next
                // scheduling check compares against it.
                long liveRevision = state().optLong("historyMutationRevision", 0L);
                HistoryCache.putFromHistoryResponse(expectedAccount.phone, historyResponse, liveRevision);
                List<JSONObject> historyMerged = buildMerged();
                runOnUiThread(() -> {
                    if (generation != loadGeneration) return;
                    cachedRows = historyMerged;
                    if (!detailOpen) render();
                });
            } catch (Throwable ignored) {
            } finally {
                historyRefreshInFlight = false;
            }
        });
    }

    private void render() {
        if (historyAdapter == null) return;
        List<JSONObject> rows = cachedRows == null ? Collections.emptyList() : cachedRows;
        long now = System.currentTimeMillis();
        JSONObject live = state();
        // Totals from live state win when present. Otherwise rows are summed over [period start,
        // now + 1); the +1 includes rows stamped exactly now, since the upper bound is exclusive.
        double today = live.has("airtimeUsedToday") ? live.optDouble("airtimeUsedToday", 0.0)
                : sumAirtime(rows, startOfDay(now), now + 1L);
        double week = live.has("airtimeUsedWeek") ? live.optDouble("airtimeUsedWeek", 0.0)
                : sumAirtime(rows, startOfWeek(now), now + 1L);
        double month = live.has("airtimeUsedMonth") ? live.optDouble("airtimeUsedMonth", 0.0)
                : sumAirtime(rows, startOfMonth(now), now + 1L);
        if (todayValue != null) todayValue.setText("KSh " + money(today));
        if (weekValue != null) weekValue.setText("KSh " + money(week));
        if (monthValue != null) monthValue.setText("KSh " + money(month));

        // Trimmed and lowercased to match hay(), which is also lowercased, so searching is
        // case-insensitive.
        String q = search == null ? "" : search.getText().toString().trim().toLowerCase(Locale.ROOT);
        long since = periodStart(now);
        // Counts honour the period and the search but not the selected status, so each button
        // shows how many rows choosing it would list.
        renderFilters(rows, since, q);
        ArrayList<JSONObject> filtered = new ArrayList<>();
        for (JSONObject row : rows) {
            // Rows with no usable timestamp get txTime 0 and always fall before the period start.
            if (txTime(row) < since) continue;
            String rowStatus = txStatus(row);
            // txStatus upper-cases, so a lowercase "success" from the server still matches
            // SUCCESS.
            if (!"ALL".equals(status) && !status.equals(rowStatus)) continue;
            if (!q.isEmpty() && !hay(row).contains(q)) continue;
            filtered.add(row);
        }
        visibleRows = filtered;
        historyAdapter.setRows(filtered);
    }

    private void renderFilters(List<JSONObject> rows, long since, String q) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String s : STATUSES) counts.put(s, 0);
        for (JSONObject r : rows) {
            if (txTime(r) < since) continue;
            if (!q.isEmpty() && !hay(r).contains(q)) continue;
            String s = txStatus(r);
            // ALL counts every row that passes the period and search, including statuses absent
            // from STATUSES, which get no button of their own.
            counts.put("ALL", counts.get("ALL") + 1);
            if (counts.containsKey(s)) counts.put(s, counts.get(s) + 1);
        }
        for (int i = 0; i < STATUSES.length; i++) {
            Button b = filterButtons.get(STATUSES[i]);
            if (b == null) continue;
            b.setText(LABELS[i] + "  " + counts.get(STATUSES[i]));
            if (STATUSES[i].equals(status)) Ui.markSelected(b);
        }
    }

    private List<JSONObject> buildMerged() {
        // Keyed by id, so a row present in both sources becomes one entry; the final sort decides
        // the order, not insertion.
        Map<Long, JSONObject> merged = new LinkedHashMap<>();
        HistoryCache.Entry cache = account == null ? null : HistoryCache.get(account.phone);
        if (cache != null) {
            for (JSONObject row : cache.rows) {
                // optLong yields 0 for a row without an id, so id-less rows collapse into a single
                // entry, with the last one kept.
                if (historyRowVisible(row)) merged.put(row.optLong("id"), row);
            }
        }
        // Live transactions override cached history rows field by field.
        JSONArray liveRows = state().optJSONArray("transactions");
        if (liveRows != null) {
            for (int i = 0; i < liveRows.length(); i++) {
                JSONObject row = liveRows.optJSONObject(i);
                if (!historyRowVisible(row)) continue;
                long id = row.optLong("id");
                JSONObject old = merged.get(id);
                if (old != null) {
                    try {
                        // Works on a string copy so the cached row object is left untouched.
                        // Example: cached {id:9,status:PENDING,payerName:A} plus live
                        // {id:9,status:SUCCESS} gives {id:9,status:SUCCESS,payerName:A}.
                        JSONObject combined = new JSONObject(old.toString());
                        Iterator<String> it = row.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            combined.put(key, row.opt(key));
                        }
                        merged.put(id, combined);
                    } catch (Exception ignored) {
                        // If the copy cannot be built, the live row alone replaces the cached one.
                        merged.put(id, row);
                    }
                } else {
                    merged.put(id, row);
                }
            }
        }
        ArrayList<JSONObject> out = new ArrayList<>(merged.values());
        // Newest first by txTime; rows without a timestamp sink to the end.
        Collections.sort(out, (a, b) -> Long.compare(txTime(b), txTime(a)));
        return out;
    }

    // Rows created before the purge cutoff stay hidden unless their status is still in flight.
    private boolean historyRowVisible(JSONObject row) {
        // A non-zero hidden flag hides the row whatever its age or status.
        if (row == null || row.optInt("hidden", 0) != 0) return false;
        long purgeBefore = state().optLong("historyPurgeBefore", 0L);
        // With no cutoff set, every non-hidden row is shown.
        if (purgeBefore <= 0L) return true;
        long createdAt = txCreatedAt(row);
        // Rows with no creation time, or created at or after the cutoff, stay visible.
        if (createdAt <= 0L || createdAt >= purgeBefore) return true;
        return midnightPreservedStatus(txStatus(row), createdAt);
    }

    private static boolean midnightPreservedStatus(String status, long createdAt) {
        if ("PROCESSING".equals(status) || "SUBMITTED".equals(status) || "QUEUED".equals(status)
                || "PENDING".equals(status) || "RETRY_WAIT".equals(status)
                || "UNRESOLVED_CUSTOMER".equals(status) || "ALREADY_RECOMMENDED".equals(status)) return true;
        // UNCONFIRMED rows older than the cutoff survive only if they were created within the last
        // three hours (10800000 ms); every other status is dropped.
        return "UNCONFIRMED".equals(status) && createdAt >= System.currentTimeMillis() - 3L * 60L * 60L * 1000L;
    }

    private static long txCreatedAt(JSONObject row) {
        long value = row.optLong("createdAt", 0L);
        // The camelCase field is preferred, with snake_case as a fallback; 0 means no creation
        // time.
        return value > 0L ? value : row.optLong("created_at", 0L);
    }

    private void detail(JSONObject tx) {
        // Blocks a double tap from opening two detail screens.
        if (detailOpen || tx == null) return;
        detailOpen = true;
        // Pending refresh timers are dropped while the detail screen is open; onActivityResult
        // schedules them again.
        historyHandler.removeCallbacksAndMessages(null);
        Intent i = new Intent(this, TransactionDetailActivity.class);
        i.putExtra(TransactionDetailActivity.EXTRA_TRANSACTION_JSON, tx.toString());
        startActivityForResult(i, TX_DETAIL_REQUEST);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != TX_DETAIL_REQUEST) return;
        // Cleared first so the load or scheduling below is not blocked.
        detailOpen = false;
        if (resultCode == RESULT_OK) {
            // On RESULT_OK the history entry is dropped and load() runs again; the missing entry
            // then counts as dirty and forces a fresh history fetch.
            HistoryCache.remove(account == null ? null : account.phone);
            load();
        } else {
            // Otherwise the schedule is only re-checked against the current generation, keeping
            // the rows already shown.
            scheduleHistoryRefreshIfNeeded(loadGeneration, account);
        }
    }

    private void retry(JSONObject tx) {
        JSONObject payload = new JSONObject();
        try { payload.put("transactionId", tx.optLong("id")); } catch (Exception ignored) {}
        // load is passed to sendCommand as the follow-up action for this command.
        sendCommand("RETRY_TRANSACTION", payload, "Retry command sent", this::load);
    }

    private void delete(JSONObject tx) {
        new AlertDialog.Builder(this)
                .setTitle("Delete transaction?")
                .setMessage("Delete this transaction from the main Bingwa history?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", (d, w) -> {
                    JSONObject payload = new JSONObject();
                    try { payload.put("transactionId", tx.optLong("id")); } catch (Exception ignored) {}
                    sendCommand("DELETE_TRANSACTION", payload, "Delete command sent", () -> {
                        // Dropping the history entry makes the following load() treat history as
                        // dirty and fetch it again.
                        HistoryCache.remove(account == null ? null : account.phone);
                        load();
                    });
                })
                .show();
    }

    private void confirmClear() {
        new AlertDialog.Builder(this)
                .setTitle("Clear history?")
                .setMessage("Clear " + clearDescription() + " from the main Bingwa history?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Clear", (d, w) -> {
                    JSONObject payload = new JSONObject();
                    try {
                        // The payload mirrors the on-screen filter: status code, trimmed search
                        // text without lowercasing, from the start of the selected period, and
                        // Long.MAX_VALUE as an open upper bound.
                        payload.put("status", status);
                        payload.put("search", search == null ? "" : search.getText().toString().trim());
                        payload.put("from", periodStart(System.currentTimeMillis()));
                        payload.put("to", Long.MAX_VALUE);
                    } catch (Exception ignored) {}
                    sendCommand("CLEAR_HISTORY", payload, "Clear-history command sent", () -> {
                        HistoryCache.remove(account == null ? null : account.phone);
                        load();
                    });
                })
                .show();
    }

    private String clearLabel() {
        String statusName = "ALL".equals(status) ? "All" : labelFor(status);
        // Any period other than DAY or WEEK is described as this month, matching periodStart.
        String p = "DAY".equals(period) ? "today" : "WEEK".equals(period) ? "this week" : "this month";
        return "Clear " + statusName.toLowerCase(Locale.ROOT) + " · " + p;
    }

    private String clearDescription() {
        String statusName = "ALL".equals(status) ? "all statuses" : labelFor(status);
        String p = "DAY".equals(period) ? "today" : "WEEK".equals(period) ? "this week" : "this month";
        return statusName + " for " + p;
    }

    private static String labelFor(String s) {
        // Codes not in STATUSES are returned unchanged.
        for (int i = 0; i < STATUSES.length; i++) if (STATUSES[i].equals(s)) return LABELS[i];
        return s;
    }

    private static String statusLabel(String s) {
        if (s == null || s.isEmpty()) return "Unknown";
        if ("ALREADY_RECOMMENDED".equals(s)) return "Already recommended";
        if ("RETRY_WAIT".equals(s)) return "Retry waiting";
        // General case keeps the first character and lowercases the rest, so "FAILED" becomes
        // "Failed"; null or empty gives "Unknown".
        return s.substring(0, 1) + s.substring(1).toLowerCase(Locale.ROOT);
    }

    private static double sumAirtime(List<JSONObject> rows, long from, long to) {
        double sum = 0.0;
        // Each positive id is counted at most once.
        Set<Long> seenAirtimeIds = new LinkedHashSet<>();
        for (JSONObject r : rows) {
            long id = r.optLong("id");
            // Rows with an id of 0 or below are never deduplicated and each is summed.
            if (id > 0L && !seenAirtimeIds.add(id)) continue;
            long t = txTime(r);
            // Only SUCCESS rows inside the half-open range [from, to) are summed.
            if (t >= from && t < to && "SUCCESS".equals(txStatus(r))) {
                // airtimeUsed is preferred when the key exists, otherwise airtime_used; a missing
                // value adds 0.
                sum += r.optDouble(r.has("airtimeUsed") ? "airtimeUsed" : "airtime_used", 0.0);
            }
        }
        return sum;
    }

    private long periodStart(long now) {
        // Any period other than DAY or WEEK falls back to month start.
        return "DAY".equals(period) ? startOfDay(now) : "WEEK".equals(period) ? startOfWeek(now) : startOfMonth(now);
    }

    private static long startOfDay(long value) {
        // Calendar.getInstance() uses the device's default time zone and locale, so day, week and
        // month boundaries are local.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(value);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static long startOfWeek(long value) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startOfDay(value));
        // Days since the locale's first weekday. With Monday (2) first, a Wednesday (4) gives (4 -
        // 2 + 7) % 7 = 2, and a Sunday (1) gives (1 - 2 + 7) % 7 = 6.
        int diff = (c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7;
        c.add(Calendar.DAY_OF_MONTH, -diff);
        return c.getTimeInMillis();
    }

    private static long startOfMonth(long value) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startOfDay(value));
        // The time of day is already midnight, so setting day 1 lands on the month's first
        // midnight.
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    private static String field(JSONObject o, String camel, String snake) {
        String s = o.optString(camel, "");
        // An empty camelCase value falls back to the snake_case key; both missing give "".
        return s.isEmpty() ? o.optString(snake, "") : s;
    }
    private static String txStatus(JSONObject r) { return r.optString("status", "").toUpperCase(Locale.ROOT); }
    private static double amount(JSONObject r) { return r.optDouble("amount", 0.0); }
    private static String name(JSONObject r) { String s = field(r, "payerName", "payer_name"); return s.isEmpty() ? "Customer" : s; }
    private static String recipient(JSONObject r) { String s = field(r, "recipientNumber", "recipient_number"); return s.isEmpty() ? field(r, "payerNumber", "payer_number") : s; }
    /**
     * createdAt is preferred when positive, then history_sort_at, then created_at, and finally 0.
     */
    private static long txTime(JSONObject r) { long v = r.optLong("createdAt", 0); return v > 0 ? v : r.optLong("history_sort_at", r.optLong("created_at", 0)); }
    /**
     * Search text joins name, recipient number, formatted amount and status, so typing "150"
     * matches an amount of 150.0 shown as "150".
     */
    private static String hay(JSONObject r) { return (name(r) + " " + recipient(r) + " " + money(amount(r)) + " " + txStatus(r)).toLowerCase(Locale.ROOT); }
    /**
     * Retry is offered for every status except those listed; FAILED, ERROR, BLOCKED and NO_OFFER
     * all show the button.
     */
    private static boolean canRetry(String status) { return !"SUCCESS".equals(status) && !"QUEUED".equals(status) && !"PROCESSING".equals(status) && !"SUBMITTED".equals(status) && !"RETRY_WAIT".equals(status) && !"INVALID".equals(status) && !"UNCONFIRMED".equals(status) && !"COMBINED".equals(status); }

    private static String money(double v) {
        // Values within 0.001 of a whole number print without decimals: 150.0004 gives "150",
        // while 150.5 gives "150.50". Locale.US keeps the decimal point a dot.
        if (Math.abs(v - Math.rint(v)) < 0.001) return String.format(Locale.US, "%.0f", v);
        return String.format(Locale.US, "%.2f", v);
    }

    private final class HistoryAdapter extends BaseAdapter {
        private List<JSONObject> rows = Collections.emptyList();

        void setRows(List<JSONObject> newRows) {
            // A null list becomes empty so getCount never fails.
            rows = newRows == null ? Collections.emptyList() : newRows;
            notifyDataSetChanged();
        }

        @Override public int getCount() { return rows.size(); }
        @Override public JSONObject getItem(int position) { return rows.get(position); }
        /**
         * Rows without an id fall back to their position as the item id.
         */
        @Override public long getItemId(int position) { return rows.get(position).optLong("id", position); }

        @Override public View getView(int position, View convert, ViewGroup parent) {
            HistoryRowHolder holder;
            View view;
            // Recycled rows reuse the holder stored in the view's tag instead of building a new
            // card.
            if (convert == null) {
                holder = new HistoryRowHolder();
                view = holder.card;
                view.setTag(holder);
            } else {
                holder = (HistoryRowHolder) convert.getTag();
                view = convert;
            }
            holder.bind(getItem(position));
            return view;
        }
    }

    private final class HistoryRowHolder {
        final LinearLayout card;
        final TextView amountView;
        final TextView nameView;
        final TextView statusView;
        final TextView timeView;
        final Button retryButton;
        final Button deleteButton;
        /**
         * Rebound on every bind, so the click handlers act on the row currently shown, not the one
         * the view was created for.
         */
        JSONObject tx;

        HistoryRowHolder() {
            card = Ui.card(TransactionsActivity.this);
            card.setClickable(true);
            // Tapping anywhere on the card opens the detail screen for the bound row.
            card.setOnClickListener(v -> { if (tx != null) detail(tx); });

            LinearLayout top = Ui.row(TransactionsActivity.this);
            amountView = Ui.text(TransactionsActivity.this, "", 12, true);
            top.addView(amountView, new LinearLayout.LayoutParams(Ui.dp(TransactionsActivity.this, 70), Ui.dp(TransactionsActivity.this, 34)));
            nameView = Ui.text(TransactionsActivity.this, "", 12, true);
            nameView.setMaxLines(1);
            top.addView(nameView, new LinearLayout.LayoutParams(0, Ui.dp(TransactionsActivity.this, 34), 1));
            statusView = Ui.text(TransactionsActivity.this, "", 10, true);
            statusView.setTextColor(Color.WHITE);
            statusView.setGravity(Gravity.CENTER);
            statusView.setPadding(Ui.dp(TransactionsActivity.this, 7), Ui.dp(TransactionsActivity.this, 3), Ui.dp(TransactionsActivity.this, 7), Ui.dp(TransactionsActivity.this, 3));
            top.addView(statusView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(TransactionsActivity.this, 27)));
            card.addView(top);

            LinearLayout bottom = Ui.row(TransactionsActivity.this);
            timeView = Ui.text(TransactionsActivity.this, "", 10, false);
            timeView.setTextColor(0xff607067);
            bottom.addView(timeView, new LinearLayout.LayoutParams(0, Ui.dp(TransactionsActivity.this, 31), 1));
            retryButton = Ui.secondaryButton(TransactionsActivity.this, "↻");
            retryButton.setTextSize(15);
            retryButton.setOnClickListener(v -> { if (tx != null) retry(tx); });
            bottom.addView(retryButton, new LinearLayout.LayoutParams(Ui.dp(TransactionsActivity.this, 34), Ui.dp(TransactionsActivity.this, 28)));
            deleteButton = Ui.dangerButton(TransactionsActivity.this, "✕");
            deleteButton.setTextSize(13);
            deleteButton.setOnClickListener(v -> { if (tx != null) delete(tx); });
            LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(Ui.dp(TransactionsActivity.this, 34), Ui.dp(TransactionsActivity.this, 28));
            deleteParams.setMargins(Ui.dp(TransactionsActivity.this, 4), 0, 0, 0);
            bottom.addView(deleteButton, deleteParams);
            card.addView(bottom);
        }

        void bind(JSONObject row) {
            tx = row;
            amountView.setText("KSh " + money(amount(row)));
            nameView.setText(name(row));
            String rowStatus = txStatus(row);
            statusView.setText(statusLabel(rowStatus));
            statusView.setBackground(Ui.round(Ui.statusColor(rowStatus), Ui.dp(TransactionsActivity.this, 50)));
            timeView.setText(RemoteTransactionDetailDialog.displayWithRelative(txTime(row)));
            // Retry is hidden for statuses canRetry rejects, while delete is always shown.
            retryButton.setVisibility(canRetry(rowStatus) ? View.VISIBLE : View.GONE);
        }
    }
}
