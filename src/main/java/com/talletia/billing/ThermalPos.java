package com.talletia.billing;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.os.ParcelUuid;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Streams generated receipt PDF pages directly to a thermal receipt printer. */
final class ThermalPos {
  private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  private static final int WIDTH = 576, WIDTH_BYTES = WIDTH / 8, STRIP_HEIGHT = 96, MAX_PAGES = 20;

  private ThermalPos() {}

  static List<BluetoothDevice> pairedPrinters(Context context) throws IOException {
    BluetoothManager manager = context.getSystemService(BluetoothManager.class);
    BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
    if (adapter == null || !adapter.isEnabled()) throw new IOException("Turn on Bluetooth to find your receipt printer.");
    List<BluetoothDevice> printers = new ArrayList<>();
    for (BluetoothDevice device : adapter.getBondedDevices()) if (isPrinter(device)) printers.add(device);
    printers.sort(Comparator.comparing(ThermalPos::label, String.CASE_INSENSITIVE_ORDER));
    return printers;
  }

  static String label(BluetoothDevice device) {
    String name = device.getName();
    return name == null || name.trim().isEmpty() ? "Bluetooth receipt printer" : name;
  }

  @SuppressLint("MissingPermission")
  private static boolean isPrinter(BluetoothDevice device) {
    BluetoothClass deviceClass = device.getBluetoothClass();
    if (deviceClass != null && deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) return true;
    ParcelUuid[] services = device.getUuids();
    if (services != null) for (ParcelUuid service : services) if (SERIAL_PORT.equals(service.getUuid())) return true;
    String name = device.getName();
    return name != null && name.matches("(?i).*(print|thermal|pos|kpc?[- ]?[0-9]).*");
  }

  private interface PrinterJob {
    void send(OutputStream printer) throws IOException, InterruptedException;
  }

