/*
 * Exercises DashboardActivity for two seeded accounts. For the main account it checks the online
 * status line and which recent transactions appear. It checks that each navigation button and
 * offer route starts the right screen with the right extras. It also checks that a transaction row
 * opens a detail dialog whose Retry and Delete actions send commands after confirmation. For the
 * other account it checks the offline status and the empty sections.
 */
package com.ralrovo.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;

public class DashboardActivityTest extends Harness {
  @Test public void showsStatusRecentTransactionsAndOpensScreens() throws Exception {
    signIn(MAIN, "1234");
    DashboardActivity a = open(DashboardActivity.class);
    // Waits on an offer route label so the offers section has loaded before the snapshot is read.
    waitFor(() -> texts(root(a)).contains("1GB 1 hour • route 1"));
    String shown = texts(root(a));
    assertTrue(shown.contains(MAIN + "\nMain phone: ONLINE"));
    assertTrue(shown.contains("KSh 19  JOHN KAMAU\nSuccess") && shown.contains("KSh 99  MARY WANJIKU"));
    assertFalse(shown.contains("DAVID MUTUA"));
    for (String[] nav : new String[][]{{"All history", "TransactionsActivity"}, {"Airtime manager", "AirtimeManagerActivity"}, {"Settings", "SettingsActivity"}}) {
      click(a, nav[0]);
      assertTrue(shadowOf(a).getNextStartedActivity().getComponent().getClassName().endsWith(nav[1]));
    }
    click(a, "Unlimited calls • route 2");
    Intent route = shadowOf(a).getNextStartedActivity();
    assertEquals(TrainingViewerActivity.class.getName(), route.getComponent().getClassName());
    // The route button carries the offer id 12 and the route number 2 as extras for the viewer.
    assertEquals(12L, route.getLongExtra("offer_id", 0)); assertEquals(2, route.getIntExtra("route", 0));

    ((View) find(a, "KSh 50  GRACE ATIENO").getParent().getParent()).performClick(); idle();
    AlertDialog detail = dialog();
    assertTrue(texts(root(detail)).contains("0722000222"));
    find(root(detail), "↻ Retry").performClick(); idle(); confirm();
    assertEquals(102, command("RETRY_TRANSACTION").getJSONObject("payload").getLong("transactionId"));
    waitFor(() -> !detail.isShowing());
    ((View) find(a, "KSh 19  JOHN KAMAU").getParent().getParent()).performClick(); idle();
    AlertDialog success = dialog();
    // The row shown as Success gets no Retry action, unlike the row retried above.
    assertNull(find(root(success), "↻ Retry"));
    find(root(success), "✕ Delete").performClick(); idle(); confirm();
    assertEquals(101, command("DELETE_TRANSACTION").getJSONObject("payload").getLong("transactionId"));
    // Deleting removes the row from the open screen without reopening it.
    waitFor(() -> !texts(root(a)).contains("JOHN KAMAU"));
  }

  @Test public void showsMainPhoneOffline() throws Exception {
    signIn(OTHER, "5678");
    DashboardActivity a = open(DashboardActivity.class);
    waitFor(() -> texts(root(a)).contains("Main phone: OFFLINE\n"));
    assertTrue(texts(root(a)).contains("No recent transactions.\nCalibrated menus\nNo offer routes yet."));
  }
}
