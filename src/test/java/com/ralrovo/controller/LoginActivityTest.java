/*
 * Tests LoginActivity. The package's launcher intent opens it with the phone, PIN and sign-in
 * fields. A short PIN is refused locally. A wrong PIN disables the button during the request, then
 * re-enables it with no account stored. The right PIN stores and selects the account and starts
 * DashboardActivity. Saved accounts are listed and can be picked.
 */
package com.ralrovo.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginActivityTest extends Harness {
  /**
   * Reads the same stored accounts the app writes, so the effect of a sign-in can be checked
   * directly.
   */
  private final SecureAccountStore store = new SecureAccountStore(RuntimeEnvironment.getApplication());

  @Test public void launcherOpensSignIn() {
    Context c = RuntimeEnvironment.getApplication();
    Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
    assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
    // Built from the launcher intent itself rather than through open, so the activity starts with
    // exactly that intent.
    LoginActivity a = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    assertTrue(texts(root(a)).contains("07XXXXXXXX\n4-digit PIN\nSign in and add account"));
  }

  @Test public void signInAddsAccountOnlyWithTheRightPin() {
    LoginActivity a = open(LoginActivity.class);
    Button b = find(a, "Sign in and add account");
    type(a, "07XXXXXXXX", MAIN); type(a, "4-digit PIN", "12"); b.performClick();
    // Two digits fail the 4-digit rule before any request is made, so the button stays enabled.
    assertEquals("Enter the Bingwa account phone number and 4-digit PIN", toast());
    assertTrue(b.isEnabled());
    type(a, "4-digit PIN", "9999"); b.performClick();
    // Checked right after the click with no idling, while the login request is still pending.
    assertFalse(b.isEnabled());
    waitFor(() -> "Wrong phone number or PIN".equals(toast()));
    assertTrue(b.isEnabled()); assertEquals("Sign in and add account", b.getText().toString());
    assertTrue(store.accounts().isEmpty());
    type(a, "4-digit PIN", "1234"); b.performClick();
    // Finishing marks success, and the dashboard is the next activity started.
    waitFor(a::isFinishing);
    assertEquals(DashboardActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    assertEquals(MAIN, store.selected().phone);
    assertFalse(store.selected().token.isEmpty());
  }

  @Test public void savedAccountsAreListedAndSelectable() throws Exception {
    // Both accounts are saved and then listed in the order they were signed in.
    signIn(MAIN, "1234"); signIn(OTHER, "5678");
    LoginActivity a = open(LoginActivity.class);
    assertTrue(texts(root(a)).contains("Saved accounts\n" + MAIN + "\n" + OTHER));
    click(a, MAIN);
    assertEquals(MAIN, store.selected().phone);
    assertEquals(DashboardActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
  }
}
