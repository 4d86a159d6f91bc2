/*
 * Tests SambazaActivity for the seeded main account; start signs in and waits for the seeded
 * favorites. One test checks number and amount validation, the chosen SIM slot and the listed
 * transfer after sending. Another saves, selects and deletes favorites. The last writes 22
 * transfers straight into the server's table and checks that only the newest 20 are listed, newest
 * first.
 */
package com.ralrovo.controller;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import standin.StandInServer;

public class SambazaTest extends Harness {
  /**
   * Waits for a seeded favorite so the screen's first load is done before the test touches it.
   */
  SambazaActivity start() throws Exception {
    signIn(MAIN, "1234");
    SambazaActivity a = open(SambazaActivity.class);
    waitFor(() -> texts(root(a)).contains("Mama Njeri • 0711223344"));
    return a;
  }

  @Test public void sendsOnChosenSimAndRejectsBadInput() throws Exception {
    SambazaActivity a = start();
    // Fields are found by their hints, which still match after text is set.
    EditText n = find(a, "Safaricom number"), m = find(a, "Amount (KSh 5–10,000)");
    m.setText("50");
    click(a, "Send Sambaza credit");
    assertEquals("Enter a valid Kenyan mobile number", toast());
    n.setText("0722111222");
    // Amounts below 5, above 10,000 and non-numeric text all give the same range error.
    for (String v : new String[]{"4", "10001", "x"}) {
      // The toast record is cleared each round, so each click must raise its own toast for the
      // assertion to pass.
      ShadowToast.reset(); m.setText(v);
      click(a, "Send Sambaza credit");
      assertEquals("Enter an amount from KSh 5 to KSh 10,000", toast());
    }
    m.setText("10000");
    click(a, "SIM 2");
    click(a, "Send Sambaza credit");
    JSONObject p = command("SAMBAZA_SEND").getJSONObject("payload");
    assertEquals("0722111222", p.getString("number"));
    assertEquals(10000, p.getInt("amount"));
    assertEquals(2, p.getInt("simSlot"));
    // One command only, so every rejected attempt stayed on the device.
    assertEquals(1, commandCount());
    waitFor(() -> "Sambaza queued on the main phone".equals(toast()));
    // The new transfer is listed with its amount, number, status and SIM slot.
    waitFor(() -> texts(root(a)).contains("KSh 10000 → 0722111222 • SUBMITTED\nSIM 2"));
  }

  @Test public void favoritesSaveSelectDelete() throws Exception {
    SambazaActivity a = start();
    EditText n = find(a, "Safaricom number");
    n.setText("0722333444");
    type(a, "Favorite name", "Kiosk");
    click(a, "Save current no.");
    JSONObject p = command("SAMBAZA_SAVE_FAVORITE").getJSONObject("payload");
    assertEquals("Kiosk", p.getString("name"));
    assertEquals("0722333444", p.getString("number"));
    waitFor(() -> texts(root(a)).contains("Kiosk • 0722333444"));
    View shop = find(card(a, "Shop till • 0733445566"), "Select");
    shop.performClick();
    // Selecting a favorite fills the number field with its number.
    assertEquals("0733445566", n.getText().toString());
    View del = find(card(a, "Mama Njeri • 0711223344"), "Delete");
    del.performClick();
    assertEquals(301, command("SAMBAZA_DELETE_FAVORITE").getJSONObject("payload").getLong("favoriteId"));
    waitFor(() -> !texts(root(a)).contains("Mama Njeri"));
    assertTrue(texts(root(a)).contains("Shop till • 0733445566"));
  }

  /**
   * Takes the parent of the view with that text as the favorite's card, so the repeated Select and
   * Delete buttons can be told apart.
   */
  static View card(SambazaActivity a, String text) { return (View) find(a, text).getParent(); }

  @Test public void recentTransfersNewestFirstAtMostTwenty() throws Exception {
    // Transfers are written directly into the account's sambaza_transfers table, and
    // StandInServer.changed is called before the screen opens.
    JSONArray rows = StandInServer.account(MAIN).getJSONObject("tables").getJSONArray("sambaza_transfers");
    long now = System.currentTimeMillis();
    for (int i = 0; i < 22; i++)
      rows.put(new JSONObject().put("id", 900 + i).put("amount", 1000 + i).put("number", "0711000000").put("status", "SUCCESS").put("sim_slot", 1).put("created_at", now - (30 - i) * 60000L));
    StandInServer.changed(MAIN);
    SambazaActivity a = start();
    // 1021 is the newest row, so seeing it means the list has loaded.
    waitFor(() -> texts(root(a)).contains("KSh 1021"));
    List<Integer> shown = new ArrayList<>(), want = new ArrayList<>();
    Matcher m = Pattern.compile("KSh (\\d+) → ").matcher(texts(root(a)));
    while (m.find()) shown.add(Integer.parseInt(m.group(1)));
    // Expects 1021 down to 1002: twenty rows, newest first, with the two oldest, 1000 and 1001,
    // left out. Any other transfer shown would break the match.
    for (int v = 1021; v >= 1002; v--) want.add(v);
    assertEquals(want, shown);
  }
}
