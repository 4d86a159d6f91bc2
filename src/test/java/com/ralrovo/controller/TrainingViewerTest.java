/*
 * Opens the training viewer for offer 11 on a given route and checks the GET_ROUTE_TRAINING
 * payload it sends. It then checks what the screen shows. When a calibration is stored for that
 * route, the menu screens appear as one text block with the picked lines coloured and styled. When
 * none is stored, a load-failure message appears instead.
 */
package com.ralrovo.controller;

import static org.junit.Assert.*;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TrainingViewerTest extends Harness {
  /**
   * Signs in as MAIN first, then passes offer_id and route as intent extras; the tests read them
   * back as offerId and route in the command payload.
   */
  static TrainingViewerActivity open(long offer, int route) throws Exception {
    signIn(MAIN, "1234");
    return open(TrainingViewerActivity.class, new Intent(RuntimeEnvironment.getApplication(), TrainingViewerActivity.class).putExtra("offer_id", offer).putExtra("route", route));
  }

  /**
   * Depth-first search of the view tree, checking each view before its children and children in
   * index order; returns the first TextView whose text contains part, or null if none does.
   */
  static TextView holding(View v, String part) {
    if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return (TextView) v;
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { TextView t = holding(((ViewGroup) v).getChildAt(i), part); if (t != null) return t; }
    return null;
  }

  /**
   * True only when some ForegroundColorSpan and some StyleSpan each cover the whole first
   * occurrence of line. They may be two different spans, and any StyleSpan counts whatever style
   * it carries. A span that covers only part of the line is ignored.
   */
  static boolean marked(Spanned s, String line) {
    int from = s.toString().indexOf(line), to = from + line.length(); boolean colour = false, bold = false;
    for (Object o : s.getSpans(from, to, Object.class)) if (s.getSpanStart(o) <= from && s.getSpanEnd(o) >= to) { colour |= o instanceof ForegroundColorSpan; bold |= o instanceof StyleSpan; }
    return colour && bold;
  }

  @Test public void showsTheRouteScreensWithPicksHighlighted() throws Exception {
    TrainingViewerActivity a = open(11, 1);
    JSONObject p = command("GET_ROUTE_TRAINING").getJSONObject("payload");
    assertEquals(11, p.getLong("offerId")); assertEquals(1, p.getInt("route"));
    // The screens appear only after the command result comes back, so the test waits for the text
    // before reading its spans.
    waitFor(() -> holding(root(a), "Step 1") != null);
    assertNotNull(find(a, "Highlighted calibrated menu — 1GB 1 hour"));
    Spanned s = (Spanned) holding(root(a), "Step 1").getText();
    assertEquals("Step 1\nBingwa offers\n1. Data\n2. Calls\n5. Special offers\n\nStep 2\nSpecial offers\n1. 500MB\n2. 1GB 1 hour\n3. 2GB", s.toString());
    // The picks are the fifth item on the first screen and the second item on the next; the
    // neighbouring lines checked after this must stay unmarked.
    assertTrue(marked(s, "5. Special offers")); assertTrue(marked(s, "2. 1GB 1 hour"));
    assertFalse(marked(s, "2. Calls")); assertFalse(marked(s, "1. 500MB"));
  }

  /**
   * StandInServer finds no calibration when no stored entry matches both offerId and route. It
   * then fails the command, and the screen must show its own message.
   */
  @Test public void routeWithoutCalibrationSaysSo() throws Exception {
    TrainingViewerActivity a = open(11, 2);
    assertEquals(2, command("GET_ROUTE_TRAINING").getJSONObject("payload").getInt("route"));
    waitFor(() -> find(root(a), "The calibrated menu could not be loaded from the main phone.") != null);
  }
}
