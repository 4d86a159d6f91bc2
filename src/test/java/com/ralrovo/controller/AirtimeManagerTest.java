/*
 * Drives the airtime manager screen through Robolectric against StandInServer: images are drawn
 * with Java2D and fed through the document picker or a registered camera activity, and the tests
 * check the commands the screen posts, the toasts, and how cards are drawn and polled. Helpers
 * sign in as MAIN, open the screen and wait for cards, then edit the server's card state directly
 * to steer what the next refresh returns.
 */
package com.ralrovo.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.time.Duration;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import standin.StandInServer;

public class AirtimeManagerTest extends Harness {
  /**
   * Holds the drawn PNG files; JUnit deletes the folder after each test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static AirtimeManagerActivity screen() throws Exception {
    signIn(MAIN, "1234"); AirtimeManagerActivity a = open(AirtimeManagerActivity.class);
    // Waiting for a Copy button makes each test start with the server's cards on screen.
    waitFor(() -> find(root(a), "Copy") != null); return a;
  }

  File image(String text) throws IOException {
    BufferedImage b = new BufferedImage(1800, 200, BufferedImage.TYPE_INT_RGB); Graphics2D g = b.createGraphics();
    // Black 80pt monospaced text on a white 1800x200 canvas gives the OCR a wide, high-contrast
    // line to read.
    g.setColor(java.awt.Color.WHITE); g.fillRect(0, 0, 1800, 200); g.setColor(java.awt.Color.BLACK); g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 80)); g.drawString(text, 40, 130);
    File f = File.createTempFile("card", ".png", tmp.getRoot()); ImageIO.write(b, "png", f); return f;
  }

  static void pick(Activity a, File... files) {
    click(a, "Upload images");
    ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
    // The first file starts the ClipData and the rest are added as items, matching a multi-select
    // result.
    ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
    for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
    Intent data = new Intent(); data.setClipData(clip);
    shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, data); idle();
  }

  /**
   * Card labels read "n.  pin" with two spaces; the label's grandparent is taken as the card, and
   * null means that number and PIN are not shown together.
   */
  static View card(Activity a, int n, String pin) { View t = find(root(a), n + ".  " + pin); return t == null ? null : (View) t.getParent().getParent(); }
  static void press(View card, String button) { find(card, button).performClick(); idle(); }
  static void status(int i, String s) throws Exception {
    // Locking StandInServer.class keeps the edit from interleaving with other code locking that
    // class; index i is the server's array position, so index 0 is card 1 on screen.
    synchronized (StandInServer.class) { StandInServer.account(MAIN).getJSONObject("state").getJSONArray("airtimeCards").getJSONObject(i).put("status", s); }
    StandInServer.changed(MAIN);
  }

