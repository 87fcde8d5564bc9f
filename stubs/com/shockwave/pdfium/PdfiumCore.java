/* Stand-in for PdfiumAndroid's PdfiumCore (com.shockwave.pdfium, native renderer, not served): one A4 page, rendered as a blank white page. */
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

/** Opens any file that starts with "%PDF"; it reports one page of 595 x 842 points. */
public class PdfiumCore {

    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;

    public PdfiumCore(Context context) {
    }

    /** Throws IOException when the file is not a PDF. */
    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        FileInputStream in = new FileInputStream(fd.getFileDescriptor());
        byte[] head = new byte[4];
        int n = 0;
        while (n < head.length) {
            int r = in.read(head, n, head.length - n);
            if (r < 0) {
                break;
            }
            n += r;
        }
        if (n < head.length || !"%PDF".equals(new String(head, "US-ASCII"))) {
            throw new IOException("File not in PDF format or corrupted");
        }
        return new PdfDocument(fd);
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        checkPage(pageIndex);
        return pageIndex;
    }

    public int getPageWidthPoint(PdfDocument doc, int pageIndex) {
        checkPage(pageIndex);
        return PAGE_WIDTH;
    }

    public int getPageHeightPoint(PdfDocument doc, int pageIndex) {
        checkPage(pageIndex);
        return PAGE_HEIGHT;
    }

    /** Paints the page's area of the bitmap white (a placeholder page). */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY) {
        checkPage(pageIndex);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        new Canvas(bitmap).drawRect(startX, startY, startX + drawSizeX, startY + drawSizeY, white);
    }

    public void closeDocument(PdfDocument doc) {
        try {
            doc.fd.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private static void checkPage(int pageIndex) {
        if (pageIndex != 0) {
            throw new IndexOutOfBoundsException("page " + pageIndex + " of 1");
        }
    }
}
