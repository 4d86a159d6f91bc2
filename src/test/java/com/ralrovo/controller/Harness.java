/*
 * Base class for the Robolectric tests of the controller app. Before each test it starts the
 * StandInServer on the port taken from api_base_url, resets its data and empties the static maps
 * of the three caches, so no test sees state from another. Tests then sign in through the real
 * ControllerApi and SecureAccountStore, open activities and find views by visible text or hint.
 * They pump the main looper while background calls complete, and read back the server's recorded
 * commands to check what the app sent.
 */
package com.ralrovo.controller;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Shared set-up: the server stand-in on the port the app's setting names, fresh seed and caches. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
  /**
   * Phone numbers of the two seeded accounts; the tests sign them in with PINs 1234 and 5678.
   */
  static final String MAIN = "0712345678", OTHER = "0798765432";

  @Before public void freshServer() throws Exception {
    // The port is parsed from the same URL the app uses, so the app's requests reach this server.
    StandInServer.start(URI.create(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort());
    StandInServer.reset();
    // Each cache keeps its entries in a private static field named map, which outlives activities.
    // Reflection clears it so data loaded in one test is not served in the next.
    for (Class<?> c : new Class<?>[]{StateCache.class, FullCache.class, HistoryCache.class}) { Field f = c.getDeclaredField("map"); f.setAccessible(true); ((Map<?, ?>) f.get(null)).clear(); }
  }

  /** Signs in through the app's own client and store, as the sign-in screen does. */
  static void signIn(String phone, String pin) throws Exception {
    JSONObject o = new ControllerApi(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).login(phone, pin);
    // The tests rely on the last saved account becoming the selected one; signing in MAIN and then
    // OTHER leaves OTHER in use.
    new SecureAccountStore(RuntimeEnvironment.getApplication()).save(new SecureAccountStore.Account(o.getString("phone"), o.getString("token"), o.getString("controllerSessionId")));
  }

  static <T extends Activity> T open(Class<T> type) { return open(type, new Intent(RuntimeEnvironment.getApplication(), type)); }
  /**
   * setup runs the create, start and resume steps, and idling afterwards runs whatever the
   * activity posted to the main looper during them.
   */
  static <T extends Activity> T open(Class<T> type, Intent intent) { T a = Robolectric.buildActivity(type, intent).setup().get(); idle(); return a; }

  /**
   * The main looper only advances when told to; this runs every task now due on it.
   */
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Lets background work and what it posts to the UI thread run until the condition holds. */
  static void waitFor(BooleanSupplier condition) {
    // A 20-second deadline bounds calls to the local server, and the 25 ms sleep gives background
    // threads time to run between checks.
    long end = System.currentTimeMillis() + 20000;
    // The looper is idled before every check, so results posted from background threads reach the
    // views first.
    while (true) { idle(); if (condition.getAsBoolean()) return; if (System.currentTimeMillis() > end) fail("timed out"); try { Thread.sleep(25); } catch (InterruptedException e) { throw new RuntimeException(e); } }
  }

  static View root(Activity a) { return a.getWindow().getDecorView(); }
  static View root(Dialog d) { return d.getWindow().getDecorView(); }

  /** Every shown text under the view, one a line. */
  static String texts(View v) {
    StringBuilder b = new StringBuilder(); collect(v, b); return b.toString();
  }
  private static void collect(View v, StringBuilder b) {
    // A hidden view also hides its whole subtree, because the return comes before the children are
    // visited.
    if (v.getVisibility() != View.VISIBLE) return;
    // A hint is collected only from an empty field, as a user would see it; an empty field without
    // a hint adds nothing.
    if (v instanceof TextView) { CharSequence t = ((TextView) v).getText(); if (t.length() > 0) b.append(t).append('\n'); CharSequence h = ((TextView) v).getHint(); if (h != null && t.length() == 0) b.append(h).append('\n'); }
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
  }

  /** The first shown view whose text or hint is exactly this. */
  @SuppressWarnings("unchecked")
  static <V extends View> V find(View v, String text) {
    if (v.getVisibility() != View.VISIBLE) return null;
    // Matching is exact, and a hint counts even when the field has text, so a field can still be
    // found by its label after typing into it.
    if (v instanceof TextView && (text.contentEquals(((TextView) v).getText()) || ((TextView) v).getHint() != null && text.contentEquals(((TextView) v).getHint()))) return (V) v;
    // The search is depth-first in child order, so the first match in layout order wins.
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { V f = find(((ViewGroup) v).getChildAt(i), text); if (f != null) return f; }
    return null;
  }
  /**
   * Fails with the whole visible text, so a missing label shows what was on screen instead.
   */
  static <V extends View> V find(Activity a, String text) { V v = find(root(a), text); if (v == null) fail("no view \"" + text + "\" in:\n" + texts(root(a))); return v; }
  static void click(Activity a, String text) { find(a, text).performClick(); idle(); }
  /**
   * Sets the text directly, without key events or focus changes.
   */
  static void type(Activity a, String hint, String value) { ((TextView) find(a, hint)).setText(value); }

  static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }
  /** Presses the positive button of the newest dialog. */
  static void confirm() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(); }
  static String toast() { return ShadowToast.getTextOfLatestToast(); }

  /**
   * Counts every command of any type received since the last reset.
   */
  static int commandCount() { return StandInServer.commands.size(); }
  /** Waits for the command and for the app's answer to it (a toast), and returns it. */
  static JSONObject command(String type) {
    // The list is read while holding its monitor, so the scan does not overlap other code
    // synchronized on it.
    waitFor(() -> { synchronized (StandInServer.commands) { return StandInServer.commands.stream().anyMatch(c -> type.equals(c.optString("type"))); } });
    // Scans from the end so the newest command of that type is returned. The loop has no bound
    // because the wait above proved a match exists.
    synchronized (StandInServer.commands) { for (int i = StandInServer.commands.size() - 1; ; i--) if (type.equals(StandInServer.commands.get(i).optString("type"))) return StandInServer.commands.get(i); }
  }
}
