/*
 * Drives the transaction history screen and the detail screen for account MAIN against
 * StandInServer. Tests that edit the seeded history call StandInServer.changed, so the screen's
 * next state request gets a new revision instead of notModified. The tests check totals, period
 * and status filters, and search. They also check the RETRY, DELETE and CLEAR commands that are
 * sent. Further checks cover when HistoryCache is reused or refetched, and how the detail screen's
 * result makes the list reload.
 */
package com.ralrovo.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import static android.content.Context.CLIPBOARD_SERVICE;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@Config(qualifiers = "w480dp-h2000dp")
public class TransactionsActivityTest extends Harness {
  /**
   * Returns local midnight today in milliseconds, or midnight on the first of this month when
   * firstOfMonth is true; on the first of a month both calls give the same value.
   */
  private static long dayStart(boolean firstOfMonth) {
    Calendar c = Calendar.getInstance(); if (firstOfMonth) c.set(Calendar.DAY_OF_MONTH, 1);
    c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0); return c.getTimeInMillis();
  }
  /**
   * Advances the main looper's clock by ms and runs every task that comes due in that time.
   */
  private static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
  /** Waits while the clock runs, so the delayed history refresh comes due. */
  private static void waitShown(Activity a, String text) { waitFor(() -> { idleFor(100); return texts(root(a)).contains(text); }); }
  /**
   * Signs in as MAIN and opens the list, returning only once the seeded row GRACE ATIENO is shown,
   * so that clicks on row buttons find rows.
   */
  private static TransactionsActivity history() throws Exception {
    signIn(MAIN, "1234"); TransactionsActivity a = open(TransactionsActivity.class);
    waitFor(() -> texts(root(a)).contains("GRACE ATIENO")); return a;
  }

  @Test public void totalsPeriodsFiltersAndSearch() throws Exception {
    // Moves the first four history rows to a few seconds ago, row 4 to exactly the start of this
    // month, and row 5 to one millisecond before it, so it falls in last month. The other rows
    // keep their seeded times.
    JSONArray h = StandInServer.account(MAIN).getJSONArray("history"); long now = System.currentTimeMillis(), month = dayStart(true);
    for (int i = 0; i < 4; i++) h.getJSONObject(i).put("createdAt", now - 1000 * (i + 1));
    h.getJSONObject(4).put("createdAt", month); h.getJSONObject(5).put("createdAt", month - 1);
    StandInServer.changed(MAIN);
    TransactionsActivity a = history();
    waitShown(a, "DAVID MUTUA");
    // On the first of the month, row 4 is also today, so the today total rises from 19 to the
    // month's 69 and the Today count from 4 to 5.
    boolean first = month == dayStart(false);
    String s = texts(root(a));
    assertTrue(s.contains("Today airtime\nKSh " + (first ? 69 : 19)) && s.contains("Month airtime\nKSh 69"));
    assertTrue(s.contains("All  5") && s.contains("Success  2") && s.contains("Failed  1") && s.contains("Error  0"));
    assertFalse(s.contains("ANN CHEBET"));
    // Switching to Today must only drop row 4, unless today is the first of the month.
    click(a, "Today");
    assertTrue(texts(root(a)).contains("All  " + (first ? 5 : 4)));
    // The Failed filter leaves GRACE ATIENO only, and the clear button names the period chosen
    // above.
    click(a, "Failed  1");
    s = texts(root(a));
    assertTrue(s.contains("GRACE ATIENO") && !s.contains("JOHN KAMAU") && s.contains("Clear failed · today"));
    click(a, "All  " + (first ? 5 : 4));
    // The search text is a number prefix. The clock is advanced 200 ms so the filtered list is in
    // place before it is read, and the All count then shows the one match.
    type(a, "Search name, number or amount", "0755"); idleFor(200);
    s = texts(root(a));
    assertTrue(s.contains("PETER OTIENO") && !s.contains("GRACE ATIENO") && s.contains("All  1"));
  }

  /**
   * The first ↻ belongs to failed row 102, the first ✕ to row 101. StandInServer's
   * DELETE_TRANSACTION removes 101 from the history and bumps both the revision and
   * historyMutationRevision, so the row disappears once the screen refetches.
   */
  @Test public void rowRetryDeleteAndClearSendCommands() throws Exception {
    TransactionsActivity a = history();
    click(a, "↻");
    assertEquals(102, command("RETRY_TRANSACTION").getJSONObject("payload").getLong("transactionId"));
    click(a, "✕"); confirm();
    assertEquals(101, command("DELETE_TRANSACTION").getJSONObject("payload").getLong("transactionId"));
    waitFor(() -> !texts(root(a)).contains("JOHN KAMAU"));
    // With no period chosen, the clear covers this month. The payload's from is midnight on the
    // first, and its to is Long.MAX_VALUE, which leaves the end open.
    click(a, "Failed  1"); click(a, "Clear failed · this month"); confirm();
    JSONObject p = command("CLEAR_HISTORY").getJSONObject("payload");
    assertEquals("FAILED", p.getString("status")); assertEquals("", p.getString("search"));
    assertEquals(dayStart(true), p.getLong("from")); assertEquals(Long.MAX_VALUE, p.getLong("to"));
  }

  /**
   * Preloads HistoryCache at revision 1 with a PENDING copy of row 101 and a row 999 the server
   * lacks. The first render must keep ONLY CACHED and must not fetch DAVID MUTUA, even after 3 s.
   * Row 101 must come from the state's live rows instead, where it is SUCCESS.
   */
  @Test public void historyIsRefetchedOnlyWhenOldOrBehindAndMergedWithLiveRows() throws Exception {
    signIn(MAIN, "1234"); long now = System.currentTimeMillis();
    JSONObject stale = new JSONObject().put("id", 101).put("status", "PENDING").put("payerName", "JOHN KAMAU").put("createdAt", now - 1000);
    JSONObject only = new JSONObject().put("id", 999).put("status", "SUCCESS").put("payerName", "ONLY CACHED").put("createdAt", now - 2000);
    HistoryCache.putFromHistoryResponse(MAIN, new JSONObject().put("transactions", new JSONArray().put(stale).put(only)), 1);
    ActivityController<TransactionsActivity> c = Robolectric.buildActivity(TransactionsActivity.class).setup();
    TransactionsActivity a = c.get();
    waitFor(() -> texts(root(a)).contains("GRACE ATIENO"));
    idleFor(3000); Thread.sleep(500); idle();
    String s = texts(root(a));
    assertTrue(s.contains("ONLY CACHED") && !s.contains("DAVID MUTUA") && !s.contains("\nPending\n") && s.contains("Success  2"));
    // A historyMutationRevision of 2 is ahead of the cached 1, so resuming refetches the history,
    // drops row 999 and stores revision 2.
    StandInServer.account(MAIN).getJSONObject("state").put("historyMutationRevision", 2); StandInServer.changed(MAIN);
    c.pause().resume(); waitShown(a, "DAVID MUTUA");
    assertFalse(texts(root(a)).contains("ONLY CACHED")); assertEquals(2, HistoryCache.get(MAIN).historyRevision);
    // With the revision back at 0, only the age of the cache can force a refetch. The rows are put
    // with a time six minutes back for that purpose.
    StandInServer.account(MAIN).getJSONObject("state").put("historyMutationRevision", 0); StandInServer.changed(MAIN);
    HistoryCache.putRows(MAIN, new JSONArray().put(only), now - 6 * 60000);
    c.pause().resume(); waitShown(a, "DAVID MUTUA");
    assertFalse(texts(root(a)).contains("ONLY CACHED"));
  }

  @Test public void detailShowsFieldsCopiesRetriesAndHistoryReloads() throws Exception {
    TransactionsActivity t = history();
    ((View) find(t, "GRACE ATIENO").getParent().getParent()).performClick();
    // Clicking the row's container starts the detail screen for a result; the test opens it with
    // that same intent.
    Intent i = shadowOf(t).getNextStartedActivityForResult().intent;
    TransactionDetailActivity d = open(TransactionDetailActivity.class, i);
    String s = texts(root(d));
    assertTrue(s.contains("GRACE ATIENO — KSh 50") && s.contains("Failed") && s.contains("Customer phone number\n0722000222\nCopy"));
    // The detail must show the seeded M-Pesa message of history row 1, GRACE ATIENO.
    assertTrue(s.contains(StandInServer.account(MAIN).getJSONArray("history").getJSONObject(1).getString("mpesaMessage")));
    click(d, "Copy");
    assertEquals("0722000222", ((ClipboardManager) d.getSystemService(CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
    // Retrying from the detail sends the retry for 102, then finishes the screen with RESULT_OK.
    click(d, "↻ Retry"); confirm();
    assertEquals(102, command("RETRY_TRANSACTION").getJSONObject("payload").getLong("transactionId"));
    waitFor(d::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
    // Handing RESULT_OK back to the list clears MAIN's HistoryCache. The list then fetches again
    // and fills the cache anew.
    shadowOf(t).receiveResult(i, Activity.RESULT_OK, null);
    assertNull(HistoryCache.get(MAIN));
    waitFor(() -> { idleFor(100); return HistoryCache.get(MAIN) != null; });
  }
}
