package com.talletia.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Verifies, downloads, and installs only the matching signed APK release. */
final class SoftwareUpdates {
  private static final String BASE = "https://updates.example/sale-invoice-releases/";
  private final Activity activity;
  private Release offered;

  SoftwareUpdates(Activity activity) {
    this.activity = activity;
  }

  private PackageInfo installed() throws Exception {
    return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
  }

  JSONObject check() throws Exception {
    offered = null;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    fetch("sale-invoice-android-update.json", 16_000, out, null);
    JSONObject metadata = new JSONObject(out.toString("UTF-8"));
    String product = metadata.getString("product"), version = metadata.getString("version"), file = metadata.getString("file"), sha256 = metadata.getString("sha256");
    int available = metadata.getInt("versionCode");
    long size = metadata.getLong("bytes");
    if (!product.equals("sale-invoice-android") || !version.matches("[0-9]{1,4}(\\.[0-9]{1,4}){1,3}") || available <= 0 || !file.equals("Sale-Invoice-Android-" + version + ".apk") || size < 1024 || size > 100_000_000L || !sha256.matches("[0-9a-f]{64}")) {
      throw new IOException("Invalid Android release information.");
    }
    JSONArray signedValues = new JSONArray().put(product).put(version).put(available).put(file).put(size).put(sha256);
    String publicKey;
    try (InputStream in = activity.getAssets().open("update-publisher.pem")) {
      ByteArrayOutputStream pem = new ByteArrayOutputStream();
      byte[] buffer = new byte[2048];
      for (int read; (read = in.read(buffer)) != -1;) pem.write(buffer, 0, read);
      publicKey = new String(pem.toByteArray(), StandardCharsets.US_ASCII).replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "");
    }
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
    verifier.update(signedValues.toString().getBytes(StandardCharsets.UTF_8));
    if (!verifier.verify(Base64.decode(metadata.getString("signature"), Base64.DEFAULT))) throw new IOException("Android release signature could not be verified.");
    PackageInfo installed = installed();
    JSONObject result = new JSONObject().put("current", installed.versionName);
    if (available > installed.versionCode) {
      offered = new Release(version, available, file, size, sha256);
      result.put("version", version);
    }
    return result;
  }

  void openInstallSettings() {
    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
  }

  File download() throws Exception {
    Release update = offered;
    if (update == null) throw new IOException("Check for an update first.");
    File directory = new File(activity.getCacheDir(), "updates");
    Files.createDirectories(directory.toPath());
    File apk = new File(directory, update.file());
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long received;
      try (OutputStream out = Files.newOutputStream(apk.toPath())) {
        received = fetch(update.file(), update.bytes(), out, digest);
      }
      StringBuilder actual = new StringBuilder();
      for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 255));
      if (received != update.bytes() || !update.sha256().contentEquals(actual)) throw new IOException("The downloaded APK differs from the signed release.");
      return apk;
    } catch (Throwable failure) {
      Files.deleteIfExists(apk.toPath());
      throw failure;
    }
  }

  void install(File apk) {
    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", apk);
    activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
  }

  private static long fetch(String file, long maximum, OutputStream out, MessageDigest digest) throws IOException {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(BASE + file).openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(20_000);
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("The online release server could not provide the update.");
      if (connection.getContentLengthLong() > maximum) throw new IOException("The release file exceeds the permitted size.");
      long total = 0;
      try (InputStream in = connection.getInputStream()) {
        byte[] buffer = new byte[32 * 1024];
        for (int read; (read = in.read(buffer)) != -1;) {
          total += read;
          if (total > maximum) throw new IOException("The release file exceeds the permitted size.");
          out.write(buffer, 0, read);
          if (digest != null) digest.update(buffer, 0, read);
        }
      }
      return total;
    } finally {
      connection.disconnect();
    }
  }

  private record Release(String version, int code, String file, long bytes, String sha256) {}
}
