/*
 * Checks the subscription screen for two accounts: OTHER sees its weekly plan marked Active, while
 * MAIN, on free access, is offered Subscribe on every plan. The test then subscribes MAIN to the
 * daily plan through a confirm, a SIM list and a second confirm. It checks the SUBSCRIBE payload
 * that was sent. It also checks that the failure StandInServer returns for every SUBSCRIBE leaves
 * no plan marked Active.
 */
package com.ralrovo.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;

public class SubscriptionTest extends Harness {
  @Test public void plansShowStateAndUnpaidSubscribeStaysInactive() throws Exception {
    signIn(OTHER, "5678");
    SubscriptionActivity o = open(SubscriptionActivity.class);
    waitFor(() -> texts(root(o)).contains("Subscription: Active until"));
    assertTrue(texts(root(o)).contains("Daily — KSh 20\nSubscribe\nWeekly — KSh 100\nActive\nMonthly — KSh 300\nSubscribe\n"));

    signIn(MAIN, "1234");
    SubscriptionActivity a = open(SubscriptionActivity.class);
    waitFor(() -> texts(root(a)).contains("Free access active until"));
    assertTrue(texts(root(a)).contains("Daily — KSh 20\nSubscribe\nWeekly — KSh 100\nSubscribe\nMonthly — KSh 300\nSubscribe\n"));
    click(a, "Subscribe");
    confirm();
    // Item 1 is the second entry of the SIM list, which the payload below must report as simSlot
    // 2.
    shadowOf(dialog()).clickOnItem(1); idle();
    confirm();
    JSONObject p = command("SUBSCRIBE").getJSONObject("payload");
    assertEquals("daily", p.getString("plan"));
    assertEquals(2, p.getInt("simSlot"));
    // StandInServer answers every SUBSCRIBE with FAILED and this message, so the toast shows the
    // command result rather than a payment.
    waitFor(() -> "Subscription payment was not completed".equals(toast()));
    String t = texts(root(a));
    assertTrue(t.contains("Free access active until") && !t.contains("\nActive\n"));
  }
}
