// Stand-in for the PDF renderer SDK's document advise sink (com.adobe.reader), which can't be had:
// only the callback that pdf/PdfDocument calls.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface IPdfDocumentAdviseSink {
    void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox);
}
