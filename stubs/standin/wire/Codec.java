/*
 * Stand-in servers' wire codec (not the app's code): the messages the app's libballyhooj stack sends and reads, as
 * MessageEncoder/MessageDecoder and BallyhooSerializer write them: "Key: value\r\n" headers and a blank line, the
 * XML-RPC text deflated, then each payload followed by the multipart boundary. Written here because the project's
 * serializer needs android.util.Xml, which the plain JVM the stand-ins run on lacks.
 */
package standin.wire;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.xml.parsers.DocumentBuilderFactory;

public final class Codec {
    public static final String BOUNDARY = "-----xvc342";

    /** One decoded message: a call (method set), a fault (fault set) or a response (value). */
    public static final class Message {
        public final Map<String, String> headers;
        public final String method;
        public final Object[] params;
        public final Object value;
        public final Fault fault;
        public final List<byte[]> payloads;

        Message(Map<String, String> headers, String method, Object[] params, Object value, Fault fault,
                List<byte[]> payloads) {
            this.headers = headers;
            this.method = method;
            this.params = params;
            this.value = value;
            this.fault = fault;
            this.payloads = payloads;
        }
    }

    private Codec() {
    }

    public static byte[] call(String method, Object[] params, List<byte[]> payloads, Map<String, String> headers)
            throws IOException {
        StringBuilder xml = new StringBuilder(prolog()).append("<methodCall><methodName>");
        escape(xml, method).append("</methodName><params>");
        for (Object param : params) {
            xml.append("<param>");
            value(xml, param);
            xml.append("</param>");
        }
        xml.append("</params></methodCall>");
        return frame(xml.toString(), payloads, headers);
    }

    public static byte[] response(Object value, List<byte[]> payloads, Map<String, String> headers)
            throws IOException {
        StringBuilder xml = new StringBuilder(prolog()).append("<methodResponse><params><param>");
        value(xml, value);
        xml.append("</param></params></methodResponse>");
        return frame(xml.toString(), payloads, headers);
    }

    public static byte[] fault(Fault fault) throws IOException {
        Map<String, Object> struct = new HashMap<>();
        struct.put("faultCode", fault.code);
        struct.put("faultString", fault.getMessage() == null ? "" : fault.getMessage());
        StringBuilder xml = new StringBuilder(prolog()).append("<methodResponse><fault>");
        value(xml, struct);
        xml.append("</fault></methodResponse>");
        return frame(xml.toString(), List.of(), Map.of());
    }

