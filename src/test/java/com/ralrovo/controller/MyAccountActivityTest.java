/*
 * Covers MyAccountActivity for the seeded accounts. The main account shows a free period and the
 * airtime subscription option, while the other shows an active subscription. The backup button is
 * disabled with a busy label until the reply. Update checks open the offered link only when the
 * server offers a newer version code. Log-out and account removal run after a confirmation dialog;
 * removal switches to the remaining account, and to sign-in once none is left.
 */
package com.ralrovo.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

public class MyAccountActivityTest extends Harness {
  private final SecureAccountStore store = new SecureAccountStore(RuntimeEnvironment.getApplication());

  @Test public void showsPhoneAndAccessState() throws Exception {
    signIn(MAIN, "1234");
    MyAccountActivity free = open(MyAccountActivity.class);
    waitFor(() -> texts(root(free)).contains("Phone number\n" + MAIN + "\nFree until "));
    assertTrue(texts(root(free)).contains("Subscription by airtime"));
    signIn(OTHER, "5678");
    MyAccountActivity paid = open(MyAccountActivity.class);
    // The second screen shows OTHER, so the screen reads whichever account is currently selected.
    waitFor(() -> texts(root(paid)).contains(OTHER + "\nSubscription: Active until "));
    assertTrue(texts(root(paid)).contains("Subscription — Active"));
  }

  @Test public void backupDisablesTheButtonUntilTheReply() throws Exception {
    signIn(MAIN, "1234");
    MyAccountActivity a = open(MyAccountActivity.class);
    Button b = find(a, "Back up account now"); b.performClick();
    // Checked before any idling, so this is the state the click itself sets.
    assertFalse(b.isEnabled()); assertEquals("Backing up…", b.getText().toString());
    // Waiting for the command proves the request reached the server before the button is expected
    // to recover.
    command("BACKUP_NOW");
    waitFor(() -> b.isEnabled() && "Back up account now".contentEquals(b.getText()));
    assertEquals("Account backup completed", toast());
  }

  @Test public void updateCheckOffersNewerVersionOnly() throws Exception {
    signIn(MAIN, "1234");
    MyAccountActivity a = open(MyAccountActivity.class);
    click(a, "Check for app updates");
    waitFor(() -> dialog() != null && dialog().isShowing());
    confirm();
    Intent view = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // The view intent carries the URL from the server's update record.
    assertEquals(StandInServer.appUpdate.getString("url"), view.getDataString());
    // Lowering versionCode to 1 means the second check reports up to date instead of offering the
    // download.
    StandInServer.appUpdate.put("versionCode", 1);
    click(a, "Check for app updates");
    waitFor(() -> "RalroVo Controller is up to date".equals(toast()));
  }

  @Test public void logOutMainPhoneAfterConfirming() throws Exception {
    signIn(MAIN, "1234");
    MyAccountActivity a = open(MyAccountActivity.class);
    click(a, "Log out"); confirm();
    command("LOGOUT_MAIN");
    waitFor(() -> "Main Bingwa phone is logging out".equals(toast()));
  }

  @Test public void addAnotherAccountOpensSignIn() throws Exception {
    signIn(MAIN, "1234");
    MyAccountActivity a = open(MyAccountActivity.class);
    click(a, "Add another account");
    assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void removeAccountLandsOnDashboardThenSignIn() throws Exception {
    // OTHER is signed in first, so MAIN is the selected account being removed and OTHER is the one
    // left.
    signIn(OTHER, "5678"); signIn(MAIN, "1234");
    String token = store.selected().token;
    MyAccountActivity a = open(MyAccountActivity.class);
    click(a, "Remove this controller account"); confirm();
    waitFor(a::isFinishing);
    assertEquals(DashboardActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    assertEquals(OTHER, store.selected().phone); assertEquals(1, store.accounts().size());
    // A state call with the removed token must throw IOException, which shows the removal also
    // invalidated the token on the server.
    try { new ControllerApi(a.getString(R.string.api_base_url)).state(new SecureAccountStore.Account(MAIN, token, "")); fail("token still valid"); } catch (java.io.IOException expected) {}
    MyAccountActivity last = open(MyAccountActivity.class);
    click(last, "Remove this controller account"); confirm();
    waitFor(last::isFinishing);
    // With no accounts left, the screen goes to LoginActivity instead of the dashboard.
    assertEquals(LoginActivity.class.getName(), shadowOf(last).getNextStartedActivity().getComponent().getClassName());
    assertTrue(store.accounts().isEmpty());
  }
}
