/*
 * Turns XML-RPC method calls and responses into text and reads them back, using Android's
 * XmlSerializer and XmlPullParser. serialize and serialize_response both open a document with
 * startDocument and hand each value to writeValue, which recurses through structs and arrays and
 * writes scalars with writeTyped. deserialize checks the root tag to tell a call from a response,
 * then reads with readParam, readValue and readTyped, which recurse the same way. These readers
 * share one rule: each starts with the parser on an element's start tag and leaves it on that
 * element's end tag, so the caller must call nextTag to move on.
 */
package com.renvevex.libballyhooj.comm;

import android.util.Base64;
import android.util.Xml;

import com.renvevex.libballyhooj.exceptions.ExceptionMarshaller;

import org.xmlrpc.android.MethodCall;
import org.xmlrpc.android.XMLRPCFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The XML-RPC text of a message body: method calls, responses and faults.
 *
 * Values map as: String - string, Integer/Short/Byte - int, Long - i8, Float/Double - double,
 * Boolean - boolean, Date - dateTime.iso8601 (UTC), byte[] - base64, Map - struct, any other
 * array or an Iterable - array, null - nil. Read back, a struct is a HashMap and an array an
 * Object[].
 */
public class BallyhooSerializer {
    /**
     * Year, month and day run together, then a literal T and a colon-separated 24-hour time, with
     * no zone suffix; dateFormat pins this pattern to UTC.
     */
    private static final String DATE_FORMAT = "yyyyMMdd'T'HH:mm:ss";

    /**
     * Each element of params becomes one param, in order. If any value has no XML-RPC mapping,
     * writeValue throws IOException and no text is returned.
     */
    public String serialize(String method, Object[] params) throws IOException {
        StringWriter writer = new StringWriter();
        XmlSerializer xml = startDocument(writer);
        xml.startTag(null, "methodCall");
        xml.startTag(null, "methodName").text(method).endTag(null, "methodName");
        xml.startTag(null, "params");
        for (Object param : params) {
            xml.startTag(null, "param");
            writeValue(xml, param);
            xml.endTag(null, "param");
        }
        xml.endTag(null, "params");
        xml.endTag(null, "methodCall");
        xml.endDocument();
        return writer.toString();
    }

    /**
     * An {@link XMLRPCFault} is written as a fault, anything else as the single response value.
     */
    public String serialize_response(Object response) throws IOException {
        StringWriter writer = new StringWriter();
        XmlSerializer xml = startDocument(writer);
        xml.startTag(null, "methodResponse");
        if (response instanceof XMLRPCFault) {
            XMLRPCFault fault = (XMLRPCFault) response;
            // XML-RPC carries a fault as a struct with exactly these two members, written through
            // writeValue like any other map.
            Map<String, Object> faultStruct = new HashMap<>();
            faultStruct.put("faultCode", fault.getFaultCode());
            faultStruct.put("faultString", fault.getFaultString());
            xml.startTag(null, "fault");
            writeValue(xml, faultStruct);
            xml.endTag(null, "fault");
        } else {
            xml.startTag(null, "params").startTag(null, "param");
            writeValue(xml, response);
            xml.endTag(null, "param").endTag(null, "params");
        }
        xml.endTag(null, "methodResponse");
        xml.endDocument();
        return writer.toString();
    }