    public static Message decode(byte[] bytes) throws IOException {
        int end = indexOf(bytes, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), 0);
        if (end < 0) throw new IOException("message without headers");
        Map<String, String> headers = new LinkedHashMap<>();
        for (String line : new String(bytes, 0, end, StandardCharsets.UTF_8).split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                    line.substring(colon + 1).trim());
        }
        int length = Integer.parseInt(headers.getOrDefault("message-length", "-1"));
        int start = end + 4;
        if (length < 0 || start + length > bytes.length) throw new IOException("bad Message-Length");
        byte[] body = java.util.Arrays.copyOfRange(bytes, start, start + length);
        String xml = "text".equalsIgnoreCase(headers.get("encoding"))
                ? new String(body, StandardCharsets.UTF_8) : inflate(body);
        List<byte[]> payloads = new ArrayList<>();
        if ("multipart".equalsIgnoreCase(headers.get("content-type"))) {
            byte[] boundary = headers.getOrDefault("multipart-boundary", BOUNDARY).getBytes(StandardCharsets.UTF_8);
            int at = start + length;
            while (at < bytes.length) {
                int next = indexOf(bytes, boundary, at);
                if (next < 0) break;
                payloads.add(java.util.Arrays.copyOfRange(bytes, at, next));
                at = next + boundary.length;
            }
        }
        Element root = parse(xml);
        if (root.getTagName().equals("methodCall")) {
            String method = child(root, "methodName").getTextContent().trim();
            List<Object> params = new ArrayList<>();
            Element list = child(root, "params");
            if (list != null) {
                for (Element param : children(list)) params.add(read(child(param, "value")));
            }
            return new Message(headers, method, params.toArray(), null, null, payloads);
        }
        Element fault = child(root, "fault");
        if (fault != null) {
            Map<?, ?> struct = (Map<?, ?>) read(child(fault, "value"));
            return new Message(headers, null, null, null,
                    new Fault(((Number) struct.get("faultCode")).intValue(), (String) struct.get("faultString")),
                    payloads);
        }
        Element param = child(child(root, "params"), "param");
        return new Message(headers, null, null, read(child(param, "value")), null, payloads);
    }

    private static String prolog() {
        return "<?xml version='1.0' encoding='UTF-8' ?>";
    }

    private static byte[] frame(String xml, List<byte[]> payloads, Map<String, String> extra) throws IOException {
        byte[] body = deflate(xml.getBytes(StandardCharsets.UTF_8));
        StringBuilder head = new StringBuilder();
        head.append("Message-Length: ").append(body.length).append("\r\n");
        head.append("Encoding: deflate\r\n");
        if (payloads.isEmpty()) {
            head.append("Content-Type: message\r\n");
        } else {
            StringBuilder sizes = new StringBuilder();
            for (byte[] payload : payloads) sizes.append(sizes.length() == 0 ? "" : ",").append(payload.length);
            head.append("Content-Type: multipart\r\n");
            head.append("Multipart-Boundary: ").append(BOUNDARY).append("\r\n");
            head.append("Multipart-Size: ").append(sizes).append("\r\n");
        }
        for (Map.Entry<String, String> header : extra.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("\r\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(body);
        for (byte[] payload : payloads) {
            out.write(payload);
            out.write(BOUNDARY.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private static void value(StringBuilder xml, Object value) throws IOException {
        xml.append("<value>");
        if (value == null) {
            xml.append("<nil />");
        } else if (value instanceof String) {
            escape(xml.append("<string>"), (String) value).append("</string>");
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            xml.append("<int>").append(value).append("</int>");
        } else if (value instanceof Long) {
            xml.append("<i8>").append(value).append("</i8>");
        } else if (value instanceof Double || value instanceof Float) {
            xml.append("<double>").append(value).append("</double>");
        } else if (value instanceof Boolean) {
            xml.append("<boolean>").append((Boolean) value ? "1" : "0").append("</boolean>");
        } else if (value instanceof Date) {
            xml.append("<dateTime.iso8601>").append(dateFormat().format((Date) value)).append("</dateTime.iso8601>");
        } else if (value instanceof byte[]) {
            xml.append("<base64>").append(Base64.getEncoder().encodeToString((byte[]) value)).append("</base64>");
        } else if (value instanceof Map) {
            xml.append("<struct>");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                escape(xml.append("<member><name>"), String.valueOf(entry.getKey())).append("</name>");
                value(xml, entry.getValue());
                xml.append("</member>");
            }
            xml.append("</struct>");
        } else if (value instanceof Iterable || value.getClass().isArray()) {
            xml.append("<array><data>");
            if (value instanceof Iterable) {
                for (Object item : (Iterable<?>) value) value(xml, item);
            } else {
                for (int i = 0; i < Array.getLength(value); i++) value(xml, Array.get(value, i));
            }
            xml.append("</data></array>");
        } else {
            throw new IOException("No XML-RPC type for " + value.getClass().getName());
        }
        xml.append("</value>");
    }

    private static StringBuilder escape(StringBuilder xml, String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': xml.append("&amp;"); break;
                case '<': xml.append("&lt;"); break;
                case '>': xml.append("&gt;"); break;
                case '"': xml.append("&quot;"); break;
                default: xml.append(c);
            }
        }
        return xml;
    }

    private static Object read(Element value) throws IOException {
        List<Element> typed = children(value);
        if (typed.isEmpty()) return value.getTextContent();
        Element element = typed.get(0);
        String text = element.getTextContent();
        switch (element.getTagName()) {
            case "string": return text;
            case "int":
            case "i4": return Integer.valueOf(text.trim());
            case "i8": return Long.valueOf(text.trim());
            case "double": return Double.valueOf(text.trim());
            case "boolean": return "1".equals(text.trim());
            case "nil": return null;
            case "base64": return Base64.getMimeDecoder().decode(text);
            case "dateTime.iso8601":
                try {
                    return dateFormat().parse(text.trim());
                } catch (ParseException e) {
                    throw new IOException("bad dateTime.iso8601 " + text, e);
                }
            case "struct": {
                HashMap<String, Object> struct = new HashMap<>();
                for (Element member : children(element)) {
                    struct.put(child(member, "name").getTextContent(), read(child(member, "value")));
                }
                return struct;
            }
            case "array": {
                List<Object> items = new ArrayList<>();
                Element data = child(element, "data");
                if (data != null) {
                    for (Element item : children(data)) items.add(read(item));
                }
                return items.toArray();
            }
            default: throw new IOException("unknown XML-RPC type " + element.getTagName());
        }
    }

    private static Element parse(String xml) throws IOException {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            return document.getDocumentElement();
        } catch (Exception e) {
            throw new IOException("bad XML-RPC: " + xml, e);
        }
    }

    private static List<Element> children(Element parent) {
        List<Element> elements = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) elements.add((Element) node);
        }
        return elements;
    }

    private static Element child(Element parent, String name) {
        for (Element element : children(parent)) {
            if (element.getTagName().equals(name)) return element;
        }
        return null;
    }

    private static byte[] deflate(byte[] bytes) {
        Deflater deflater = new Deflater();
        deflater.setInput(bytes);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        return out.toByteArray();
    }

    private static String inflate(byte[] bytes) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(bytes);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("truncated deflate body");
                }
                out.write(buffer, 0, count);
            }
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            inflater.end();
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static int indexOf(byte[] bytes, byte[] wanted, int from) {
        outer:
        for (int i = from; i <= bytes.length - wanted.length; i++) {
            for (int j = 0; j < wanted.length; j++) {
                if (bytes[i + j] != wanted[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
