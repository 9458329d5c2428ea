/*
 * Stand-in media (part of the stand-in HTTP API, not the app): the small real files the data file's knowledge items
 * point to, made at start with the JDK alone: a PNG picture, a one-page PDF, and an MP4 whose video track holds a
 * few Motion-JPEG frames. Each picture is drawn from shapes and colours taken from the item's name (no text, so no
 * fonts are needed).
 */
package standin.http;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Makes small media files in memory with the JDK alone. picture() draws a gradient in a colour
 * taken from the name's hash, a translucent panel, and a dial whose hand turns an eighth of a
 * circle per frame. png() encodes frame 1 of that picture. pdf() writes five objects and records
 * each one's byte offset for the xref table. mp4() encodes two JPEG frames per second and writes
 * ftyp, moov and mdat boxes; moov is built twice because stco must hold mdat's data offset, which
 * depends on moov's size.
 */
public final class Media {
    private Media() {
    }

    /** A picture of the given size for the name: a gradient in the name's colour with a panel and a dial. */
    static BufferedImage picture(String name, int width, int height, int frame) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color base = Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.55f, 0.85f);
        g.setPaint(new GradientPaint(0, 0, base, width, height, base.darker().darker()));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(255, 255, 255, 200));
        g.fillRoundRect(width / 8, height / 6, width * 3 / 4, height * 2 / 3, width / 12, width / 12);
        g.setColor(base.darker());
        int dial = Math.min(width, height) / 3;
        g.fillOval(width / 2 - dial / 2, height / 2 - dial / 2, dial, dial);
        g.setColor(Color.WHITE);
        double angle = Math.PI * 2 * frame / 8;
        g.drawLine(width / 2, height / 2, width / 2 + (int) (Math.cos(angle) * dial / 2),
                height / 2 + (int) (Math.sin(angle) * dial / 2));
        g.dispose();
        return image;
    }

    static byte[] png(String name, int width, int height) throws IOException {
        return encode(picture(name, width, height, 1), "png");
    }

    static byte[] jpeg(BufferedImage image) throws IOException {
        return encode(image, "jpg");
    }

    private static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** A one-page PDF (A4) showing the lines in Helvetica. */
    public static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 18 Tf 56 780 Td 24 TL");
        for (String line : lines) {
            text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
        }
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** An MP4 (ISO base media file) with one video track of Motion-JPEG frames, two a second, for the seconds given. */
    public static byte[] mp4(String name, int seconds) throws IOException {
        int width = 320;
        int height = 240;
        int frames = seconds * 2;
        List<byte[]> samples = new ArrayList<>();
        for (int i = 0; i < frames; i++) samples.add(jpeg(picture(name, width, height, i)));
        int timescale = 1000;
        int duration = seconds * timescale;

        byte[] ftyp = box("ftyp", out -> {
            out.writeBytes("isom");
            out.writeInt(0x200);
            out.writeBytes("isomiso2mp41");
        });
        byte[] sampleEntry = box("jpeg", out -> {
            out.write(new byte[6]);
            out.writeShort(1); // data reference index
            out.write(new byte[16]);
            out.writeShort(width);
            out.writeShort(height);
            out.writeInt(0x00480000);
            out.writeInt(0x00480000);
            out.writeInt(0);
            out.writeShort(1); // frames per sample
            byte[] compressor = new byte[32];
            byte[] compressorName = "Photo - JPEG".getBytes(StandardCharsets.US_ASCII);
            compressor[0] = (byte) compressorName.length;
            System.arraycopy(compressorName, 0, compressor, 1, compressorName.length);
            out.write(compressor);
            out.writeShort(0x18);
            out.writeShort(-1);
        });
        // the chunk offset depends on the size of moov, which does not depend on the offset's value
        int[] chunkOffset = {0};
        Body moovBody = out -> {
            out.write(fullBox("mvhd", 0, 0, b -> {
                b.writeInt(0);
                b.writeInt(0);
                b.writeInt(timescale);
                b.writeInt(duration);
                b.writeInt(0x00010000);
                b.writeShort(0x0100);
                b.write(new byte[10]);
                matrix(b);
                b.write(new byte[24]);
                b.writeInt(2);
            }));
            out.write(box("trak", trak -> {
                trak.write(fullBox("tkhd", 0, 3, b -> {
                    b.writeInt(0);
                    b.writeInt(0);
                    b.writeInt(1);
                    b.writeInt(0);
                    b.writeInt(duration);
                    b.write(new byte[8]);
                    b.writeShort(0);
                    b.writeShort(0);
                    b.writeShort(0);
                    b.writeShort(0);
                    matrix(b);
                    b.writeInt(width << 16);
                    b.writeInt(height << 16);
                }));
                trak.write(box("mdia", mdia -> {
                    mdia.write(fullBox("mdhd", 0, 0, b -> {
                        b.writeInt(0);
                        b.writeInt(0);
                        b.writeInt(timescale);
                        b.writeInt(duration);
                        b.writeShort(0x55c4); // "und"
                        b.writeShort(0);
                    }));
                    mdia.write(fullBox("hdlr", 0, 0, b -> {
                        b.writeInt(0);
                        b.writeBytes("vide");
                        b.write(new byte[12]);
                        b.writeBytes("VideoHandler\0");
                    }));
                    mdia.write(box("minf", minf -> {
                        minf.write(fullBox("vmhd", 0, 1, b -> b.write(new byte[8])));
                        minf.write(box("dinf", dinf -> dinf.write(fullBox("dref", 0, 0, b -> {
                            b.writeInt(1);
                            b.write(fullBox("url ", 0, 1, u -> { }));
                        }))));
                        minf.write(box("stbl", stbl -> {
                            stbl.write(fullBox("stsd", 0, 0, b -> {
                                b.writeInt(1);
                                b.write(sampleEntry);
                            }));
                            stbl.write(fullBox("stts", 0, 0, b -> {
                                b.writeInt(1);
                                b.writeInt(frames);
                                b.writeInt(timescale / 2);
                            }));
                            stbl.write(fullBox("stsc", 0, 0, b -> {
                                b.writeInt(1);
                                b.writeInt(1);
                                b.writeInt(frames);
                                b.writeInt(1);
                            }));
                            stbl.write(fullBox("stsz", 0, 0, b -> {
                                b.writeInt(0);
                                b.writeInt(frames);
                                for (byte[] sample : samples) b.writeInt(sample.length);
                            }));
                            stbl.write(fullBox("stco", 0, 0, b -> {
                                b.writeInt(1);
                                b.writeInt(chunkOffset[0]);
                            }));
                        }));
                    }));
                }));
            }));
        };
        chunkOffset[0] = ftyp.length + box("moov", moovBody).length + 8;
        byte[] moov = box("moov", moovBody);
        byte[] mdat = box("mdat", out -> {
            for (byte[] sample : samples) out.write(sample);
        });
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(ftyp);
        file.write(moov);
        file.write(mdat);
        return file.toByteArray();
    }

    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    private static byte[] box(String type, Body body) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        body.write(new DataOutputStream(content));
        ByteArrayOutputStream box = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(box);
        out.writeInt(content.size() + 8);
        out.writeBytes(type);
        content.writeTo(out);
        return box.toByteArray();
    }

    private static byte[] fullBox(String type, int version, int flags, Body body) throws IOException {
        return box(type, out -> {
            out.writeInt((version << 24) | flags);
            body.write(out);
        });
    }

    private static void matrix(DataOutputStream out) throws IOException {
        int[] unity = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int value : unity) out.writeInt(value);
    }
}
