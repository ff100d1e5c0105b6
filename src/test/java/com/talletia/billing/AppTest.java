/*
 * Robolectric tests that drive MainActivity through Host.call, which invokes the page's JavaScript
 * objects by reflection just as the WebView would, so each assertion checks the exact JSON string
 * a page would receive. The config swaps in shadows from Printers and ShadowPdfRenderer, and
 * Servers supplies the sync, relay and release endpoints. start runs before every test, fixing
 * ANDROID_ID, granting BLUETOOTH_CONNECT and preparing the servers before a launcher activity is
 * built. Because strings are compared whole, any change to key order, key names or error wording
 * in the bridge or the classes behind it breaks these tests.
 */
package com.talletia.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.Host;
import stubs.Printers;
import stubs.Servers;
import stubs.ShadowPdfRenderer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class, Printers.BluetoothPrinter.class,
    Printers.UsbPrinter.class, Printers.Nsd.class})
public class AppTest {
  private static final String PROOF = "0".repeat(64);
  private MainActivity activity;
  // Added to nanoTime so that two sync calls in the same nanosecond still get different nonces;
  // %032x pads the sum to 32 hex digits.
  private int nonce;

  @Before
  public void start() throws Exception {
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    Servers.https();
    activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
  }

  private String app(String method, String... args) throws Exception {
    return Host.call(activity, "app", method, args);
  }

  private String sync(String host, String method, String peer, String body) throws Exception {
    // The current time is sent so the call passes the clock check; the test below shows a
    // well-formed but distant time being refused.
    return app("sync", host, method, peer, Long.toString(System.currentTimeMillis()),
        String.format("%032x", System.nanoTime() + nonce++), PROOF, body);
  }

  @Test
  public void startLoadsPageAndOpensShortcutShop() throws Exception {
    assertEquals("file:///android_asset/index.html", shadowOf(Host.page(activity)).getLastLoadedUrl());
    // A launcher intent carries no shop extra, so the id is null.
    assertEquals("{\"shopId\":null}", app("launchShop"));
    String id = "0b0f4a4c-52e5-4bde-9b5c-6b1d4c1d9c11";
    MainActivity shop = Robolectric.buildActivity(MainActivity.class,
        new Intent(ShopShortcuts.OPEN_SHOP).putExtra(ShopShortcuts.SHOP_ID, id)).setup().get();
    assertEquals("{\"shopId\":\"" + id + "\"}", Host.call(shop, "app", "launchShop"));
    ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
    // onNewIntent replaces the id even when the new one is refused: "../x" leaves null, not any
    // earlier value.
    running.newIntent(new Intent(ShopShortcuts.OPEN_SHOP).putExtra(ShopShortcuts.SHOP_ID, "../x"));
    assertEquals("{\"shopId\":null}", Host.call(running.get(), "app", "launchShop"));
  }

  @Test
  public void licenceReadsStartsTrialAndSaves() throws Exception {
    JSONObject read = new JSONObject(Host.call(activity, "license", "access", "read", ""));
    assertTrue(read.getString("code").matches("A(-[0-9A-F]{6}){4}"));
    assertTrue(read.isNull("trial"));
    assertTrue(new JSONObject(Host.call(activity, "license", "access", "start-trial", "")).getString("trial").contains("startedAt"));
    assertEquals("T1", new JSONObject(Host.call(activity, "license", "access", "save", "T1")).getString("token"));
    assertEquals("T1", new JSONObject(Host.call(activity, "license", "access", "read", "")).getString("token"));
    // CustomerLicense reports failure as a boolean, unlike Bridge, whose error value is always a
    // message string.
    assertEquals("{\"error\":true}", Host.call(activity, "license", "access", "delete", ""));
  }

  @Test
  public void shopNamesPublishesAndPins() throws Exception {
    // Tabs, newlines and surrounding spaces collapse to single spaces. Host.call runs on
    // Robolectric's main thread, so runOnUiThread sets the title at once and the next line can
    // check it.
    assertEquals("{\"name\":\"Main Store\"}", app("nameShop", "primary", "  Main\tStore\n"));
    assertEquals("Main Store", activity.getTitle().toString());
    // The published shortcut id is the shop id prefixed with "shop-", and its intent leads
    // launchId back to "primary".
    Intent shortcut = Host.shortcut(activity.getApplication(), "shop-primary");
    assertEquals("primary", ShopShortcuts.launchId(shortcut));
    assertEquals("{\"pinned\":true}", app("pinShop", "primary", "Main Store"));
    app("nameShop", "not-a-shop", "Other");
    // Naming "not-a-shop" does not make it pinnable; the result of that nameShop call is not
    // checked.
    assertEquals("{\"pinned\":false}", app("pinShop", "not-a-shop", "Other"));
  }

