// Stand-in for the PDF renderer SDK's core (com.adobe.mupdf), which can't be had. It opens the file,
// reads its page count plainly from the PDF text and draws each page as a plain white page.
package com.adobe.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private static final Pattern COUNT = Pattern.compile("/Type\\s*/Pages[^>]*?/Count\\s+(\\d+)|/Count\\s+(\\d+)[^>]*?/Type\\s*/Pages");

    private final int _pageCount;

    public MuPDFCore(Context context, String filename) throws Exception {
        String text = new String(Files.readAllBytes(new File(filename).toPath()), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) {
            throw new IOException("Not a PDF file: " + filename);
        }
        // The page tree's /Count wins; page objects are counted when it can't be read.
        int count = 0;
        Matcher m = COUNT.matcher(text);
        while (m.find()) {
            count = Math.max(count, Integer.parseInt(m.group(1) != null ? m.group(1) : m.group(2)));
        }
        if (count == 0) {
            for (m = PAGE.matcher(text); m.find(); count++) { }
        }
        _pageCount = count;
    }

    public int countPages() {
        return _pageCount;
    }

    /**
     * Draws the patch (patchX, patchY, patchW, patchH) of page number page scaled to pageW x pageH:
     * a plain white page, or nothing for an overlay, which has no page background.
     */
    public void drawPage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, boolean isOverlay) {
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
        if (!isOverlay) {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            canvas.drawRect(-patchX, -patchY, pageW - patchX, pageH - patchY, paint);
        }
    }

    public void onDestroy() {
    }
}
