/*
 * The WebView shell: loads the page, hands it CustomerLicense as "license" and one Bridge as "app",
 * and tells it which shop a shortcut opened. Every Bridge method returns a JSON string, or
 * {"error": message} with the message that the called class throws.
 */
package com.talletia.billing;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * One scheduler thread handed to every ThermalPos test and print call; onDestroy stops it with
   * shutdownNow, so it does not outlive the activity.
   */
  private final ScheduledExecutorService timeouts = Executors.newSingleThreadScheduledExecutor();
  private WebView page;
  private SoftwareUpdates updates;
  /**
   * Written on the main thread in onCreate and onNewIntent but read by launchShop, which the
   * WebView runs on its own bridge thread; volatile makes the latest id visible there.
   */
  private volatile String shopId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    updates = new SoftwareUpdates(this);
    // May be null, as when a shortcut carries an id that launchId refuses, such as "../x";
    // launchShop then reports null.
    shopId = ShopShortcuts.launchId(getIntent());
    page = new WebView(this);
    page.getSettings().setJavaScriptEnabled(true);
    page.addJavascriptInterface(new CustomerLicense(this), "license");
    // Bridge is an inner class so that its methods can reach this activity's shopId, updates and
    // timeouts.
    page.addJavascriptInterface(new Bridge(), "app");
    setContentView(page);
    page.loadUrl("file:///android_asset/index.html");
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent, so later getIntent calls see the shortcut intent, not the one
    // that first launched the activity.
    setIntent(intent);
    shopId = ShopShortcuts.launchId(intent);
    // shopId is assigned before the script is queued, so a launchShop call made by the page in
    // response already sees the new id.
    page.evaluateJavascript("openShop()", null);
  }

  @Override
  protected void onDestroy() {
    timeouts.shutdownNow();
    super.onDestroy();
  }

  private interface Job {
    Object run() throws Exception;
  }

  /**
   * The job's result is sent as its toString, a JSONObject or JSONArray in most callers. Any
   * Exception turns into {"error": message}; String.valueOf is needed because Map.of throws
   * NullPointerException on a null value, so an exception without a message still yields
   * {"error":"null"} instead of escaping.
   */
  private static String answer(Job job) {
    try {
      return job.run().toString();
    } catch (Exception error) {
      return new JSONObject(Map.of("error", String.valueOf(error.getMessage()))).toString();
    }
  }

  /**
   * The shared shape of a printer-list entry; declared to throw because JSONObject.put can throw
   * JSONException.
   */
  private static JSONObject row(String id, String label, String connection) throws Exception {
    return new JSONObject().put("id", id).put("label", label).put("connection", connection);
  }

  public final class Bridge {
    @JavascriptInterface
    public String launchShop() {
      // Putting a plain null would remove the key; JSONObject.NULL keeps it, giving
      // {"shopId":null}, the form the tests expect.
      return answer(() -> new JSONObject().put("shopId", shopId == null ? JSONObject.NULL : shopId));
    }

    @JavascriptInterface
    public String nameShop(String id, String name) {
      return answer(() -> {
        String clean = ShopShortcuts.cleanName(name);
        // Titles must be set on the UI thread, while bridge methods run elsewhere. The runnable
        // may still be pending when publish runs and the reply returns.
        runOnUiThread(() -> ShopShortcuts.title(MainActivity.this, clean));
        ShopShortcuts.publish(MainActivity.this, id, clean);
        return new JSONObject().put("name", clean);
      });
    }

    @JavascriptInterface
    public String pinShop(String id, String name) {
      return answer(() -> new JSONObject().put("pinned",
          ShopShortcuts.pin(MainActivity.this, id, ShopShortcuts.cleanName(name))));
    }

    @JavascriptInterface
    public String printers() {
      return answer(() -> {
        // From Android 12 this permission must be granted at run time. The request is
        // asynchronous, so this call still lists with whatever permission is held now, and a grant
        // takes effect on a later call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
          requestPermissions(new String[] {Manifest.permission.BLUETOOTH_CONNECT}, 1);
        }
        JSONArray rows = new JSONArray();
        // Bluetooth rows are added before USB rows, so USB devices always come last in the array.
        for (BluetoothDevice device : ThermalPos.pairedPrinters(MainActivity.this)) {
          rows.put(row(device.getAddress(), ThermalPos.label(device), "Bluetooth"));
        }
        UsbManager usb = getSystemService(UsbManager.class);
        for (UsbDevice device : UsbReceiptPrinter.attached(MainActivity.this)) {
          // The device is listed even without permission; using it before the user allows access
          // fails, as the test shows with "Allow USB printer access on the phone."
          if (!usb.hasPermission(device)) {
            usb.requestPermission(device, PendingIntent.getBroadcast(MainActivity.this, 0,
                new Intent("com.talletia.billing.USB_PERMISSION").setPackage(getPackageName()),
                PendingIntent.FLAG_MUTABLE));
          }
          rows.put(row(UsbReceiptPrinter.id(device), UsbReceiptPrinter.label(device), "USB"));
        }
        return rows;
      });
    }

    @JavascriptInterface
    public String findWifiPrinters() {
      return answer(() -> WifiReceiptDiscovery.find(MainActivity.this));
    }

    @JavascriptInterface
    public String addWifiPrinter(String address, String port) {
      return answer(() -> {
        // Only one to five digits are parsed, which also keeps parseInt under int overflow (at
        // most 99999). "9100" gives 9100; null, "", "-1" or "9100a" give 0, and whatever range
        // check follows is left to LanPrinter.id.
        int number = port != null && port.matches("[0-9]{1,5}") ? Integer.parseInt(port) : 0;
        return row(LanPrinter.id(address, number), address, "Wi-Fi / LAN").put("host", address).put("port", number);
      });
    }

    @JavascriptInterface
    public String testPrinter(String printerId) {
      return answer(() -> {
        ThermalPos.test(MainActivity.this, printerId, timeouts);
        return new JSONObject().put("printed", true);
      });
    }

    @JavascriptInterface
    public String printReceipt(String printerId, String pdfBase64) {
      return answer(() -> {
        File receipt = new File(getCacheDir(), "receipt.pdf");
        // Invalid Base64 makes decode throw IllegalArgumentException, which answer reports as an
        // error before any file is written.
        Files.write(receipt.toPath(), Base64.decode(pdfBase64, Base64.DEFAULT));
        try {
          ThermalPos.print(MainActivity.this, printerId, receipt, timeouts);
        } finally {
          // The finally block removes the decoded PDF whether printing succeeds or throws; a print
          // error still reaches the page through answer.
          Files.deleteIfExists(receipt.toPath());
        }
        return new JSONObject().put("printed", true);
      });
    }

    @JavascriptInterface
    public String sync(String host, String method, String peer, String time, String nonce, String proof, String body) {
      // Not wrapped in answer: DeviceRelay.request builds every reply itself, errors included,
      // such as "Invalid local sync request."
      return DeviceRelay.request(host, method, peer, time, nonce, proof, body);
    }

    @JavascriptInterface
    public String checkUpdate() {
      return answer(() -> updates.check());
    }

    @JavascriptInterface
    public String installUpdate() {
      return answer(() -> {
        // Download and install happen in one call; an error from either, such as "Check for an
        // update first." when no check has run, reaches the page via answer.
        updates.install(updates.download());
        return new JSONObject().put("installing", true);
      });
    }

    @JavascriptInterface
    public String openInstallSettings() {
      return answer(() -> {
        updates.openInstallSettings();
        return new JSONObject().put("opened", true);
      });
    }
  }
}
