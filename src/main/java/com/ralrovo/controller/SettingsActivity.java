/*
 * Builds one settings screen out of views made in code, and picks the page from the "section"
 * intent extra. An empty section shows a menu that reopens this activity for each sub-page or
 * starts other activities. Each resume asks for a remote refresh and then re-renders the body from
 * the cached state. While rendering, each editable control is stored in a map under its preference
 * key. Saving walks that map, reads each control by its type and sends the values together as one
 * UPDATE_PREFERENCES command.
 */
package com.ralrovo.controller;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsActivity extends BaseActivity {
    /**
     * Page selector taken from the intent; it is kept non-null so the equals and isEmpty checks in
     * render cannot fail.
     */
    private String section = "";
    /**
     * Scrolling container whose children are replaced on each render; it stays null if onCreate
     * finishes early.
     */
    private LinearLayout body;
    /**
     * Maps each preference key to the control that edits it. Render fills it and savePrefs reads
     * it, and it is cleared on every render so it matches only the views on screen.
     */
    private final Map<String, View> controls = new HashMap<>();

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Without an account the screen closes before build runs, which leaves body null and makes
        // render do nothing.
        if (account == null) { finish(); return; }
        section = getIntent().getStringExtra("section");
        if (section == null) section = "";
        build();
    }
    @Override protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so values changed elsewhere are redrawn. The
        // flag is true only for the statistics page, and render is passed as the follow-up.
        refreshRemote("statistics".equals(section), this::render);
    }

    /**
     * Creates the fixed frame once: a 48 dp top bar, then a scroll view that takes the remaining
     * height through weight 1. Render only replaces the children of body.
     */
    private void build() {
        String title = "general".equals(section) ? "General settings"
                : "advanced".equals(section) ? "Advanced settings"
                : "statistics".equals(section) ? "Daily statistics"
                : "readiness".equals(section) ? "Phone readiness" : "Settings";
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(0xFFF5F7F6);
        Ui.keepAboveNavigationBar(page);
        page.addView(Ui.topBar(this, title), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 48)));
        ScrollView scroll = new ScrollView(this);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(this,10), 0, Ui.dp(this,10), Ui.dp(this,18));
        scroll.addView(body);
        page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);
    }

    /**
     * Prefers the preferences object inside the cached state, and falls back to prefs() when that
     * object is missing or has no keys.
     */
    private JSONObject pref() { JSONObject p = state().optJSONObject("preferences"); return p != null && p.length() > 0 ? p : prefs(); }

    private void render() {
        if (body == null) return;
        // Clearing both first lets render run again and again without duplicating views or leaving
        // old controls for savePrefs to read.
        body.removeAllViews(); controls.clear();
        // An empty section means the menu page; a value that matches no branch below leaves the
        // body empty.
        if (section.isEmpty()) { renderRoot(); return; }
        if ("general".equals(section)) { renderGeneral(); return; }
        if ("advanced".equals(section)) { renderAdvanced(); return; }
        if ("statistics".equals(section)) { renderStatistics(); return; }
        if ("readiness".equals(section)) { renderReadiness(); return; }
    }

    private void renderRoot() {
        section("Settings", "Open one settings page at a time. Changes saved inside each page take effect immediately.");
        // The four sub-pages reopen this activity with a section extra; the remaining entries
        // start separate activities.
        addPage("General settings", "general");
        addPage("Advanced settings", "advanced");
        addPage("Daily statistics", "statistics");
        addPage("Phone readiness", "readiness");
        addActivity("My account", MyAccountActivity.class);
        addActivity("Client management", ClientManagementActivity.class);
        addActivity("Emergency", EmergencySettingsActivity.class);
        addActivity("Blacklist", BlacklistActivity.class);
        addActivity("Airtime manager", AirtimeManagerActivity.class);
    }

    private void renderGeneral() {
        JSONObject p = pref();
        section("M-Pesa message source", "Choose which SIM may create customer-payment transactions. If SIM 1 or SIM 2 is selected, an M-Pesa payment from any other or unidentified SIM is ignored.");
        body.addView(Ui.text(this, "Source SIM cards", 12, true));
        // The stored source is clamped to 0..2, so 5 shows as SIM 2 only and -1 as all SIM cards.
        int sourceSim = Math.max(0, Math.min(2, p.optInt("mpesa_source_sim", 0)));
        Button sourceButton = Ui.secondaryButton(this, sourceSimLabel(sourceSim));
        // The tag holds the selected index that savePrefs sends. The dialog's item order 0, 1, 2
        // matches the labels from sourceSimLabel.
        sourceButton.setTag(sourceSim);
        sourceButton.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Monitor M-Pesa messages from")
                .setItems(new String[]{"All SIM cards", "SIM 1 only", "SIM 2 only"}, (dialog, which) -> {
                    sourceButton.setTag(which);
                    sourceButton.setText(sourceSimLabel(which));
                }).show());
        // Registering a Button here makes savePrefs read its tag rather than its text.
        controls.put("mpesa_source_sim", sourceButton);
        body.addView(sourceButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 42)));
        sub("Message types to process", "Choose which M-Pesa payment formats may enter Bingwa Express.");
        toggle("mpesa_received_money", "Received Money (Send Money)", p.optBoolean("mpesa_received_money", true));
        toggle("mpesa_till_payments", "Till Payments (Buy Goods)", p.optBoolean("mpesa_till_payments", true));
        toggle("mpesa_paybill_payments", "Paybill Payments", p.optBoolean("mpesa_paybill_payments", true));
        section("Midnight tasks", "Automated retry and maintenance performed after midnight.");
        toggle("midnight_retry_enabled", "Enable Midnight Retry", p.optBoolean("midnight_retry_enabled", true));
        body.addView(Ui.text(this, "Do not retry these payment amounts", 11, true));
        EditText excluded = Ui.edit(this, "Example: 10, 29, 50");
        // Kept as free text; savePrefs sends it trimmed and does not parse the amounts.
        excluded.setText(p.optString("midnight_retry_excluded_amounts", ""));
        controls.put("midnight_retry_excluded_amounts", excluded);
        body.addView(excluded, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this,44)));
        body.addView(Ui.text(this, "Comma-separated amounts remain Already Recommended until manually retried.", 10, false));
        toggle("midnight_cleanup_enabled", "Enable Midnight Cleanup", p.optBoolean("midnight_cleanup_enabled", false));
        body.addView(Ui.text(this, "At local midnight, completed history from previous days is hidden except Failed and Unmatched; live/safety-critical rows are preserved and old SMS fingerprints are pruned.", 10, false));
        section("Keep screen awake", "Keeps the main Bingwa phone awake for the full USSD automation window.");
        toggle("keep_screen_awake", "Enable Screen Awake During Automation", p.optBoolean("keep_screen_awake", true));
        // Pressing this sends only the controls registered on this page.
        saveButton("Save general settings");
    }

    private void renderAdvanced() {
        JSONObject p = pref();
        section("Speed & timeout settings (milliseconds)", "");
        toggle("ussd_turbo_mode", "Turbo after first menu", p.optBoolean("ussd_turbo_mode", true));
        toggle("ussd_ultra_turbo_mode", "Ultra Turbo (event-driven)", p.optBoolean("ussd_ultra_turbo_mode", true));
        // Each slider default here matches the value that resetAdvancedDefaults sends.
        slider("ussd_initial_dial_ms", "First controller check", 10, 1000, 10, p.optInt("ussd_initial_dial_ms", 10), " ms");
        slider("ussd_ui_settle_ms", "Step / UI settle", 20, 1000, 5, p.optInt("ussd_ui_settle_ms", 20), " ms");
        // The range 5000..60000 in steps of 1000 gives 55 bar positions, and the default of 15000
        // sits at position 10.
        slider("ussd_session_timeout_ms", "Session timeout", 5000, 60000, 1000, p.optInt("ussd_session_timeout_ms", 15000), " ms");
        // The diagnostics text comes from the cached state, so it changes only after a refresh.
        section("Last purchase speed diagnostics", state().optString("speedDiagnostics", "No measured purchase yet."));
        section("Network error retry", "For an uncertain pre-submission failure, the same route may be restarted before a backup is considered.");
        toggle("ussd_network_retry", "Enable Network Error Retry", p.optBoolean("ussd_network_retry", true));
        slider("ussd_network_retry_attempts", "Route restarts", 0, 4, 1, p.optInt("ussd_network_retry_attempts", 4), "");
        section("Carrier error retry", "Retries an explicitly rejected reply once inside the same live USSD session.");
        // A range of 0..1 with step 1 gives a bar with two positions.
        slider("ussd_inline_retries", "Maximum inline retries", 0, 1, 1, p.optInt("ussd_inline_retries", 1), "");
        slider("ussd_inline_retry_delay_ms", "Inline retry delay", 100, 3000, 50, p.optInt("ussd_inline_retry_delay_ms", 140), " ms");
        section("Final failed transaction retry", "");
        toggle("failure_retry_enabled", "Enable Failed Transaction Retry", p.optBoolean("failure_retry_enabled", true));
        slider("failure_retry_seconds", "Retry after", 1, 600, 1, p.optInt("failure_retry_seconds", 1), " sec");
        slider("failure_retry_attempts", "Maximum retry attempts", 1, 10, 1, p.optInt("failure_retry_attempts", 5), "");
        advancedActions();
    }

    private void renderReadiness() {
        // A missing cache entry is shown as offline, just like a stale one.
        StateCache.Entry cached = stateEntry();
        section("Phone readiness", "Remote tools run on the main Bingwa phone.");
        body.addView(Ui.text(this, cached != null && cached.mainOnline() ? "Main phone: ONLINE" : "Main phone: OFFLINE / waiting", 12, true));
        body.addView(Ui.text(this, "Last SMS: " + state().optString("lastSmsState", "--"), 10, false));
        Button recover = Ui.secondaryButton(this, "Recover today's missed M-Pesa SMS");
        // Only recovery passes render as a follow-up after sending; the other tools pass none.
        recover.setOnClickListener(v -> sendCommand("RUN_SMS_RECOVERY", new JSONObject(), "Recovery command sent", this::render));
        body.addView(recover, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this,42)));
        Button emergency = Ui.secondaryButton(this, "Check all emergency limits now");
        emergency.setOnClickListener(v -> sendCommand("CHECK_EMERGENCY", new JSONObject(), "Emergency check command sent", null));
        Ui.addMargin(emergency, 0, 6, 0, 0);
        body.addView(emergency, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this,42)));
        Button airtime = Ui.secondaryButton(this, "Refresh SIM 1 / SIM 2 airtime");
        airtime.setOnClickListener(v -> sendCommand("AIRTIME_REFRESH", new JSONObject(), "Balance refresh started", null));
        Ui.addMargin(airtime, 0, 6, 0, 0);
        body.addView(airtime, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this,42)));
        Button backup = Ui.secondaryButton(this, "Back up account now");
        backup.setOnClickListener(v -> sendCommand("BACKUP_NOW", new JSONObject(), "Backup command sent", null));
        Ui.addMargin(backup, 0, 6, 0, 10);
        body.addView(backup, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this,42)));
        body.addView(Ui.text(this, "Android permissions and Accessibility itself remain device controls on the main phone; all Bingwa-side recovery actions above are available here.", 10, false));
    }

    private void renderStatistics() {
        section("Daily statistics", "Only Safaricom-confirmed successful purchases are counted. A new client is the first confirmed purchase ever made by that normalized M-Pesa payer number.");
        Button refresh = Ui.secondaryButton(this, "↻ Refresh statistics");
        refresh.setOnClickListener(v -> refreshRemote(true, this::render));
        Ui.addMargin(refresh, 0, 8, 0, 0);
        body.addView(refresh, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this,40)));
        // Each row holds one offer's count and credit for one day, so several rows can share the
        // same day.
        JSONArray rows = table("daily_offer_stats");
        // Prefers the day key from the cached state and falls back to the device's local date.
        String today = state().optString("todayDayKey", "");
        if (today.isEmpty()) today = dayKey(System.currentTimeMillis());
        int todayPurchases = 0;
        double todayCredit = 0;
        // Adds up every offer row for today; for example, rows of 3 and 2 purchases give 5.
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (r != null && today.equals(r.optString("day_key", ""))) {
                todayPurchases += r.optInt("purchase_count", 0);
                todayCredit += r.optDouble("credit_used", 0);
            }
        }
        LinearLayout metrics = Ui.row(this);
        metrics.addView(statMetric("Today's purchases", String.valueOf(todayPurchases)),
                new LinearLayout.LayoutParams(0, Ui.dp(this, 70), 1));
        LinearLayout.LayoutParams m2 = new LinearLayout.LayoutParams(0, Ui.dp(this, 70), 1);
        m2.setMargins(Ui.dp(this,7),0,0,0);
        metrics.addView(statMetric("Today's credit used", "KSh " + money(todayCredit)), m2);
        Ui.addMargin(metrics, 0, 8, 0, 0);
        body.addView(metrics);
        // Values from the cached state win; the local counts from customer_profiles are used only
        // when those keys are absent.
        int todayNew = state().optInt("todayNewCustomerCount", countNewCustomers(today));
        int totalUnique = state().optInt("totalUniqueCustomers", table("customer_profiles").length());
        LinearLayout clientMetrics = Ui.row(this);
        clientMetrics.addView(statMetric("New clients today", String.valueOf(todayNew)),
                new LinearLayout.LayoutParams(0, Ui.dp(this, 70), 1));
        LinearLayout.LayoutParams totalParams = new LinearLayout.LayoutParams(0, Ui.dp(this, 70), 1);
        totalParams.setMargins(Ui.dp(this,7),0,0,0);
        clientMetrics.addView(statMetric("All unique clients", String.valueOf(totalUnique)), totalParams);
        Ui.addMargin(clientMetrics, 0, 7, 0, 0);
        body.addView(clientMetrics);

        section("Today's purchases by offer", "An offer appears here only after its first Safaricom-confirmed successful purchase today.");
        boolean any = false;
        // Goes over the same rows again and adds one card per offer row for today. The any flag
        // records whether a card was added, so the empty message appears only when none matched.
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i); if (r == null || !today.equals(r.optString("day_key",""))) continue;
            any = true; LinearLayout c = Ui.card(this);
            c.addView(Ui.text(this, r.optString("offer_name", "Offer"), 12, true));
            c.addView(Ui.text(this, "Purchases: " + r.optInt("purchase_count", 0) + " • Credit used: KSh " + money(r.optDouble("credit_used", 0)), 11, false));
            Ui.addMargin(c, 0, 5, 0, 0); body.addView(c);
        }
        if (!any) body.addView(Ui.text(this, "No successful offer purchases today yet.", 12, false));

        section("Daily totals — last 30 days", "Only days with Safaricom-confirmed successful sales appear. Empty/inactive days are not generated.");
        // Groups rows by day, with slot 0 adding up purchases and slot 1 adding up credit; rows
        // without a day are skipped.
        Map<String, double[]> days = new LinkedHashMap<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i); if (r == null) continue;
            String d = r.optString("day_key", ""); if (d.isEmpty()) continue;
            double[] v = days.get(d); if (v == null) { v = new double[]{0,0}; days.put(d, v); }
            v[0] += r.optInt("purchase_count", 0); v[1] += r.optDouble("credit_used", 0);
        }
        // For zero-padded year-month-day keys, reverse string order puts the newest day first.
        List<String> keys = new ArrayList<>(days.keySet()); Collections.sort(keys, Collections.reverseOrder());
        if (keys.isEmpty()) body.addView(Ui.text(this, "No successful-sales days in the retained period yet.", 12, false));
        else for (String d : keys) {
            double[] v = days.get(d); LinearLayout c = Ui.card(this);
            c.addView(Ui.text(this, d, 12, true));
            // The purchase sum is held as a double and cast back for display. New clients are
            // counted again from customer_profiles for each day shown.
            c.addView(Ui.text(this, "Purchases: " + (int)v[0] + " • New clients: " + countNewCustomers(d) + " • Credit used: KSh " + money(v[1]), 11, false));
            Ui.addMargin(c, 0, 5, 0, 0); body.addView(c);
        }
    }

    private LinearLayout statMetric(String label, String value) {
        LinearLayout card = Ui.card(this);
        card.addView(Ui.text(this, label, 10, false));
        TextView val = Ui.text(this, value, 16, true);
        val.setTextColor(0xFF0B6B3A);
        card.addView(val);
        return card;
    }

    /**
     * Counts the profiles whose first successful day equals the given key, scanning the whole
     * table on each call.
     */
    private int countNewCustomers(String day) {
        JSONArray profiles = table("customer_profiles");
        int count = 0;
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject row = profiles.optJSONObject(i);
            if (row != null && day.equals(row.optString("first_success_day", ""))) count++;
        }
        return count;
    }

    /**
     * Makes a new formatter on each call. It uses the device's default time zone, and Locale.US
     * keeps the digits ASCII.
     */
    private static String dayKey(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    private void addActivity(String label, Class<?> type) {
        Button b = Ui.secondaryButton(this, label); b.setOnClickListener(v -> startActivity(new Intent(this, type)));
        body.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this,46))); Ui.addMargin(b, 0, 6, 0, 0);
    }
    /**
     * Relaunches this activity with the target section, so each sub-page is its own instance with
     * its own controls.
     */
    private void addPage(String label, String target) {
        Button b = Ui.secondaryButton(this, label);
        b.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class).putExtra("section", target)));
        body.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this,46))); Ui.addMargin(b, 0, 6, 0, 0);
    }
    private void section(String title, String subtitle) {
        TextView t = Ui.text(this, title, 15, true); Ui.addMargin(t, 0, 10, 0, 2); body.addView(t);
        if (subtitle != null && !subtitle.isEmpty()) body.addView(Ui.text(this, subtitle, 10, false));
    }
    private void sub(String title, String subtitle) {
        TextView t = Ui.text(this, title, 12, true); Ui.addMargin(t, 0, 8, 0, 2); body.addView(t);
        if (subtitle != null && !subtitle.isEmpty()) body.addView(Ui.text(this, subtitle, 10, false));
    }
    /**
     * Registers the switch under its key so savePrefs sends its checked state.
     */
    private void toggle(String key, String label, boolean checked) {
        Switch s = new Switch(this); s.setText(label); s.setTextSize(12); s.setChecked(checked); controls.put(key, s);
        body.addView(s, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this,44)));
    }
    private EditText number(String hint, int value) { EditText e = Ui.edit(this, hint); e.setInputType(InputType.TYPE_CLASS_NUMBER); e.setText(String.valueOf(value)); return e; }

    /**
     * Maps the range onto SeekBar positions 0..(max-min)/step; for example, 20..1000 with step 5
     * gives 196 positions.
     */
    private void slider(String key, String label, int min, int max, int step, int current, String suffix) {
        LinearLayout card = Ui.card(this); card.addView(Ui.text(this, label, 12, true));
        TextView value = Ui.text(this, current + suffix, 11, true); card.addView(value);
        // Values outside the range are clamped onto the bar. Integer division rounds down, so 33
        // with min 20 and step 5 sits at position 2.
        SeekBar bar = new SeekBar(this); bar.setMax((max-min)/step); bar.setProgress(Math.max(0, Math.min(bar.getMax(), (current-min)/step)));
        // The tag starts as the stored value rather than the snapped one, so a slider left
        // untouched saves what was loaded. Moving it replaces the tag with min + progress*step.
        bar.setTag(current); bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) { int v = min + progress*step; s.setTag(v); value.setText(v+suffix); }
            @Override public void onStartTrackingTouch(SeekBar s) {} @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        controls.put(key, bar); card.addView(bar); Ui.addMargin(card, 0, 6, 0, 0); body.addView(card);
    }

    private void saveButton(String label) { Button b = Ui.button(this, label); b.setOnClickListener(v -> savePrefs()); Ui.addMargin(b, 0, 10, 0, 12); body.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this,44))); }

    /**
     * Reset and save share the row equally by weight, with 7 dp between them.
     */
    private void advancedActions() {
        LinearLayout row = Ui.row(this);
        Button reset = Ui.secondaryButton(this, "Reset defaults");
        reset.setOnClickListener(v -> resetAdvancedDefaults());
        Button save = Ui.button(this, "Save settings");
        save.setOnClickListener(v -> savePrefs());
        row.addView(reset, new LinearLayout.LayoutParams(0, Ui.dp(this,44), 1));
        LinearLayout.LayoutParams s = new LinearLayout.LayoutParams(0, Ui.dp(this,44), 1);
        s.setMargins(Ui.dp(this, 7), 0, 0, 0);
        row.addView(save, s);
        Ui.addMargin(row, 0, 12, 0, 0);
        body.addView(row);
    }

    /**
     * Sends fixed values straight away without changing the controls on screen, and passes render
     * as the follow-up. JSONObject.put declares a checked exception, which is why there is a
     * catch.
     */
    private void resetAdvancedDefaults() {
        try {
            JSONObject values = new JSONObject();
            values.put("ussd_turbo_mode", true);
            values.put("ussd_ultra_turbo_mode", true);
            values.put("ussd_initial_dial_ms", 10);
            values.put("ussd_ui_settle_ms", 20);
            values.put("ussd_session_timeout_ms", 15000);
            values.put("ussd_network_retry", true);
            values.put("ussd_network_retry_attempts", 4);
            values.put("ussd_inline_retries", 1);
            values.put("ussd_inline_retry_delay_ms", 140);
            values.put("failure_retry_enabled", true);
            values.put("failure_retry_seconds", 1);
            values.put("failure_retry_attempts", 5);
            JSONObject command = new JSONObject(); command.put("values", values);
            sendCommand("UPDATE_PREFERENCES", command, "Reference-speed defaults restored", this::render);
        } catch (Exception e) { toast("Could not restore defaults"); }
    }

    /**
     * Builds one value per registered control, so the command holds only the keys of the page now
     * shown.
     */
    private void savePrefs() {
        JSONObject values = new JSONObject();
        try {
            for (Map.Entry<String, View> entry : controls.entrySet()) {
                View view = entry.getValue(); Object value;
                // Switch is checked before Button because Switch is itself a Button subclass; in
                // the other order, switches would be read by their tag instead of their checked
                // state.
                if (view instanceof Switch) value = ((Switch) view).isChecked();
                else if (view instanceof SeekBar) value = view.getTag();
                else if (view instanceof Button) value = view.getTag();
                else value = ((EditText) view).getText().toString().trim();
                // Any view that is none of the first three is cast to EditText. A failing cast or
                // put ends up in the catch and shows a toast.
                values.put(entry.getKey(), value);
            }
            JSONObject command = new JSONObject(); command.put("values", values);
            sendCommand("UPDATE_PREFERENCES", command, "Settings command sent", this::render);
        } catch (Exception e) { toast("Check the settings values"); }
    }

    /**
     * Any value other than 1 or 2, including 0, reads as all SIM cards.
     */
    private static String sourceSimLabel(int source) {
        if (source == 1) return "SIM 1 only";
        if (source == 2) return "SIM 2 only";
        return "All SIM cards";
    }

    private static String money(double amount) {
        // Amounts within 0.001 of a whole number print without decimals: 150.0 gives 150 and 12.5
        // gives 12.50.
        if (Math.abs(amount - Math.rint(amount)) < 0.001) return String.format(Locale.US, "%.0f", amount);
        return String.format(Locale.US, "%.2f", amount);
    }
}
