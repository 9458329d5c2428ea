/* Stand-in for Pdfium (com.github.mhiew:pdfium-android), whose native library cannot load on the JVM: the members
 * the app and the served PDF viewer (android-pdf-viewer) call, in plain Java. A document is read by PdfDocument (page
 * tree, page sizes, the text of simple content streams); a page renders as a white page with that text in lines and
 * its page number at the foot, no fonts, images or vector graphics; pages have no links. */
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PdfiumCore {
    private final int mCurrentDpi;

    public PdfiumCore(Context ctx) {
        mCurrentDpi = ctx.getResources().getDisplayMetrics().densityDpi;
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        FileInputStream in = new FileInputStream(fd.getFileDescriptor());
        in.getChannel().position(0);
        PdfDocument document = PdfDocument.read(in.readAllBytes());
        document.parcelFileDescriptor = fd;
        return document;
    }

    public int getPageCount(PdfDocument doc) {
        return doc.pages.size();
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        return pageIndex;
    }

    public int getPageWidth(PdfDocument doc, int index) {
        return pixels(doc.pages.get(index).width);
    }

    public int getPageHeight(PdfDocument doc, int index) {
        return pixels(doc.pages.get(index).height);
    }

    public Size getPageSize(PdfDocument doc, int index) {
        return new Size(getPageWidth(doc, index), getPageHeight(doc, index));
    }

    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeX, int drawSizeY) {
        renderPageBitmap(doc, bitmap, pageIndex, startX, startY, drawSizeX, drawSizeY, false);
    }

    /** Draws the page, drawSizeX × drawSizeY pixels with its corner at (startX, startY), into the bitmap. */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeX, int drawSizeY,
                                 boolean renderAnnot) {
        PdfDocument.Page page = doc.pages.get(pageIndex);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(startX, startY);
        canvas.scale(drawSizeX / page.width, drawSizeY / page.height);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(18);
        float y = 60;
        for (String line : page.lines) {
            canvas.drawText(line, 56, y, paint);
            y += 24;
        }
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText((pageIndex + 1) + " / " + doc.pages.size(), page.width / 2, page.height - 36, paint);
    }

    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        return new ArrayList<>();
    }

    public void closeDocument(PdfDocument doc) {
        try {
            if (doc.parcelFileDescriptor != null) doc.parcelFileDescriptor.close();
        } catch (IOException ignored) {
        }
        doc.parcelFileDescriptor = null;
    }

    private int pixels(float points) {
        return (int) (points * mCurrentDpi / 72);
    }
}
