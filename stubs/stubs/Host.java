/*
 * The start, as the host's stand-in: Robolectric plays the phone. It sets up the phone's world,
 * launches MainActivity as the launcher or a shop shortcut would, and makes the page's bridge calls
 * from a file, one a line, printing each result. Lines (words split on spaces):
 *   android-id HEX                      the phone's ANDROID_ID
 *   bluetooth ADDRESS NAME              a paired Bluetooth receipt printer
 *   usb NAME                            an attached USB receipt printer, access allowed
 *   wifi NAME ADDRESS PORT              a Wi-Fi receipt printer listening there, advertised over DNS-SD
 *   peer ADDRESS                        the Windows sync peer listening at ADDRESS:49732
 *   release APK VERSION CODE            the release server offering APK; tamper file|signature
 *   start [SHORTCUT-ID]                 launch from the launcher or from a published shop shortcut
 *   open SHORTCUT-ID                    the shop shortcut tapped while the app runs (a new intent)
 *   license.METHOD [ARGS] / app.METHOD [ARGS]   a page call; ARGS is a JSON array of strings, where
 *                                       {"base64": "FILE"} stands for the file's bytes in Base64
 * Bytes that printers receive are saved in printed/.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.view.ViewGroup;

import com.talletia.billing.MainActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class, Printers.BluetoothPrinter.class,
    Printers.UsbPrinter.class, Printers.Nsd.class})
public class Host {
  public static void main(String[] args) {
    System.setProperty("host.calls", args[0]);
    Result result = new JUnitCore().run(Host.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** The WebView that MainActivity shows. */
  public static WebView page(MainActivity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** The page's JavaScript objects, as the WebView holds them. */
  public static Object pageObject(MainActivity activity, String name) {
    return shadowOf(page(activity)).getJavascriptInterface(name);
  }

  /** Calls a @JavascriptInterface method the way the page does. */
  public static String call(MainActivity activity, String object, String method, String... args) throws Exception {
    Object target = pageObject(activity, object);
    for (Method candidate : target.getClass().getMethods()) {
      if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length
          && candidate.isAnnotationPresent(JavascriptInterface.class)) {
        candidate.setAccessible(true);
        return (String) candidate.invoke(target, (Object[]) args);
      }
    }
    throw new NoSuchMethodException(object + "." + method);
  }

  /** The intent of a shop shortcut that the app published or pinned, as the launcher keeps it. */
  public static Intent shortcut(Application application, String id) {
    ShortcutManager manager = application.getSystemService(ShortcutManager.class);
    List<ShortcutInfo> shortcuts = new ArrayList<>(manager.getDynamicShortcuts());
    shortcuts.addAll(manager.getPinnedShortcuts());
    for (ShortcutInfo shortcut : shortcuts) if (shortcut.getId().equals(id)) return shortcut.getIntent();
    throw new IllegalArgumentException("No shortcut " + id);
  }

  @Test
  public void run() throws Exception {
    Application application = RuntimeEnvironment.getApplication();
    shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    Printers.folder = new File("printed");
    ActivityController<MainActivity> controller = null;
    for (String line : Files.readAllLines(Paths.get(System.getProperty("host.calls")))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      String[] words = line.split(" +");
      switch (words[0]) {
        case "android-id":
          Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, words[1]);
          break;
        case "bluetooth":
          Printers.pair(application, words[1], line.split(" +", 3)[2], true);
          break;
        case "usb":
          Printers.attach(application, line.split(" +", 2)[1], true);
          break;
        case "wifi":
          Printers.listen("wifi-" + words[1], words[2], Integer.parseInt(words[3]));
          Printers.advertise(words[1], words[2], Integer.parseInt(words[3]));
          break;
        case "peer":
          Servers.peer(words[1]);
          break;
        case "release":
          Servers.https();
          Servers.release(new File(words[1]), words[2], Integer.parseInt(words[3]));
          break;
        case "tamper":
          Servers.tamper(words[1]);
          break;
        case "start":
          Servers.https();
          if (controller != null) controller.pause().stop().destroy();
          Intent launch = words.length > 1 ? shortcut(application, words[1])
              : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(application, MainActivity.class);
          controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
          System.out.println(call(controller.get(), "app", "launchShop"));
          break;
        case "open":
          controller.newIntent(shortcut(application, words[1]));
          System.out.println(call(controller.get(), "app", "launchShop"));
          break;
        default:
          String[] target = words[0].split("\\.");
          JSONArray parsed = new JSONArray(line.length() > words[0].length() ? line.substring(words[0].length()) : "[]");
          String[] args = new String[parsed.length()];
          for (int index = 0; index < args.length; index++) {
            JSONObject file = parsed.optJSONObject(index);
            args[index] = file == null ? parsed.getString(index)
                : Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(file.getString("base64"))));
          }
          System.out.println(call(controller.get(), target[0], target[1], args));
          if (target[1].equals("nameShop")) System.out.println("title: " + controller.get().getTitle());
          if (target[1].equals("installUpdate") || target[1].equals("openInstallSettings")) {
            Intent started = shadowOf(controller.get()).getNextStartedActivity();
            System.out.println("started: " + (started == null ? null : started.toUri(0)));
          }
      }
    }
  }
}
