/*
 * Checks AirtimePinPolicy.extractStrictGroupedPins against a table of inputs: a match needs four
 * groups of exactly four digits, separated by single spaces or hyphens, and each match comes back
 * as its sixteen digits alone, in input order.
 */
package com.ralrovo.controller;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;

public class AirtimePinPolicyTest {
  @Test public void keepsOnlyFourGroupsOfFourDigits() {
    String[][] cases = {
      {"PIN:1234 5678 9012 3456.", "1234567890123456"},
      {"1234-5678 9012-3456 then 1111-2222-3333-4444", "1234567890123456,1111222233334444"},
      {"12345 5678 9012 3456"}, {"1234 5678 9012 34567"}, {"1234 567 9012 3456"},
      {"1234  5678 9012 3456"}, {"1234/5678/9012/3456"}, {"1234567890123456"}, {"1234 5678 9012"}, {""}};
    // Each row holds the input and the expected comma-joined PINs, and a one-element row expects
    // an empty list. The input doubles as the assertion message, so a failure names its case.
    for (String[] c : cases)
      assertEquals(c[0], c.length > 1 ? Arrays.asList(c[1].split(",")) : Collections.emptyList(), AirtimePinPolicy.extractStrictGroupedPins(c[0]));
  }
}