  @Test
  public void printersListFindAndPrint() throws Exception {
    // Three paired Bluetooth devices: a named one without the serial port service, "Headphones"
    // without it, and an unnamed one with it. Only three rows come back with the USB device, so
    // one Bluetooth device is filtered out.
    Printers.pair(activity, "00:11:22:33:44:55", "KPC-80", false);
    Printers.pair(activity, "00:11:22:33:44:66", "Headphones", false);
    Printers.pair(activity, "00:11:22:33:44:77", null, true);
    Printers.attach(activity, "Receipt", false);
    JSONArray rows = new JSONArray(app("printers"));
    assertEquals(3, rows.length());
    assertEquals("Bluetooth receipt printer", rows.getJSONObject(0).getString("label"));
    // Index 2 is USB because printers adds all Bluetooth rows first.
    assertEquals("USB", rows.getJSONObject(2).getString("connection"));
    assertEquals("{\"error\":\"Allow USB printer access on the phone.\"}", app("testPrinter", rows.getJSONObject(2).getString("id")));

    Printers.advertise("Counter", "10.77.0.2", 9100);
    Printers.advertise("Public", "8.8.8.8", 9100);
    assertEquals("[{\"id\":\"wifi:10.77.0.2:9100\",\"label\":\"Counter\",\"host\":\"10.77.0.2\",\"port\":9100,\"connection\":\"Wi-Fi \\/ LAN\"}]",
        app("findWifiPrinters"));
    assertEquals("{\"error\":\"Enter the printer's local IPv4 address and port.\"}", app("addWifiPrinter", "172.32.0.1", "9100"));
    assertEquals("wifi:169.254.0.9:1", new JSONObject(app("addWifiPrinter", "169.254.0.9", "1")).getString("id"));

    assertEquals("{\"printed\":true}", app("testPrinter", "00:11:22:33:44:55"));
    // The stub keeps a Bluetooth device's bytes under "bluetooth-" plus its address with colons
    // replaced by dashes.
    assertTrue(new String(Printers.received("bluetooth-00-11-22-33-44-55")).contains("Connection: Bluetooth"));

    assertEquals("{\"printed\":true}", app("printReceipt", "00:11:22:33:44:77", receipt(2)));
    byte[] got = Printers.received("bluetooth-00-11-22-33-44-77");
    // ESC @, the ESC/POS initialise command, opens the job.
    assertEquals(0x1B, got[0]);
    assertEquals(0x40, got[1]);
    List<Integer> blocks = new ArrayList<>();
    int at = 2;
    // Walks ESC/POS GS v 0 raster blocks: an 8-byte header (GS v 0 m xL xH yL yH) followed by
    // xL*rows image bytes. xL is 72 bytes, 576 dots per row, and rows comes little-endian from yL
    // and yH.
    for (; got[at] == 0x1D && got[at + 1] == 0x76; at += 8 + 72 * blocks.get(blocks.size() - 1)) {
      assertEquals(72, got[at + 4]);
      blocks.add((got[at + 6] & 0xff) | (got[at + 7] & 0xff) << 8);
    }
    // Each page: a black band in the first strip, two blank strips held back, a second band; the blank tail is dropped.
    assertEquals(8, blocks.size());
    assertEquals(List.of(96, 96, 96), blocks.subList(4, 7));
    assertTrue(blocks.get(7) > 30 && blocks.get(7) < 40);
    // 2 + 8 + 72*96 + 8 + 36 is the middle byte of the first row of the second block, which must
    // be white.
    assertEquals(0, got[2 + 8 + 72 * 96 + 8 + 36]);
    // 2 + 8 + 72*95 is the first byte of the first block's last row, which must be all black.
    assertEquals((byte) 0xff, got[2 + 8 + 72 * 95]);
    // After the last raster block only 6 bytes remain; their second-to-last is 0x56, the V of the
    // ESC/POS GS V cut command.
    assertEquals(6, got.length - at);
    assertEquals(0x56, got[got.length - 2]);
    // 21 pages is one more than the allowed 20.
    assertEquals("{\"error\":\"The PDF must have between 1 and 20 receipt pages.\"}", app("printReceipt", "00:11:22:33:44:77", receipt(21)));
  }

  // Each 200 by 300 point page gets two filled bands, at y 260 to 280 and 190 to 200; PDF y runs
  // upward, so both sit near the top with a gap between them.
  private static String receipt(int pages) throws Exception {
    try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      for (int i = 0; i < pages; i++) {
        PDPage page = new PDPage(new PDRectangle(200, 300));
        document.addPage(page);
        try (PDPageContentStream content = new PDPageContentStream(document, page)) {
          content.addRect(0, 260, 200, 20);
          content.addRect(0, 190, 200, 10);
          content.fill();
        }
      }
      document.save(out);
      return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
  }

