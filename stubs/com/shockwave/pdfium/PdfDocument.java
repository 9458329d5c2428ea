/* Stand-in for Pdfium's PdfDocument (see PdfiumCore.java): the pages of a PDF file as this stand-in reads them, each
 * with its size (MediaBox, in points) and the text of its uncompressed or Flate-compressed content stream. */
package com.shockwave.pdfium;

import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class PdfDocument {
    ParcelFileDescriptor parcelFileDescriptor;
    final List<Page> pages = new ArrayList<>();

    static class Page {
        float width = 612;
        float height = 792;
        final List<String> lines = new ArrayList<>();
    }

    /** A link on a page; this stand-in finds none. */
    public static class Link {
        private final RectF bounds;
        private final Integer destPageIdx;
        private final String uri;

        public Link(RectF bounds, Integer destPageIdx, String uri) {
            this.bounds = bounds;
            this.destPageIdx = destPageIdx;
            this.uri = uri;
        }

        public RectF getBounds() {
            return bounds;
        }

        public Integer getDestPageIdx() {
            return destPageIdx;
        }

        public String getUri() {
            return uri;
        }
    }

    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)endobj", Pattern.DOTALL);
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
    private static final Pattern BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)");
    private static final Pattern STRING = Pattern.compile("\\(((?:\\\\.|[^\\\\)])*)\\)");

    /** Reads the file's objects and walks its page tree from the catalog, in page order. */
    static PdfDocument read(byte[] bytes) throws IOException {
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) throw new IOException("not a PDF file");
        Map<String, String> objects = new HashMap<>();
        Matcher m = OBJECT.matcher(text);
        while (m.find()) objects.put(m.group(1), m.group(2));
        PdfDocument doc = new PdfDocument();
        for (Map.Entry<String, String> e : objects.entrySet()) {
            if (e.getValue().matches("(?s)\\s*<<.*/Type\\s*/Catalog\\b.*")) {
                Matcher pages = Pattern.compile("/Pages\\s+(\\d+)\\s+\\d+\\s+R").matcher(e.getValue());
                if (pages.find()) doc.walk(objects, pages.group(1), null, 0);
            }
        }
        if (doc.pages.isEmpty()) throw new IOException("no pages found");
        return doc;
    }

    private void walk(Map<String, String> objects, String id, float[] box, int depth) {
        String dict = objects.get(id);
        if (dict == null || depth > 32) return;
        Matcher b = BOX.matcher(dict);
        if (b.find()) box = new float[]{Float.parseFloat(b.group(3)) - Float.parseFloat(b.group(1)),
                Float.parseFloat(b.group(4)) - Float.parseFloat(b.group(2))};
        Matcher kids = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]").matcher(dict);
        if (dict.matches("(?s)\\s*<<.*/Type\\s*/Pages\\b.*") && kids.find()) {
            Matcher ref = REF.matcher(kids.group(1));
            while (ref.find()) walk(objects, ref.group(1), box, depth + 1);
            return;
        }
        Page page = new Page();
        if (box != null) {
            page.width = box[0];
            page.height = box[1];
        }
        Matcher contents = Pattern.compile("/Contents\\s*(\\[[^\\]]*\\]|\\d+\\s+\\d+\\s+R)").matcher(dict);
        if (contents.find()) {
            Matcher ref = REF.matcher(contents.group(1));
            while (ref.find()) page.lines.addAll(text(objects.get(ref.group(1))));
        }
        pages.add(page);
    }

    /** The literal strings a content stream shows, one line each. */
    private static List<String> text(String stream) {
        List<String> lines = new ArrayList<>();
        if (stream == null) return lines;
        int start = stream.indexOf("stream");
        int end = stream.lastIndexOf("endstream");
        if (start < 0 || end < start) return lines;
        start += 6;
        if (stream.startsWith("\r\n", start)) start += 2;
        else if (stream.startsWith("\n", start)) start += 1;
        String content = stream.substring(start, end);
        if (stream.substring(0, start).contains("/FlateDecode")) {
            Inflater inflater = new Inflater();
            inflater.setInput(content.getBytes(StandardCharsets.ISO_8859_1));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try {
                while (!inflater.finished()) {
                    int n = inflater.inflate(buffer);
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                    out.write(buffer, 0, n);
                }
            } catch (DataFormatException e) {
                return lines;
            }
            content = out.toString(StandardCharsets.ISO_8859_1);
        }
        Matcher s = STRING.matcher(content);
        while (s.find()) lines.add(s.group(1).replaceAll("\\\\(.)", "$1"));
        return lines;
    }
}
