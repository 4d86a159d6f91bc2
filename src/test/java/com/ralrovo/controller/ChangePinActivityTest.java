/*
 * Walks ChangePinActivity through its checks in order. Length and repeat-match errors are raised
 * locally without any command. A wrong current PIN reaches the server and keeps the screen open.
 * Only the correct PIN finishes the screen, with a CHANGE_PIN command carrying both PINs.
 */
package com.ralrovo.controller;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

public class ChangePinActivityTest extends Harness {
  @Test public void changesPinOnlyWhenValidAndCurrentMatches() throws Exception {
    signIn(MAIN, "1234");
    ChangePinActivity a = open(ChangePinActivity.class);
    type(a, "Current PIN", "1234"); type(a, "New 4-digit PIN", "432"); type(a, "Repeat new PIN", "432");
    click(a, "Save new PIN");
    assertEquals("Each PIN must be exactly 4 digits", toast());
    type(a, "New 4-digit PIN", "4321"); type(a, "Repeat new PIN", "4322");
    click(a, "Save new PIN");
    assertEquals("The new PINs do not match", toast());
    assertEquals(0, commandCount());
    // Only the current PIN and the repeat change here; the new-PIN field still holds 4321 from
    // before.
    type(a, "Current PIN", "0000"); type(a, "Repeat new PIN", "4321");
    click(a, "Save new PIN");
    waitFor(() -> "Current PIN is incorrect".equals(toast()));
    assertFalse(a.isFinishing());
    type(a, "Current PIN", "1234");
    click(a, "Save new PIN");
    waitFor(a::isFinishing);
    JSONObject p = command("CHANGE_PIN").getJSONObject("payload");
    assertEquals("1234", p.getString("currentPin")); assertEquals("4321", p.getString("newPin"));
    // Signing in again with the new PIN checks that the server took the change.
    signIn(MAIN, "4321");
  }
}