  @Test
  public void syncLocalAndInternetLanes() throws Exception {
    Servers.peer("127.0.0.1");
    String peer = "0b0f4a4c-52e5-4bde-9b5c-6b1d4c1d9c11", relay = "https://relay-host.example/functions/v1/device-sync";
    // PUT stores the body at the local peer and answers a null packet; the GET that follows
    // returns that body as a string.
    assertEquals("{\"packet\":null}", sync("127.0.0.1:49732", "PUT", peer, "{\"sale\":1}"));
    assertEquals("{\"packet\":\"{\\\"sale\\\":1}\"}", sync("127.0.0.1:49732", "GET", peer, ""));
    // Device a deposits through the relay and device b receives it as a one-item array; after a's
    // REVOKE, b gets null.
    assertEquals("{\"packet\":null}", sync(relay, "EXCHANGE", "aaaaaaaa-52e5-4bde-9b5c-6b1d4c1d9c11", "{\"a\":1}"));
    assertEquals("{\"packet\":\"[{\\\"a\\\":1}]\"}", sync(relay, "EXCHANGE", "bbbbbbbb-52e5-4bde-9b5c-6b1d4c1d9c11", ""));
    assertEquals("{\"packet\":null}", sync(relay, "REVOKE", "aaaaaaaa-52e5-4bde-9b5c-6b1d4c1d9c11", ""));
    assertEquals("{\"packet\":null}", sync(relay, "EXCHANGE", "bbbbbbbb-52e5-4bde-9b5c-6b1d4c1d9c11", ""));

    String invalid = "{\"error\":\"Invalid local sync request.\"}";
    // Each invalid call differs from a valid one in one respect: a public host, an unsupported
    // method, a body on REVOKE, an uppercase peer, a time of 1, a malformed nonce or a malformed
    // proof.
    assertEquals(invalid, sync("8.8.8.8:49732", "GET", peer, ""));
    assertEquals(invalid, sync("127.0.0.1:49732", "DELETE", peer, ""));
    assertEquals(invalid, sync(relay, "REVOKE", peer, "x"));
    assertEquals(invalid, sync("127.0.0.1:49732", "GET", "PEER", ""));
    assertEquals(invalid, app("sync", relay, "EXCHANGE", peer, "1", "0".repeat(32), PROOF, ""));
    assertEquals(invalid, app("sync", relay, "EXCHANGE", peer, "1798000000000", "x", PROOF, ""));
    assertEquals(invalid, app("sync", relay, "EXCHANGE", peer, "1798000000000", "0".repeat(32), "x", ""));
    assertEquals("{\"error\":\"Internet sync approval or the device clock needs checking.\"}",
        app("sync", relay, "EXCHANGE", peer, "1000000000000", "4".repeat(32), PROOF, ""));
    // One byte over the limit set in Servers.
    assertEquals("{\"error\":\"This company exceeds the size limit for internet sync.\"}",
        sync(relay, "EXCHANGE", peer, "x".repeat(Servers.RELAY_LIMIT + 1)));
    String time = Long.toString(System.currentTimeMillis());
    // The first call's reply is ignored; replaying the same time and nonce is then refused by the
    // relay and by the local peer alike.
    app("sync", relay, "EXCHANGE", peer, time, "5".repeat(32), PROOF, "");
    assertEquals("{\"error\":\"Internet sync is unavailable. It will retry automatically.\"}",
        app("sync", relay, "EXCHANGE", peer, time, "5".repeat(32), PROOF, ""));
    assertEquals("{\"error\":\"The Windows sync service did not accept this request.\"}",
        app("sync", "127.0.0.1:49732", "GET", peer, time, "5".repeat(32), PROOF, ""));
    assertEquals("{\"error\":\"Windows sync is offline. The app will retry automatically.\"}", sync("127.0.0.2:49732", "GET", peer, ""));
  }

  @Test
  public void updatesCheckDownloadAndInstall() throws Exception {
    File apk = File.createTempFile("release", ".apk");
    Files.write(apk.toPath(), new byte[4096]);
    assertEquals("{\"error\":\"Check for an update first.\"}", app("installUpdate"));
    Servers.release(apk, "1.0", 1);
    // The same version code as the one installed gives only the current version; the higher code 2
    // adds "version".
    assertEquals("{\"current\":\"1.0\"}", app("checkUpdate"));
    Servers.release(apk, "1.1", 2);
    assertEquals("{\"current\":\"1.0\",\"version\":\"1.1\"}", app("checkUpdate"));
    assertEquals("{\"installing\":true}", app("installUpdate"));
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    // The installer receives a content URI, not a file path, with the APK named after the release
    // version.
    assertEquals("content://com.talletia.billing.files/updates/Sale-Invoice-Android-1.1.apk", install.getData().toString());
    assertEquals("{\"opened\":true}", app("openInstallSettings"));
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

    Servers.tamper("file");
    app("checkUpdate");
    // With a tampered file, checkUpdate still passes and the mismatch is caught only when the
    // download is compared.
    assertEquals("{\"error\":\"The downloaded APK differs from the signed release.\"}", app("installUpdate"));
    Servers.tamper("signature");
    assertEquals("{\"error\":\"Android release signature could not be verified.\"}", app("checkUpdate"));
    Servers.release(apk, "1.1.x", 2);
    // "1.1.x" is not accepted as a version, so the release information is rejected.
    assertEquals("{\"error\":\"Invalid Android release information.\"}", app("checkUpdate"));
  }
}
