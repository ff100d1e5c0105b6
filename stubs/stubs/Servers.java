/*
 * Stand-ins for the servers the app talks to, run on this machine: the Windows sync peer (HTTP,
 * port 49732), and over HTTPS on port 443 the internet sync relay (relay-host.example) and the
 * release server (updates.example). The JVM reaches the two names through stubs/hosts
 * (-Djdk.net.hosts.file) and trusts the certificate that the build makes in target/stubs.p12
 * (-Djavax.net.ssl.trustStore). Each rejects a reused nonce (409) and the relay a clock more than
 * five minutes off (401) and a company over its size limit (413).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Servers {
  public static final int RELAY_LIMIT = 1_000_000;
  private static HttpsServer https;
  private static final Set<String> NONCES = new HashSet<>();
  private static final Map<String, String> LEFT = new LinkedHashMap<>();
  private static byte[] releaseFile, metadata;
  private static String releaseName;

  private Servers() {}

  /** The Windows sync peer: PUT /sync/PEER keeps the body, GET returns it, 204 when none is kept. */
  public static HttpServer peer(String address) throws IOException {
    Map<String, byte[]> kept = new LinkedHashMap<>();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), 49732), 0);
    server.createContext("/sync/", exchange -> {
      String peer = exchange.getRequestURI().getPath().substring("/sync/".length());
      byte[] body = exchange.getRequestBody().readAllBytes();
      synchronized (kept) {
        if (!fresh(exchange)) reply(exchange, 409, null);
        else if (exchange.getRequestMethod().equals("PUT")) { kept.put(peer, body); reply(exchange, 204, null); }
        else if (exchange.getRequestMethod().equals("GET")) reply(exchange, kept.containsKey(peer) ? 200 : 204, kept.get(peer));
        else reply(exchange, 405, null);
      }
    });
    server.start();
    return server;
  }

  /** Starts the HTTPS server for relay-host.example and updates.example on 127.0.0.1:443 once. */
  public static synchronized void https() throws Exception {
    if (https != null) return;
    KeyStore store = KeyStore.getInstance("PKCS12");
    char[] password = "stubs-only".toCharArray();
    try (FileInputStream in = new FileInputStream("target/stubs.p12")) { store.load(in, password); }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(tls));
    https.createContext("/functions/v1/device-sync", Servers::relay);
    https.createContext("/sale-invoice-releases/", Servers::release);
    https.start();
  }

  /**
   * The internet relay, for one company: EXCHANGE keeps the body for the other peers and returns
   * what they left (a JSON array) or 204; REVOKE forgets the peer.
   */
  private static synchronized void relay(HttpExchange exchange) throws IOException {
    byte[] body = exchange.getRequestBody().readAllBytes();
    String peer = exchange.getRequestHeaders().getFirst("X-Sync-Peer");
    String action = exchange.getRequestHeaders().getFirst("X-Sync-Action");
    String time = exchange.getRequestHeaders().getFirst("X-Sync-Time");
    if (!exchange.getRequestMethod().equals("POST") || peer == null || action == null || time == null) { reply(exchange, 400, null); return; }
    if (Math.abs(System.currentTimeMillis() - Long.parseLong(time)) > 300_000) { reply(exchange, 401, null); return; }
    if (!fresh(exchange)) { reply(exchange, 409, null); return; }
    if (action.equals("REVOKE")) { LEFT.remove(peer); reply(exchange, 204, null); return; }
    if (!action.equals("EXCHANGE")) { reply(exchange, 400, null); return; }
    long size = body.length;
    for (Map.Entry<String, String> left : LEFT.entrySet()) if (!left.getKey().equals(peer)) size += left.getValue().length();
    if (size > RELAY_LIMIT) { reply(exchange, 413, null); return; }
    if (body.length > 0) LEFT.put(peer, new String(body, StandardCharsets.UTF_8));
    List<String> others = new ArrayList<>();
    for (Map.Entry<String, String> left : LEFT.entrySet()) if (!left.getKey().equals(peer)) others.add(left.getValue());
    if (others.isEmpty()) reply(exchange, 204, null);
    else reply(exchange, 200, ("[" + String.join(",", others) + "]").getBytes(StandardCharsets.UTF_8));
  }

  /** Offers an APK file as a release, signed with stubs/release-key.pem the way check() verifies. */
  public static synchronized void release(File apk, String version, int versionCode) throws Exception {
    releaseFile = Files.readAllBytes(apk.toPath());
    releaseName = "Sale-Invoice-Android-" + version + ".apk";
    StringBuilder sha256 = new StringBuilder();
    for (byte value : MessageDigest.getInstance("SHA-256").digest(releaseFile)) sha256.append(String.format("%02x", value & 255));
    JSONArray signed = new JSONArray().put("sale-invoice-android").put(version).put(versionCode).put(releaseName)
        .put((long) releaseFile.length).put(sha256.toString());
    String pem = new String(Files.readAllBytes(new File("stubs/release-key.pem").toPath()), StandardCharsets.US_ASCII)
        .replace("-----BEGIN PRIVATE KEY-----", "").replace("-----END PRIVATE KEY-----", "");
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem))));
    signer.update(signed.toString().getBytes(StandardCharsets.UTF_8));
    metadata = new JSONObject().put("product", signed.get(0)).put("version", version).put("versionCode", versionCode)
        .put("file", releaseName).put("bytes", releaseFile.length).put("sha256", sha256.toString())
        .put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString().getBytes(StandardCharsets.UTF_8);
  }

  /** Changes one byte of the served APK ("file") or of the served signature ("signature"). */
  public static synchronized void tamper(String part) throws Exception {
    if (part.equals("file")) { releaseFile[releaseFile.length - 1] ^= 1; return; }
    JSONObject changed = new JSONObject(new String(metadata, StandardCharsets.UTF_8));
    byte[] signature = Base64.getDecoder().decode(changed.getString("signature"));
    signature[0] ^= 1;
    metadata = changed.put("signature", Base64.getEncoder().encodeToString(signature)).toString().getBytes(StandardCharsets.UTF_8);
  }

  private static synchronized void release(HttpExchange exchange) throws IOException {
    String name = exchange.getRequestURI().getPath().substring("/sale-invoice-releases/".length());
    if (!exchange.getRequestMethod().equals("GET") || metadata == null) reply(exchange, 404, null);
    else if (name.equals("sale-invoice-android-update.json")) reply(exchange, 200, metadata);
    else if (name.equals(releaseName)) reply(exchange, 200, releaseFile);
    else reply(exchange, 404, null);
  }

  private static boolean fresh(HttpExchange exchange) {
    synchronized (NONCES) { return NONCES.add(String.valueOf(exchange.getRequestHeaders().getFirst("X-Sync-Nonce"))); }
  }

  private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
    if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    exchange.close();
  }
}
