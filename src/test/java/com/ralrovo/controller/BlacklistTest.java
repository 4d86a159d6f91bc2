/*
 * Drives BlacklistActivity against the seeded account. An empty submit is refused locally. A new
 * number is sent as BLACKLIST_ADD and then listed. A seeded entry's Remove sends BLACKLIST_REMOVE
 * with its id and drops the entry from the list.
 */
package com.ralrovo.controller;

import static org.junit.Assert.*;

import android.view.View;
import org.junit.Test;

public class BlacklistTest extends Harness {
  @Test public void blocksAndRemovesNumbers() throws Exception {
    signIn(MAIN, "1234");
    BlacklistActivity a = open(BlacklistActivity.class);
    waitFor(() -> texts(root(a)).contains("0700999888"));
    click(a, "Block number");
    assertEquals("Enter the number to block", toast());
    type(a, "Phone number to block", "0711000222");
    click(a, "Block number");
    assertEquals("0711000222", command("BLACKLIST_ADD").getJSONObject("payload").getString("number"));
    waitFor(() -> texts(root(a)).contains("0711000222\nRemove"));
    // Every row has a Remove button, so the search is limited to the row holding the seeded
    // number.
    View remove = find((View) find(a, "0700999888").getParent(), "Remove");
    remove.performClick();
    assertEquals(321, command("BLACKLIST_REMOVE").getJSONObject("payload").getLong("blacklistId"));
    waitFor(() -> !texts(root(a)).contains("0700999888"));
    assertTrue(texts(root(a)).contains("0711000222"));
    // Exactly two commands shows that the empty submit sent nothing to the server.
    assertEquals(2, commandCount());
  }
}