    /**
     * Returns a {@link MethodCall} for a call, the exception of {@link ExceptionMarshaller#load}
     * for a fault, and the value itself for a response.
     */
    public Object deserialize(String xmlString) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xmlString));
        // Skips the XML declaration and lands on the root element, whose name decides between a
        // call and a response.
        parser.nextTag();
        if ("methodCall".equals(parser.getName())) {
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "methodName");
            // The method name is trimmed, so whitespace around it is dropped.
            String methodName = parser.nextText().trim();
            List<Object> params = new ArrayList<>();
            // A call may omit params; then the next tag is the methodCall end tag and the list
            // stays empty.
            if (parser.nextTag() == XmlPullParser.START_TAG) {
                parser.require(XmlPullParser.START_TAG, null, "params");
                // readParam leaves the parser on a param end tag, so each nextTag lands on the
                // next param or on the params end tag, which ends the loop.
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    params.add(readParam(parser));
                }
            }
            return new MethodCall(methodName, params);
        }
        // Any root other than methodCall must be methodResponse, or require throws
        // XmlPullParserException.
        parser.require(XmlPullParser.START_TAG, null, "methodResponse");
        parser.nextTag();
        if ("fault".equals(parser.getName())) {
            parser.nextTag();
            // faultCode is read as any Number, so a code sent as int or as i8 gives the same value
            // to ExceptionMarshaller.load, whose exception is returned instead of being thrown.
            Map<?, ?> fault = (Map<?, ?>) readValue(parser);
            return ExceptionMarshaller.load(((Number) fault.get("faultCode")).intValue(), (String) fault.get("faultString"));
        }
        parser.require(XmlPullParser.START_TAG, null, "params");
        // Moves to the first param; only that one value of a response is read.
        parser.nextTag();
        return readParam(parser);
    }

    private static XmlSerializer startDocument(StringWriter writer) throws IOException {
        XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(writer);
        // Writes the XML declaration with UTF-8 encoding and no standalone attribute.
        xml.startDocument("UTF-8", null);
        return xml;
    }

    /**
     * The order of checks matters: byte[] is tested before the general array case so it becomes
     * base64 rather than an array of ints, and Map is tested before Iterable. Primitive arrays go
     * through java.lang.reflect.Array, which boxes each element, so int[]{1, 2} writes two int
     * values.
     */
    private static void writeValue(XmlSerializer xml, Object value) throws IOException {
        xml.startTag(null, "value");
        if (value == null) {
            xml.startTag(null, "nil").endTag(null, "nil");
        } else if (value instanceof String) {
            writeTyped(xml, "string", (String) value);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            writeTyped(xml, "int", value.toString());
        } else if (value instanceof Long) {
            writeTyped(xml, "i8", value.toString());
        } else if (value instanceof Double || value instanceof Float) {
            // Float goes out as double and reads back as a Double; for example, 1.5f writes 1.5.
            writeTyped(xml, "double", value.toString());
        } else if (value instanceof Boolean) {
            writeTyped(xml, "boolean", (Boolean) value ? "1" : "0");
        } else if (value instanceof Date) {
            writeTyped(xml, "dateTime.iso8601", dateFormat().format((Date) value));
        } else if (value instanceof byte[]) {
            // NO_WRAP keeps the encoded text on one line, with no line breaks inside the base64
            // element.
            writeTyped(xml, "base64", Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
        } else if (value instanceof Map) {
            xml.startTag(null, "struct");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                xml.startTag(null, "member");
                // Keys pass through String.valueOf, so a key of 7 becomes the name 7 and a null
                // key becomes the four-letter name null; read back, every name is a String.
                writeTyped(xml, "name", String.valueOf(entry.getKey()));
                writeValue(xml, entry.getValue());
                xml.endTag(null, "member");
            }
            xml.endTag(null, "struct");
        } else if (value instanceof Iterable || value.getClass().isArray()) {
            xml.startTag(null, "array").startTag(null, "data");
            if (value instanceof Iterable) {
                for (Object item : (Iterable<?>) value) {
                    writeValue(xml, item);
                }
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    writeValue(xml, Array.get(value, i));
                }
            }
            xml.endTag(null, "data").endTag(null, "array");
        } else {
            // Any other class, such as a Character, has no mapping and fails the whole document.
            throw new IOException("No XML-RPC type for " + value.getClass().getName());
        }
        xml.endTag(null, "value");
    }

    private static void writeTyped(XmlSerializer xml, String type, String text) throws IOException {
        xml.startTag(null, type).text(text).endTag(null, type);
    }

    /** Reads a param element, the parser on its start tag, and leaves the parser on its end tag. */
    private static Object readParam(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "param");
        parser.nextTag();
        Object value = readValue(parser);
        // readValue stops on the value end tag, so one more step is needed to reach the param end
        // tag.
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, null, "param");
        return value;
    }

    /** Reads a value element, the parser on its start tag, and leaves the parser on its end tag. */
    private static Object readValue(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "value");
        StringBuilder text = new StringBuilder();
        // Joins consecutive text events. When a type element follows, this text is only whitespace
        // between tags and is discarded.
        int event = parser.next();
        while (event == XmlPullParser.TEXT || event == XmlPullParser.ENTITY_REF) {
            text.append(parser.getText());
            event = parser.next();
        }
        // For example, a value element holding only abc returns abc untrimmed, and an empty value
        // element returns an empty string.
        if (event == XmlPullParser.END_TAG) {
            // A value without a type element is a string.
            return text.toString();
        }
        Object value = readTyped(parser);
        // readTyped leaves the parser on the type element's end tag, so one more step must land on
        // the value end tag.
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, null, "value");
        return value;
    }

    private static Object readTyped(XmlPullParser parser) throws XmlPullParserException, IOException {
        String type = parser.getName();
        switch (type) {
            case "string":
                // Unlike the numeric types, strings are not trimmed, so surrounding whitespace is
                // kept.
                return parser.nextText();
            case "int":
            case "i4":
                // Text out of range for the type, such as 2147483648 in an int, throws
                // NumberFormatException.
                return Integer.valueOf(parser.nextText().trim());
            case "i8":
                return Long.valueOf(parser.nextText().trim());
            case "double":
                return Double.valueOf(parser.nextText().trim());
            case "boolean":
                // Only the text 1, after trimming, reads as true; any other text reads as false.
                return "1".equals(parser.nextText().trim());
            case "dateTime.iso8601":
                try {
                    // Text that does not match DATE_FORMAT is rethrown as XmlPullParserException,
                    // the same kind of error as other malformed input.
                    return dateFormat().parse(parser.nextText().trim());
                } catch (ParseException e) {
                    throw new XmlPullParserException("Bad dateTime.iso8601: " + e.getMessage());
                }
            case "base64":
                return Base64.decode(parser.nextText(), Base64.DEFAULT);
            case "nil":
                // nextText consumes the empty nil element and leaves the parser on its end tag, as
                // every other case does.
                parser.nextText();
                return null;
            case "struct": {
                HashMap<String, Object> struct = new HashMap<>();
                // Each member is a name followed by a value. A repeated name keeps its last value
                // because HashMap.put replaces. The loop ends on the struct end tag.
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    parser.require(XmlPullParser.START_TAG, null, "member");
                    parser.nextTag();
                    parser.require(XmlPullParser.START_TAG, null, "name");
                    String name = parser.nextText();
                    parser.nextTag();
                    // After the name, nextTag lands on the member's value start tag, where
                    // readValue expects to begin.
                    struct.put(name, readValue(parser));
                    parser.nextTag();
                    parser.require(XmlPullParser.END_TAG, null, "member");
                }
                return struct;
            }
            case "array": {
                List<Object> items = new ArrayList<>();
                // The array's values sit inside a single data element.
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "data");
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    items.add(readValue(parser));
                }
                // The loop stops on the data end tag, and one more step reaches the array end tag.
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, null, "array");
                // Always an Object[], so a List sent through writeValue comes back as an array.
                return items.toArray();
            }
            default:
                throw new XmlPullParserException("Unknown XML-RPC type: " + type);
        }
    }

    private static SimpleDateFormat dateFormat() {
        // A new instance is made on each call, so threads never share one; SimpleDateFormat holds
        // mutable state. Locale.US keeps the text independent of the device locale.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        // UTC is used for both writing and reading, so a Date keeps its instant between devices in
        // different time zones.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
