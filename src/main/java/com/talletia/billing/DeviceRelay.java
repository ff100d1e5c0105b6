/*
 * Forwards one sync request either to a fixed internet endpoint or to a Windows peer on a private
 * IPv4 address at port 49732. Every input is checked for format and size before any connection
 * opens. The internet lane always POSTs and carries the action and peer in headers, while the
 * local lane sends GET or PUT to /sync/<peer>. Every outcome is returned as a JSON string holding
 * either "packet" (the response body quoted as a string, or null) or a user-facing "error"
 * message.
 */
package com.talletia.billing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class DeviceRelay {
  private static final String INTERNET_URL =
      "https://relay-host.example/functions/v1/device-sync";
  private static final int LIMIT = 20_000_000;
  private DeviceRelay() {}

  private static boolean privateAddress(String address) {
    if (!address.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}:49732")) return false;
    String[] parts = address.substring(0, address.indexOf(':')).split("\\.");
    int[] octets = new int[4];
    for (int i = 0; i < 4; i++) {
      octets[i] = Integer.parseInt(parts[i]);
      if (octets[i] > 255 || !parts[i].equals(Integer.toString(octets[i]))) return false;
    }
    return octets[0] == 10 || octets[0] == 127 ||
        (octets[0] == 192 && octets[1] == 168) ||
        (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31);
  }

  static String request(String host, String method, String peer, String time, String nonce, String proof,
                        String body) {
    boolean internet = INTERNET_URL.equals(host);
    if (!internet && !privateAddress(host)) return "{\"error\":\"Invalid local sync request.\"}";
    // The internet lane allows EXCHANGE, or REVOKE only with an empty body; the local lane allows
    // only GET or PUT.
    if (internet ? !(method.equals("EXCHANGE") || (method.equals("REVOKE") && body.isEmpty())) :
        !(method.equals("GET") || method.equals("PUT"))) {
      return "{\"error\":\"Invalid local sync request.\"}";
    }
    // The peer must be 36 characters of lowercase hex and dashes, the time 13 digits, the nonce 32
    // hex digits and the proof 64 hex digits. The body is measured in characters here and in UTF-8
    // bytes again before sending, since encoding can enlarge it.
    if (!peer.matches("[a-f0-9-]{36}") || !time.matches("[0-9]{13}") ||
        !nonce.matches("[a-f0-9]{32}") || !proof.matches("[a-f0-9]{64}") || body.length() > LIMIT) return "{\"error\":\"Invalid local sync request.\"}";
    HttpURLConnection connection = null;
    try {
      // Using NO_PROXY and disabling redirects keeps the request on the address that was just
      // validated.
      connection = (HttpURLConnection) new URL(
          internet ? INTERNET_URL : "http://" + host + "/sync/" + peer)
          .openConnection(Proxy.NO_PROXY);
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(5_000);
      connection.setReadTimeout(7_000);
      connection.setRequestMethod(internet ? "POST" : method);
      if (internet) {
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-Sync-Lane", "android");
        connection.setRequestProperty("X-Sync-Peer", peer);
        connection.setRequestProperty("X-Sync-Action", method);
      }
      connection.setRequestProperty("X-Sync-Time", time);
      connection.setRequestProperty("X-Sync-Nonce", nonce);
      connection.setRequestProperty("X-Sync-Proof", proof);
      // GET sends no body, while every internet request sends one, even an empty REVOKE body. The
      // fixed-length mode streams exactly the encoded byte count.
      if (internet || method.equals("PUT")) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > LIMIT) throw new IOException("Sync file is too large");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(bytes.length);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream output = connection.getOutputStream()) {
          output.write(bytes);
        }
      }
      int status = connection.getResponseCode();
      // Status 204 means there is no packet on either lane. The internet lane maps 401, 413 and
      // any other non-200 status to distinct messages, while the local lane has one message for
      // any non-200.
      if (status == HttpURLConnection.HTTP_NO_CONTENT) return "{\"packet\":null}";
      if (internet && status == HttpURLConnection.HTTP_UNAUTHORIZED) return "{\"error\":\"Internet sync approval or the device clock needs checking.\"}";
      if (internet && status == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) return "{\"error\":\"This company exceeds the size limit for internet sync.\"}";
      if (internet && status != HttpURLConnection.HTTP_OK) return "{\"error\":\"Internet sync is unavailable. It will retry automatically.\"}";
      if (status != HttpURLConnection.HTTP_OK) return "{\"error\":\"The Windows sync service did not accept this request.\"}";
      try (InputStream input = connection.getInputStream(); ByteArrayOutputStream collected = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8_192];
        int count;
        while ((count = input.read(buffer)) != -1) {
          // The size is checked before each write, so the collected bytes never pass LIMIT;
          // overflowing becomes the offline message below.
          if (collected.size() + count > LIMIT) throw new IOException("Sync file is too large");
          collected.write(buffer, 0, count);
        }
        return "{\"packet\":" + JSONObject.quote(new String(collected.toByteArray(), StandardCharsets.UTF_8)) + "}";
      }
    } catch (IOException | RuntimeException ignored) {
      // Any IOException or RuntimeException inside the try, including timeouts and oversize
      // bodies, is reported as the lane's offline message.
      return internet ? "{\"error\":\"Internet sync is offline. The app will retry automatically.\"}" :
          "{\"error\":\"Windows sync is offline. The app will retry automatically.\"}";
    } finally {
      // Runs on every path, including early returns, so the connection is always released.
      if (connection != null) connection.disconnect();
    }
  }
}