  static void print(Context context, String printerId, File document, ScheduledExecutorService timeouts) throws IOException, InterruptedException {
    try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(document, ParcelFileDescriptor.MODE_READ_ONLY))) {
      if (renderer.getPageCount() < 1 || renderer.getPageCount() > MAX_PAGES) throw new IOException("The PDF must have between 1 and " + MAX_PAGES + " receipt pages.");
      withPrinter(context, printerId, timeouts, printer -> {
        printer.write(new byte[] {0x1B, 0x40});
        for (int page = 0; page < renderer.getPageCount(); page++) try (PdfRenderer.Page pdfPage = renderer.openPage(page)) {
          sendPage(pdfPage, printer);
        }
        finishReceipt(printer);
      });
    }
  }

  static void test(Context context, String printerId, ScheduledExecutorService timeouts) throws IOException, InterruptedException {
    withPrinter(context, printerId, timeouts, printer -> {
      printer.write(new byte[] {0x1B, 0x40});
      String connection = printerId.startsWith("usb:") ? "USB" : printerId.startsWith("wifi:") ? "Wi-Fi / LAN" : "Bluetooth";
      printer.write(("SALE INVOICE\nPRINTER TEST\nConnection: " + connection + "\n").getBytes(StandardCharsets.US_ASCII));
      finishReceipt(printer);
    });
  }

  private static void finishReceipt(OutputStream printer) throws IOException {
    printer.write(new byte[] {0x1B, 0x64, 4, 0x1D, 0x56, 0x00});
    printer.flush();
  }

  private static void withPrinter(Context context, String printerId, ScheduledExecutorService timeouts, PrinterJob job) throws IOException, InterruptedException {
    if (printerId.startsWith("wifi:")) {
      try (Socket socket = LanPrinter.open(printerId)) {
        sendJob(socket, socket.getOutputStream(), timeouts, job);
      }
      return;
    }
    if (printerId.startsWith("usb:")) {
      try (OutputStream printer = UsbReceiptPrinter.open(context, printerId)) {
        sendJob(printer, printer, timeouts, job);
      }
      return;
    }
    @SuppressLint("MissingPermission") BluetoothDevice selected = pairedPrinters(context).stream().filter(device -> device.getAddress().equalsIgnoreCase(printerId)).findFirst().orElse(null);
    if (selected == null) throw new IOException("Choose a paired Bluetooth receipt printer.");
    @SuppressLint("MissingPermission") BluetoothSocket socket = selected.createRfcommSocketToServiceRecord(SERIAL_PORT);
    try (socket) {
      var watchdog = timeouts.schedule(() -> close(socket), 9, TimeUnit.SECONDS);
      try { socket.connect(); } catch (IOException error) { throw new IOException("Could not connect to the receipt printer. Check its power and Bluetooth connection."); } finally { watchdog.cancel(false); }
      sendJob(socket, socket.getOutputStream(), timeouts, job);
    }
  }

  private static void sendJob(Closeable connection, OutputStream printer, ScheduledExecutorService timeouts, PrinterJob job) throws IOException, InterruptedException {
    var watchdog = timeouts.schedule(() -> close(connection), 35, TimeUnit.SECONDS);
    try { job.send(printer); } catch (IOException error) { throw new IOException("The printer connection ended before the job was sent. Check the receipt before retrying."); } finally { watchdog.cancel(false); }
  }

  private static void close(Closeable connection) {
    try { connection.close(); } catch (IOException ignored) {}
  }

  private static void sendPage(PdfRenderer.Page page, OutputStream printer) throws IOException, InterruptedException {
    float scale = WIDTH / (page.getWidth() * 0.90f);
    int left = Math.round(page.getWidth() * 0.05f * scale);
    int height = Math.round(page.getHeight() * scale) - left * 2;
    int[] shades = new int[WIDTH * STRIP_HEIGHT];
    byte[] packet = new byte[WIDTH_BYTES * STRIP_HEIGHT];
    Bitmap strip = Bitmap.createBitmap(WIDTH, STRIP_HEIGHT, Bitmap.Config.ARGB_8888);
    try {
      int pendingBlankRows = 0;
      for (int top = 0; top < height; top += STRIP_HEIGHT) {
        int rows = Math.min(STRIP_HEIGHT, height - top);
        strip.eraseColor(Color.WHITE);
        Matrix crop = new Matrix();
        crop.setScale(scale, scale);
        crop.postTranslate(-left, -left - top);
        page.render(strip, null, crop, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
        strip.getPixels(shades, 0, WIDTH, 0, 0, WIDTH, rows);
        Arrays.fill(packet, (byte) 0);
        int lastBlackRow = -1;
        for (int row = 0; row < rows; row++) for (int x = 0; x < WIDTH; x++) {
          int color = shades[row * WIDTH + x];
          if (Color.alpha(color) > 127 && Color.red(color) * 30 + Color.green(color) * 59 + Color.blue(color) * 11 < 15_500) {
            packet[row * WIDTH_BYTES + x / 8] |= 0x80 >> x % 8;
            lastBlackRow = row;
          }
        }
        // Blank rows are held back and sent only once a later row prints,
        // so trailing blank space at the end of a page is dropped.
        if (lastBlackRow < 0) pendingBlankRows += rows;
        else {
          while (pendingBlankRows > 0) {
            int blankRows = Math.min(pendingBlankRows, STRIP_HEIGHT);
            sendRows(printer, new byte[blankRows * WIDTH_BYTES], blankRows);
            pendingBlankRows -= blankRows;
          }
          sendRows(printer, packet, lastBlackRow + 1);
          pendingBlankRows = rows - lastBlackRow - 1;
        }
      }
    } finally {
      strip.recycle();
    }
  }

  private static void sendRows(OutputStream printer, byte[] packet, int rows) throws IOException, InterruptedException {
    printer.write(new byte[] {0x1D, 0x76, 0x30, 0x00, WIDTH_BYTES, 0, (byte) rows, (byte) (rows >> 8)});
    printer.write(packet, 0, WIDTH_BYTES * rows);
    printer.flush();
    Thread.sleep(Math.max(16, rows * 2L));
  }
}