  @Test public void pickedAndCameraImagesArePreviewed() throws Exception {
    AirtimeManagerActivity a = screen();
    pick(a, image("1"), image("2"));
    assertNotNull(find(a, "2 image(s) ready to extract"));
    ResolveInfo cam = new ResolveInfo(); cam.activityInfo = new ActivityInfo(); cam.activityInfo.packageName = "cam"; cam.activityInfo.name = "cam.Shoot";
    // Registering a camera activity lets ACTION_IMAGE_CAPTURE resolve so the Camera button can
    // start it.
    shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cam);
    click(a, "Camera");
    ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
    Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    File photo = image("3");
    // The photo is served through the EXTRA_OUTPUT Uri and the result carries no data, so the
    // screen must read the image from the Uri it handed out.
    shadowOf(a.getContentResolver()).registerInputStreamSupplier(out, () -> { try { return new FileInputStream(photo); } catch (IOException e) { throw new UncheckedIOException(e); } });
    shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null); idle();
    assertNotNull(find(a, "3 image(s) ready to extract"));
    for (String n : new String[]{"1", "2", "3"}) assertNotNull(n, ((ImageView) ((ViewGroup) find(a, n).getParent()).getChildAt(0)).getDrawable());
    ActivityController<AirtimeManagerActivity> c = Robolectric.buildActivity(AirtimeManagerActivity.class).setup(); idle();
    click(c.get(), "Camera"); shot = shadowOf(c.get()).getNextStartedActivityForResult();
    // Recreating between the camera start and its result checks that the pending capture survives
    // recreation and still adds one image.
    c.recreate(); idle();
    shadowOf(c.get()).receiveResult(shot.intent, Activity.RESULT_OK, null); idle();
    assertNotNull(find(c.get(), "1 image(s) ready to extract"));
  }

  @Test public void scanSendsStrictPinsForSim1() throws Exception {
    AirtimeManagerActivity a = screen();
    // Only the hyphenated group in the second image is a strict 4x4 PIN; "9081" alone is not, so
    // two PINs are expected.
    pick(a, image("1234 5678 9012 3456"), image("Serial 9081 PIN 2468-1357-8024-6913"));
    File later = image("1111 2222 3333 4444");
    click(a, "Advanced scan cards");
    // This image is picked after the scan started and is not among the two cards sent.
    pick(a, later);
    JSONArray cards = command("AIRTIME_ADD_CARDS").getJSONObject("payload").getJSONArray("cards");
    assertEquals(2, cards.length());
    JSONObject c = cards.getJSONObject(0);
    assertEquals("1234567890123456", c.getString("pin")); assertEquals(1, c.getInt("simSlot")); assertEquals("", c.getString("destinationNumber"));
    assertEquals("2468135780246913", cards.getJSONObject(1).getString("pin"));
    // The four seeded cards keep numbers 1 to 4, so the second new PIN shows as card 6.
    waitFor(() -> find(root(a), "2 PIN(s) sent to main phone") != null && card(a, 6, "2468135780246913") != null);
    assertNotNull(find(a, "1"));
  }

  @Test public void scanForAnotherNumberUsesTypedNumberAndChosenSim() throws Exception {
    AirtimeManagerActivity a = screen();
    click(a, "Advanced scan cards");
    assertEquals("Select or capture scratch-card images first", toast());
    pick(a, image("1234 5678 9012 3456"));
    click(a, "Another no.");
    click(a, "Advanced scan cards");
    assertEquals("Enter a valid customer number", toast());
    ((Spinner) ((ViewGroup) find(a, "Customer number").getParent()).getChildAt(1)).setSelection(1);
    // The spinner set just above sits beside the Customer number field and picks the SIM; position
    // 1 becomes simSlot 2.
    type(a, "Customer number", "0722000999");
    click(a, "Advanced scan cards");
    JSONObject c = command("AIRTIME_ADD_CARDS").getJSONObject("payload").getJSONArray("cards").getJSONObject(0);
    assertEquals("1234567890123456", c.getString("pin")); assertEquals(2, c.getInt("simSlot")); assertEquals("0722000999", c.getString("destinationNumber"));
    waitFor(() -> texts(root(a)).contains("SIM 2 → 0722000999"));
  }

  @Test public void scanWithoutStrictPinSendsNothing() throws Exception {
    AirtimeManagerActivity a = screen();
    // Three groups of four digits fail the four-group pattern, so no command is posted.
    pick(a, image("1234 5678 9012"));
    click(a, "Advanced scan cards");
    waitFor(() -> find(root(a), "No strict 4x4 PIN found.") != null);
    assertEquals(0, commandCount());
  }

  @Test public void cardsShowStatusAndActions() throws Exception {
    AirtimeManagerActivity a = screen();
    // texts lists the card's strings in view order; an empty message still leaves the "SIM 1 • "
    // line, and of these four only the Failed and Used cards carry Retry.
    assertEquals("1.  4821370956124873\nLoad\nSIM 1 • \nCopy\nDelete\n", texts(card(a, 1, "4821370956124873")));
    assertEquals("2.  9305127748160392\nFailed\nSIM 2 • Invalid voucher number\nRetry\nCopy\nDelete\n", texts(card(a, 2, "9305127748160392")));
    assertEquals("3.  1674085392617405\nUsed\nSIM 1 • Voucher already used\nRetry\nCopy\nDelete\n", texts(card(a, 3, "1674085392617405")));
    assertEquals("4.  5520193846721058\nSuccess\nSIM 1 → 0722334455 • Recharge of Ksh 100 successful\nCopy\nDelete\n", texts(card(a, 4, "5520193846721058")));
    press(card(a, 2, "9305127748160392"), "Retry");
    assertEquals(202, command("AIRTIME_RETRY_CARD").getJSONObject("payload").getLong("cardId"));
    press(card(a, 1, "4821370956124873"), "Copy");
    assertEquals("4821370956124873", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
    press(card(a, 3, "1674085392617405"), "Delete");
    assertEquals(203, command("AIRTIME_DELETE_CARD").getJSONObject("payload").getLong("cardId"));
    // After deleting card 3 the success card is renumbered to 3, so numbers follow the current
    // list position.
    waitFor(() -> "Airtime card deleted".equals(toast()) && !texts(root(a)).contains("1674085392617405") && card(a, 3, "5520193846721058") != null);
  }

  @Test public void loadAllAndClearAll() throws Exception {
    AirtimeManagerActivity a = screen();
    click(a, "Load all");
    command("AIRTIME_LOAD_ALL");
    waitFor(() -> "Load-all command sent".equals(toast()));
    // Clear all asks for confirmation before the command is posted.
    click(a, "Clear all"); confirm();
    command("AIRTIME_CLEAR");
    waitFor(() -> find(root(a), "No extracted scratch cards yet.") != null);
  }

  @Test public void pollsWhileACardIsActiveAndStopsAfter() throws Exception {
    status(0, "QUEUED");
    AirtimeManagerActivity a = screen();
    View queued = card(a, 1, "4821370956124873");
    assertTrue(texts(queued).contains("Loading"));
    assertFalse(find(queued, "Delete").isEnabled()); assertTrue(find(card(a, 4, "5520193846721058"), "Delete").isEnabled());
    status(0, "WAITING_CONFIRMATION");
    // Advancing the main looper 1.5 seconds lets a poll run while a card is QUEUED or
    // WAITING_CONFIRMATION.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    waitFor(() -> texts(card(a, 1, "4821370956124873")).contains("Pending"));
    assertFalse(find(card(a, 1, "4821370956124873"), "Delete").isEnabled());
    status(0, "SUCCESS");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    waitFor(() -> texts(card(a, 1, "4821370956124873")).contains("Success"));
    status(0, "QUEUED");
    // After the card reaches SUCCESS no card is active, so resetting the server to QUEUED must not
    // reach the screen over two more intervals.
    for (int i = 0; i < 2; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); Thread.sleep(300); idle(); }
    assertTrue(texts(card(a, 1, "4821370956124873")).contains("Success"));
  }
}
