package com.talletia.billing;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Finds and writes to the bulk output endpoint of a USB printer-class interface. */
final class UsbReceiptPrinter {
  private UsbReceiptPrinter() {}

  static String id(UsbDevice device) {
    return "usb:" + device.getVendorId() + ":" + device.getProductId() + ":" + device.getDeviceId();
  }

  static String label(UsbDevice device) {
    String name = device.getProductName();
    return name == null || name.trim().isEmpty() ? "USB printer " + device.getVendorId() + "/" + device.getProductId() : name;
  }

  private static Port port(UsbDevice device) {
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface channel = device.getInterface(i);
      if (channel.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) continue;
      for (int e = 0; e < channel.getEndpointCount(); e++) {
        UsbEndpoint endpoint = channel.getEndpoint(e);
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) return new Port(channel, endpoint);
      }
    }
    return null;
  }

  static List<UsbDevice> attached(Context context) {
    UsbManager manager = context.getSystemService(UsbManager.class);
    List<UsbDevice> printers = new ArrayList<>();
    if (manager == null) return printers;
    for (UsbDevice device : manager.getDeviceList().values()) if (port(device) != null) printers.add(device);
    return printers;
  }

  static UsbDevice find(Context context, String id) {
    for (UsbDevice device : attached(context)) if (id(device).equals(id)) return device;
    return null;
  }

  static OutputStream open(Context context, String id) throws IOException {
    UsbManager manager = context.getSystemService(UsbManager.class);
    UsbDevice device = find(context, id);
    if (device == null || manager == null) throw new IOException("Connect a USB receipt printer using a USB OTG adapter.");
    if (!manager.hasPermission(device)) throw new IOException("Allow USB printer access on the phone.");
    Port port = port(device);
    UsbDeviceConnection connection = manager.openDevice(device);
    if (connection == null) throw new IOException("Could not open the USB receipt printer.");
    if (!connection.claimInterface(port.channel(), true)) {
      connection.close();
      throw new IOException("Could not claim the USB printer interface.");
    }
    return new OutputStream() {
      private volatile boolean closed;
      @Override public void write(int value) throws IOException { write(new byte[] { (byte) value }, 0, 1); }
      @Override public void write(byte[] bytes, int offset, int length) throws IOException {
        while (length > 0) {
          if (closed) throw new IOException("USB printer is no longer connected.");
          int sent = connection.bulkTransfer(port.endpoint(), bytes, offset, Math.min(4096, length), 4500);
          if (sent <= 0) throw new IOException("USB receipt transfer stopped. Check the receipt before retrying.");
          offset += sent; length -= sent;
        }
      }
      @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        connection.releaseInterface(port.channel());
        connection.close();
      }
    };
  }

  private record Port(UsbInterface channel, UsbEndpoint endpoint) {}
}
