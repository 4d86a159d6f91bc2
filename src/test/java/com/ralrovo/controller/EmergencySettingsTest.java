/*
 * Checks that EmergencySettingsActivity shows the stored switch state and minimum airtime. Saving
 * must send only those two keys in UPDATE_PREFERENCES and then show the saved values again.
 */
package com.ralrovo.controller;

import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.Switch;
import org.json.JSONObject;
import org.junit.Test;

public class EmergencySettingsTest extends Harness {
  @Test public void showsAndSavesLimits() throws Exception {
    signIn(MAIN, "1234");
    EmergencySettingsActivity a = open(EmergencySettingsActivity.class);
    waitFor(() -> find(root(a), "Enable emergency limits") != null);
    Switch on = find(a, "Enable emergency limits");
    // The minimum field has no label to search by, so it is found by its seeded value 150.
    EditText min = find(a, "150");
    assertTrue(on.isChecked());
    on.setChecked(false); min.setText("200");
    click(a, "Save emergency settings");
    JSONObject v = command("UPDATE_PREFERENCES").getJSONObject("payload").getJSONObject("values");
    assertEquals(2, v.length());
    assertEquals(false, v.get("emergency_enabled"));
    // The expected value is an Integer, so the typed text 200 must be sent as a number, not as a
    // string.
    assertEquals(200, v.get("emergency_min_airtime"));
    waitFor(() -> "Emergency settings saved".equals(toast()));
    waitFor(() -> find(root(a), "200") != null && !((Switch) find(a, "Enable emergency limits")).isChecked());
  }
}
