/*
 * Stand-ins for the receipt printers (devices) and the phone's printer services: a paired
 * Bluetooth printer, an attached USB printer-class device and a Wi-Fi printer (a TCP listener), each
 * keeping the bytes it receives (and, when a folder is set, appending them to <folder>/<name>.bin);
 * and the phone's DNS-SD service, which tells discovery about the advertised Wi-Fi printers.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.ParcelUuid;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

public final class Printers {
  private static final Map<String, ByteArrayOutputStream> RECEIVED = new ConcurrentHashMap<>();
  private static final List<NsdServiceInfo> ADVERTISED = new ArrayList<>();
  private static final Set<BluetoothDevice> PAIRED = new HashSet<>();
  public static File folder;

  private Printers() {}

  public static byte[] received(String name) {
    ByteArrayOutputStream bytes = RECEIVED.get(name);
    return bytes == null ? new byte[0] : bytes.toByteArray();
  }

  static synchronized void keep(String name, byte[] bytes, int offset, int length) throws IOException {
    RECEIVED.computeIfAbsent(name, key -> new ByteArrayOutputStream()).write(bytes, offset, length);
    if (folder == null) return;
    folder.mkdirs();
    try (FileOutputStream file = new FileOutputStream(new File(folder, name + ".bin"), true)) {
      file.write(bytes, offset, length);
    }
  }

  /** Pairs a device with the phone and turns Bluetooth on; the serial port service is optional. */
  public static BluetoothDevice pair(Context context, String address, String name, boolean serialPort) {
    BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
    ShadowBluetoothDevice shadow = Shadow.extract(device);
    shadow.setName(name);
    if (serialPort) shadow.setUuids(new ParcelUuid[] {new ParcelUuid(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))});
    PAIRED.add(device);
    shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setBondedDevices(PAIRED);
    return device;
  }

  /** Attaches a USB printer-class device (interface class 7 with a bulk OUT endpoint). */
  public static UsbDevice attach(Context context, String name, boolean permitted) {
    UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    UsbInterface printer = new UsbInterface(0, 0, "Printer", 7, 1, 2);
    printer.setEndpoints(new Parcelable[] {out});
    UsbConfiguration configuration = new UsbConfiguration(1, "Printer", 0, 100);
    configuration.setInterfaces(new Parcelable[] {printer});
    UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "Stand-in",
        name, "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
        .build(new IUsbSerialReader.Stub() { @Override public String getSerial(String packageName) { return "1"; } });
    shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permitted);
    return device;
  }

  /** Advertises a raw print service over DNS-SD at a host and port. */
  public static void advertise(String name, String host, int port) throws IOException {
    NsdServiceInfo service = new NsdServiceInfo();
    service.setServiceName(name);
    service.setServiceType("_pdl-datastream._tcp.");
    service.setHost(InetAddress.getByName(host));
    service.setPort(port);
    synchronized (ADVERTISED) { ADVERTISED.add(service); }
  }

  /** A Wi-Fi receipt printer: a TCP listener on a local address that keeps what it is sent. */
  public static ServerSocket listen(String name, String host, int port) throws IOException {
    ServerSocket server = new ServerSocket(port, 4, InetAddress.getByName(host));
    Thread thread = new Thread(() -> {
      while (!server.isClosed()) {
        try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
          byte[] buffer = new byte[8192];
          for (int read; (read = in.read(buffer)) != -1;) keep(name, buffer, 0, read);
        } catch (IOException ignored) {
          // The next connection is a new job.
        }
      }
    });
    thread.setDaemon(true);
    thread.start();
    return server;
  }

  @Implements(BluetoothDevice.class)
  public static class BluetoothPrinter extends ShadowBluetoothDevice {
    @RealObject private BluetoothDevice device;

    @Resetter
    public static void reset() {
      ShadowBluetoothDevice.reset();
      PAIRED.clear();
      RECEIVED.clear();
      synchronized (ADVERTISED) { ADVERTISED.clear(); }
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
      BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
      String name = "bluetooth-" + device.getAddress().replace(':', '-');
      ((ShadowBluetoothSocket) Shadow.extract(socket)).setOutputStream(new PipedOutputStream() {
        @Override public void write(int value) throws IOException { write(new byte[] {(byte) value}, 0, 1); }
        @Override public void write(byte[] bytes, int offset, int length) throws IOException { keep(name, bytes, offset, length); }
        @Override public void flush() {}
        @Override public void close() {}
      });
      return socket;
    }
  }

  @Implements(UsbDeviceConnection.class)
  public static class UsbPrinter extends ShadowUsbDeviceConnection {
    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
      try {
        keep("usb", buffer, offset, length);
        return length;
      } catch (IOException error) {
        return -1;
      }
    }
  }

  /** The phone's DNS-SD: discovery finds each advertised service of the type, resolving gives its host. */
  @Implements(NsdManager.class)
  public static class Nsd extends ShadowNsdManager {
    @Implementation
    @Override
    protected void discoverServices(String type, int protocol, NsdManager.DiscoveryListener listener) {
      super.discoverServices(type, protocol, listener);
      // Callbacks fire synchronously inside discoverServices on the caller's thread, whereas
      // Android delivers them asynchronously.
      listener.onDiscoveryStarted(type);
      synchronized (ADVERTISED) {
        for (NsdServiceInfo service : ADVERTISED) {
          if (!service.getServiceType().equals(type)) continue;
          NsdServiceInfo found = new NsdServiceInfo();
          found.setServiceName(service.getServiceName());
          found.setServiceType(type);
          listener.onServiceFound(found);
        }
      }
    }

    @Implementation
    @Override
    protected void resolveService(NsdServiceInfo service, NsdManager.ResolveListener listener) {
      synchronized (ADVERTISED) {
        for (NsdServiceInfo advertised : ADVERTISED) {
          if (advertised.getServiceName().equals(service.getServiceName())) {
            // Matching is by name alone, ignoring type, and the listener gets the advertised
            // object itself; failure is also reported synchronously.
            listener.onServiceResolved(advertised);
            return;
          }
        }
      }
      listener.onResolveFailed(service, NsdManager.FAILURE_INTERNAL_ERROR);
    }
  }
}
