/*
 * Stand-in (Robolectric shadow): Robolectric has no PDF renderer, so PdfRenderer and its pages are
 * rendered here with Apache PDFBox, into the Bitmap through the given Matrix, over what the Bitmap
 * already holds, as Android's renderer does.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  private PDDocument document;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
      document = Loader.loadPDF(in.readAllBytes());
    } finally {
      input.close();
    }
  }

  @Implementation
  protected int getPageCount() {
    return document.getNumberOfPages();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    PdfRenderer.Page page = Shadow.newInstanceOf(PdfRenderer.Page.class);
    ShadowPage shadow = Shadow.extract(page);
    shadow.document = document;
    shadow.index = index;
    return page;
  }

  @Implementation
  protected void close() {
    try { document.close(); } catch (IOException ignored) {}
  }

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private PDDocument document;
    private int index;

    private PDRectangle box() {
      return document.getPage(index).getMediaBox();
    }

    @Implementation
    protected int getWidth() {
      return Math.round(box().getWidth());
    }

    @Implementation
    protected int getHeight() {
      return Math.round(box().getHeight());
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
      int width = destination.getWidth(), height = destination.getHeight();
      int[] pixels = new int[width * height];
      destination.getPixels(pixels, 0, width, 0, 0, width, height);
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      image.setRGB(0, 0, width, height, pixels, 0, width);
      float[] values = new float[9];
      transform.getValues(values);
      // PDFBox clears the page to the background first, so the page is drawn on a clear layer laid over the Bitmap.
      BufferedImage layer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = layer.createGraphics();
      graphics.setBackground(new Color(0, true));
      graphics.translate(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
      graphics.scale(values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]);
      new PDFRenderer(document).renderPageToGraphics(index, graphics);
      graphics.dispose();
      graphics = image.createGraphics();
      graphics.drawImage(layer, 0, 0, null);
      graphics.dispose();
      image.getRGB(0, 0, width, height, pixels, 0, width);
      destination.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void close() {}
  }
}
