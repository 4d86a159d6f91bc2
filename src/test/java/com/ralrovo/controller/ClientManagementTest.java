/*
 * Opens ClientManagementActivity for the main account and checks that a count line is followed by
 * each seeded client's name, number and first purchase, with the third client listed as Customer.
 */
package com.ralrovo.controller;

import static org.junit.Assert.*;

import org.junit.Test;

public class ClientManagementTest extends Harness {
  @Test public void listsClients() throws Exception {
    signIn(MAIN, "1234");
    ClientManagementActivity a = open(ClientManagementActivity.class);
    waitFor(() -> texts(root(a)).contains("3 client(s)"));
    assertTrue(texts(root(a)).contains("3 client(s)\nJOHN KAMAU\n0722000111\nFirst purchase: 2026-12-18\nGRACE ATIENO\n0722000222\nFirst purchase: 2026-12-15\nCustomer\n0722000333\nFirst purchase: 2026-12-10\n"));
  }
}
