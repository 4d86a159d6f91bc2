/*
 * Tests SettingsActivity, which shows one page chosen by the section extra: a root menu for an
 * empty section, plus the general, advanced, statistics and readiness pages. The page helper signs
 * in the main account, opens a section and waits for a marker text. The values helper checks that
 * an UPDATE_PREFERENCES payload has exactly the given keys and values. The tests cover root
 * navigation, loading and saving the general and advanced controls, resetting advanced defaults,
 * the daily figures, and the readiness tools with online and offline status.
 */
package com.ralrovo.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends Harness {
  /**
   * The marker text is waited for so the page's loaded content is present before the test reads
   * it.
   */
  static SettingsActivity page(String section, String shown) throws Exception {
    signIn(MAIN, "1234");
    SettingsActivity a = open(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("section", section));
    waitFor(() -> texts(root(a)).contains(shown));
    return a;
  }

  /** Checks the sent values are exactly these keys and values. */
  static void values(JSONObject v, Object... kv) throws Exception {
    // kv alternates key and value, and equal counts plus every pair matching means no extra key
    // was sent. Values are compared with equals, so an expected 2 must arrive as an Integer, not a
    // Long or a String.
    assertEquals(kv.length / 2, v.length());
    for (int i = 0; i < kv.length; i += 2) assertEquals((String) kv[i], kv[i + 1], v.get((String) kv[i]));
  }

  /**
   * Switches and checkboxes are both CompoundButtons, so either kind can be read here.
   */
  static boolean on(SettingsActivity a, String label) { return ((CompoundButton) find(a, label)).isChecked(); }

  @Test public void rootOpensEveryPageAndScreen() throws Exception {
    SettingsActivity a = page("", "Phone readiness");
    Object[][] targets = {{"General settings", "general"}, {"Advanced settings", "advanced"}, {"Daily statistics", "statistics"}, {"Phone readiness", "readiness"},
        {"My account", MyAccountActivity.class}, {"Client management", ClientManagementActivity.class}, {"Emergency", EmergencySettingsActivity.class},
        {"Blacklist", BlacklistActivity.class}, {"Airtime manager", AirtimeManagerActivity.class}};
    for (Object[] t : targets) {
      click(a, (String) t[0]);
      Intent i = shadowOf(a).getNextStartedActivity();
      // A String target is a section reopened in SettingsActivity, while a Class target is its own
      // activity, started with no section extra.
      boolean page = t[1] instanceof String;
      assertEquals((String) t[0], (page ? SettingsActivity.class : (Class<?>) t[1]).getName(), i.getComponent().getClassName());
      assertEquals(page ? t[1] : null, i.getStringExtra("section"));
    }
  }

  @Test public void generalShowsStoredValuesAndSavesEveryControl() throws Exception {
    SettingsActivity a = page("general", "Save general settings");
    assertTrue(on(a, "Received Money (Send Money)") && !on(a, "Till Payments (Buy Goods)") && on(a, "Paybill Payments"));
    assertTrue(on(a, "Enable Midnight Retry") && !on(a, "Enable Midnight Cleanup") && on(a, "Enable Screen Awake During Automation"));
    // find fails the test if no field shows the stored excluded amounts.
    find(a, "10, 29");
    click(a, "SIM 1 only");
    // Clicking the SIM choice opens a list dialog. Item index 2 is the option that the save sends
    // as 2 and that the page then labels SIM 2 only.
    shadowOf(dialog()).clickOnItem(2); idle();
    click(a, "Save general settings");
    values(command("UPDATE_PREFERENCES").getJSONObject("payload").getJSONObject("values"),
        "mpesa_source_sim", 2, "mpesa_received_money", true, "mpesa_till_payments", false, "mpesa_paybill_payments", true,
        "midnight_retry_enabled", true, "midnight_retry_excluded_amounts", "10, 29", "midnight_cleanup_enabled", false, "keep_screen_awake", true);
    waitFor(() -> "Settings command sent".equals(toast()));
    // The choice label shows the saved option once the reply is handled.
    waitFor(() -> find(root(a), "SIM 2 only") != null);
  }

  @Test public void advancedShowsSavesAndResetsDefaults() throws Exception {
    SettingsActivity a = page("advanced", "Reset defaults");
    String t = texts(root(a));
    for (String s : new String[]{"First controller check\n50 ms", "Step / UI settle\n100 ms", "Session timeout\n20000 ms", "Route restarts\n2",
        "Maximum inline retries\n1", "Inline retry delay\n300 ms", "Retry after\n30 sec", "Maximum retry attempts\n3"}) assertTrue(s, t.contains(s));
    assertFalse(on(a, "Ultra Turbo (event-driven)"));
    ((SeekBar) ((ViewGroup) find(a, "Session timeout").getParent()).getChildAt(2)).setProgress(25);
    click(a, "Save settings");
    // Every advanced control is sent, changed or not, including flags that the text check above
    // does not cover.
    values(command("UPDATE_PREFERENCES").getJSONObject("payload").getJSONObject("values"),
        "ussd_turbo_mode", true, "ussd_ultra_turbo_mode", false, "ussd_initial_dial_ms", 50, "ussd_ui_settle_ms", 100, "ussd_session_timeout_ms", 30000,
        "ussd_network_retry", true, "ussd_network_retry_attempts", 2, "ussd_inline_retries", 1, "ussd_inline_retry_delay_ms", 300,
        "failure_retry_enabled", true, "failure_retry_seconds", 30, "failure_retry_attempts", 3);
    waitFor(() -> "Settings command sent".equals(toast()) && texts(root(a)).contains("Session timeout\n30000 ms"));
    click(a, "Reset defaults");
    // Waiting for a count of two ensures command returns the reset rather than the earlier save.
    waitFor(() -> commandCount() == 2);
    // command returns the newest UPDATE_PREFERENCES, so these are the restored defaults rather
    // than the saved values.
    values(command("UPDATE_PREFERENCES").getJSONObject("payload").getJSONObject("values"),
        "ussd_turbo_mode", true, "ussd_ultra_turbo_mode", true, "ussd_initial_dial_ms", 10, "ussd_ui_settle_ms", 20, "ussd_session_timeout_ms", 15000,
        "ussd_network_retry", true, "ussd_network_retry_attempts", 4, "ussd_inline_retries", 1, "ussd_inline_retry_delay_ms", 140,
        "failure_retry_enabled", true, "failure_retry_seconds", 1, "failure_retry_attempts", 5);
    waitFor(() -> "Reference-speed defaults restored".equals(toast()) && texts(root(a)).contains("First controller check\n10 ms"));
  }

  @Test public void dailyStatistics() throws Exception {
    SettingsActivity a = page("statistics", "Today's purchases\n");
    String t = texts(root(a));
    // The totals follow from the per-offer lines: 3 + 1 = 4 purchases and KSh 57 + 50 = 107 of
    // credit, matching the newest day's row.
    for (String s : new String[]{"Today's purchases\n4\nToday's credit used\nKSh 107\nNew clients today\n1\nAll unique clients\n3\n",
        "1GB 1 hour\nPurchases: 3 • Credit used: KSh 57\nUnlimited calls\nPurchases: 1 • Credit used: KSh 50\n",
        "2026-12-18\nPurchases: 4 • New clients: 1 • Credit used: KSh 107\n2026-12-17\nPurchases: 2 • New clients: 0 • Credit used: KSh 38\n"}) assertTrue(s, t.contains(s));
  }

  @Test public void readinessShowsOnlineAndRunsTools() throws Exception {
    SettingsActivity a = page("readiness", "Main phone: ONLINE");
    String[][] tools = {{"Recover today's missed M-Pesa SMS", "RUN_SMS_RECOVERY", "Recovery command sent"}, {"Check all emergency limits now", "CHECK_EMERGENCY", "Emergency check command sent"},
        {"Refresh SIM 1 / SIM 2 airtime", "AIRTIME_REFRESH", "Balance refresh started"}, {"Back up account now", "BACKUP_NOW", "Backup command sent"}};
    for (String[] t : tools) {
      click(a, t[0]);
      // Each tool sends its command with an empty payload and answers with its own toast.
      assertEquals(0, command(t[1]).getJSONObject("payload").length());
      waitFor(() -> t[2].equals(toast()));
    }
    signIn(OTHER, "5678");
    // Opened after switching to OTHER, whose main phone is offline, so the readiness page shows
    // the waiting status.
    SettingsActivity o = open(SettingsActivity.class, new Intent(a, SettingsActivity.class).putExtra("section", "readiness"));
    waitFor(() -> texts(root(o)).contains("Main phone: OFFLINE / waiting"));
  }
}
