/*
 * Derives a per-device code from a SHA-256 hash of the Android ID and exposes one
 * JavaScript-callable method that reads or saves a license token kept in a no-backup file. When
 * the stored token is blank, a read also returns any recorded trial, and "start-trial" creates one
 * if none exists. Both files go through readText and writeText, which wrap AtomicFile. The method
 * is synchronized so concurrent calls cannot interleave these reads and writes, and every failure
 * becomes a fixed error object.
 */
package com.talletia.billing;

import android.content.Context;
import android.provider.Settings;
import android.util.AtomicFile;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class CustomerLicense {
  /**
   * Used both as the byte limit on the token file's size when reading and as the character limit
   * on a payload being saved.
   */
  private static final int MAX_LENGTH = 8192;
  private final Context context;
  private final AtomicFile file;
  private final AtomicFile trialFile;

  CustomerLicense(Context context) {
    this.context = context;
    file = new AtomicFile(new File(context.getNoBackupFilesDir(), "customer.silicense"));
    trialFile = new AtomicFile(new File(context.getNoBackupFilesDir(), "customer-trial.json"));
  }

  /**
   * Returns null only when the file does not exist. An oversized file yields the text "invalid",
   * which callers see as a non-blank token. A FileNotFoundException for a file that does exist is
   * rethrown.
   */
  private static String readText(AtomicFile file, int maxLength) throws Exception {
    try {
      if (file.getBaseFile().length() > maxLength) {
        return "invalid";
      }
      return new String(file.readFully(), StandardCharsets.UTF_8);
    } catch (FileNotFoundException missing) {
      if (file.getBaseFile().exists()) {
        throw missing;
      }
      return null;
    }
  }

  /**
   * On any write error, failWrite discards the new data and the exception propagates, so the
   * previous content stays in place.
   */
  private static void writeText(AtomicFile file, String text) throws Exception {
    FileOutputStream output = file.startWrite();
    try {
      output.write(text.getBytes(StandardCharsets.UTF_8));
      file.finishWrite(output);
    } catch (Exception error) {
      file.failWrite(output);
      throw error;
    }
  }

  /**
   * Returns null only when no trial file exists and create is false. Otherwise it returns the
   * stored or new trial text, and rewrites the file only to advance checkedAt.
   */
  private String readTrial(String code, boolean create) throws Exception {
    String text = readText(trialFile, 1024);
    long now = System.currentTimeMillis();
    if (text == null) {
      if (!create) {
        return null;
      }
      // A new trial starts with startedAt and checkedAt both set to the current time.
      text = new JSONObject().put("code", code).put("startedAt", now).put("checkedAt", now).toString();
      writeText(trialFile, text);
      return text;
    }
    JSONObject trial;
    try {
      trial = new JSONObject(text);
    } catch (JSONException error) {
      return text;
    }
    long startedAt = trial.optLong("startedAt");
    long checkedAt = trial.optLong("checkedAt");
    // Unparsable text, a different code or inconsistent timestamps are returned unchanged. So is a
    // check less than 60000 ms after the last: with checkedAt 1000000 and now 1030000 the gap is
    // 30000, so nothing is written. A clock moved behind checkedAt gives a negative gap and also
    // skips the write.
    if (!code.equals(trial.optString("code"))
        || startedAt <= 0
        || checkedAt < startedAt
        || now - checkedAt < 60000L) {
      return text;
    }
    text = trial.put("checkedAt", now).toString();
    writeText(trialFile, text);
    return text;
  }

  /**
   * Accepts the actions "read", "start-trial" and "save". Each returns JSON with the device code,
   * the token and a trial value, or {"error":true}.
   */
  @JavascriptInterface
  public synchronized String access(String action, String payload) {
    try {
      // The Android ID must be 1 to 16 hex digits, compared in lowercase; otherwise the call ends
      // in the error response.
      String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      if (androidId == null || !androidId.matches("(?i)[a-f0-9]{1,16}")) {
        throw new IllegalStateException();
      }
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(
          ("sale-invoice-license/android/" + androidId.toLowerCase(Locale.ROOT))
              .getBytes(StandardCharsets.UTF_8));
      // Twelve digest bytes become 24 uppercase hex digits, with a dash before each group of three
      // bytes, giving the form A-XXXXXX-XXXXXX-XXXXXX-XXXXXX.
      StringBuilder code = new StringBuilder("A");
      for (int index = 0; index < 12; index++) {
        if (index % 3 == 0) {
          code.append('-');
        }
        code.append(String.format(Locale.ROOT, "%02X", digest[index] & 0xff));
      }
      // For these actions the incoming payload is ignored and replaced by the stored token. The
      // trial file is consulted only when that token is blank after trimming.
      if ("read".equals(action) || "start-trial".equals(action)) {
        payload = readText(file, MAX_LENGTH);
        if (payload == null) {
          payload = "";
        }
        String trial = payload.trim().isEmpty()
            ? readTrial(code.toString(), "start-trial".equals(action))
            : null;
        return new JSONObject().put("code", code.toString()).put("token", payload)
            .put("trial", trial == null ? JSONObject.NULL : trial).toString();
      }
      // A save replaces the token but leaves the trial file as it is, and its response always
      // carries a null trial.
      if (!"save".equals(action) || payload == null || payload.length() > MAX_LENGTH) {
        throw new IllegalArgumentException();
      }
      writeText(file, payload);
      return new JSONObject().put("code", code.toString()).put("token", payload)
          .put("trial", JSONObject.NULL).toString();
    } catch (Exception error) {
      // JSON, I/O, validation and digest failures all collapse into this one object, so the caller
      // cannot tell them apart.
      return "{\"error\":true}";
    }
  }
}
