/*
 * Searches the local network over DNS-SD for raw print services of type _pdl-datastream._tcp and
 * returns them as JSON printer rows. find holds a Wi-Fi multicast lock while discovery listens for
 * five seconds, collecting up to eight services keyed by name in a map that the listener callbacks
 * share under the map's own monitor. It then resolves each collected service one at a time and
 * turns each IPv4 result that LanPrinter accepts into a row with id, label, host, port and
 * connection type.
 */
package com.talletia.billing;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WifiReceiptDiscovery {
  private WifiReceiptDiscovery() {}

  static JSONArray find(Context context) throws IOException, InterruptedException, JSONException {
    NsdManager manager = context.getSystemService(NsdManager.class);
    if (manager == null) throw new IOException("Wi-Fi printer discovery is unavailable.");
    WifiManager wifi = context.getApplicationContext().getSystemService(WifiManager.class);
    // With no WifiManager the lock stays null and discovery runs without it.
    WifiManager.MulticastLock lock = wifi == null ? null : wifi.createMulticastLock("sale-invoice-printers");
    Map<String, NsdServiceInfo> found = new LinkedHashMap<>();
    CountDownLatch stopped = new CountDownLatch(1);
    // Holds the start error code; a non-null value after the wait means the search failed.
    AtomicReference<Integer> failure = new AtomicReference<>();
    NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
      @Override public void onStartDiscoveryFailed(String type, int error) { failure.set(error); stopped.countDown(); }
      @Override public void onStopDiscoveryFailed(String type, int error) {}
      @Override public void onDiscoveryStarted(String type) {}
      @Override public void onDiscoveryStopped(String type) {}
      @Override public void onServiceFound(NsdServiceInfo service) {
        // Once eight names are held, new names are dropped, and a repeated name replaces its
        // earlier entry in place only while the map is under the cap.
        synchronized (found) { if (found.size() < 8) found.put(service.getServiceName(), service); }
      }
      @Override public void onServiceLost(NsdServiceInfo service) { synchronized (found) { found.remove(service.getServiceName()); } }
    };
    try {
      if (lock != null) lock.acquire();
      manager.discoverServices("_pdl-datastream._tcp.", NsdManager.PROTOCOL_DNS_SD, listener);
      // Collects services for the whole wait unless discovery fails to start.
      try { stopped.await(5, TimeUnit.SECONDS); } finally { try { manager.stopServiceDiscovery(listener); } catch (IllegalArgumentException ignored) {} }
      if (failure.get() != null) throw new IOException("Could not search the Wi-Fi network. Add the printer by IP address.");
      ArrayList<NsdServiceInfo> services;
      // Copies under the same monitor the callbacks use, so late callbacks cannot change the list
      // during the loop.
      synchronized (found) { services = new ArrayList<>(found.values()); }
      JSONArray rows = new JSONArray();
      for (NsdServiceInfo service : services) {
        AtomicReference<NsdServiceInfo> resolvedService = new AtomicReference<>();
        CountDownLatch resolved = new CountDownLatch(1);
        manager.resolveService(service, new NsdManager.ResolveListener() {
          @Override public void onResolveFailed(NsdServiceInfo info, int error) { resolved.countDown(); }
          @Override public void onServiceResolved(NsdServiceInfo info) { resolvedService.set(info); resolved.countDown(); }
        });
        // A resolve that takes longer than 1.5 seconds ends the whole search and returns only the
        // rows built so far, while a failed resolve just skips that service.
        if (!resolved.await(1_500, TimeUnit.MILLISECONDS)) return rows;
        NsdServiceInfo resolvedInfo = resolvedService.get();
        if (resolvedInfo == null) continue;
        InetAddress address = resolvedInfo.getHost();
        // Skips IPv6 hosts and addresses that LanPrinter rejects.
        if (!(address instanceof Inet4Address) || !LanPrinter.isAddress(address.getHostAddress())) continue;
        String host = address.getHostAddress();
        rows.put(new JSONObject()
          .put("id", LanPrinter.id(host, resolvedInfo.getPort()))
          .put("label", resolvedInfo.getServiceName())
          .put("host", host)
          .put("port", resolvedInfo.getPort())
          .put("connection", "Wi-Fi / LAN"));
      }
      return rows;
    } finally {
      // Checks isHeld so that a lock whose acquire did not complete is not released.
      if (lock != null && lock.isHeld()) lock.release();
    }
  }
}
