/*
 * Validates Wi-Fi printer addresses, builds "wifi:<address>:<port>" specs from them, and opens TCP
 * sockets from those specs. Both the id and open methods rely on the same private-address check in
 * bytes.
 */
package com.talletia.billing;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

final class LanPrinter {
  private LanPrinter() {}

  static boolean isAddress(String address) {
    try {
      return bytes(address) != null;
    } catch (IllegalArgumentException ignored) {
      return false;
    }
  }

  private static byte[] bytes(String address) {
    if (address == null || !address.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return null;
    String[] parts = address.split("\\.");
    int[] numbers = new int[4];
    for (int index = 0; index < 4; index++) {
      numbers[index] = Integer.parseInt(parts[index]);
      if (numbers[index] > 255) return null;
    }
    // Only private and link-local IPv4 addresses are accepted.
    boolean privateAddress = numbers[0] == 10
        || (numbers[0] == 172 && numbers[1] >= 16 && numbers[1] <= 31)
        || (numbers[0] == 192 && numbers[1] == 168)
        || (numbers[0] == 169 && numbers[1] == 254);
    if (!privateAddress) return null;
    byte[] bytes = new byte[4];
    // Octets above 127 become negative bytes, but InetAddress uses only their bit pattern, so 192
    // still means 192.
    for (int index = 0; index < 4; index++) bytes[index] = (byte) numbers[index];
    return bytes;
  }

  /**
   * Throws with the user-facing message instead of returning null, for a bad address or a port
   * outside 1 to 65535.
   */
  static String id(String address, int port) {
    if (!isAddress(address) || port < 1 || port > 65535) {
      throw new IllegalArgumentException("Enter the printer's local IPv4 address and port.");
    }
    return "wifi:" + address + ":" + port;
  }

  static Socket open(String spec) throws IOException {
    String[] parts = spec.split(":", -1);
    if (parts.length != 3 || !parts[0].equals("wifi") || !parts[2].matches("[0-9]{1,5}")) {
      throw new IOException("Choose a valid Wi-Fi printer.");
    }
    int port = Integer.parseInt(parts[2]);
    byte[] bytes = bytes(parts[1]);
    if (bytes == null || port < 1 || port > 65535) {
      throw new IOException("Enter the printer's local IPv4 address and port.");
    }
    Socket socket = new Socket();
    try {
      // The connect times out after 6500 ms. On failure the socket is closed and the cause is
      // replaced by a user-facing message.
      socket.connect(new InetSocketAddress(InetAddress.getByAddress(bytes), port), 6500);
      socket.setTcpNoDelay(true);
      return socket;
    } catch (IOException error) {
      try { socket.close(); } catch (IOException ignored) {}
      throw new IOException("Could not connect to the Wi-Fi printer. Check its IP address, port, power and network.");
    }
  }
}
