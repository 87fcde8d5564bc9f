/* Stand-in for PdfiumAndroid's PdfDocument (com.shockwave.pdfium, native, not served): an opened document's file descriptor. */
package com.shockwave.pdfium;

import android.os.ParcelFileDescriptor;

public class PdfDocument {

    final ParcelFileDescriptor fd;

    PdfDocument(ParcelFileDescriptor fd) {
        this.fd = fd;
    }
}
