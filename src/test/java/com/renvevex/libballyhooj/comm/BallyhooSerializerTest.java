/*
 * Round-trips messages through MessageEncoder and MessageDecoder to pin down how each Java type
 * comes back and how faults and untyped values decode. It also covers how multipart payloads and
 * failing payload streams are handled, and how truncated, headerless and piecewise-streamed
 * messages are treated. Every test shares one encoder built from a fixed configuration. decode
 * uses a fresh MessageDecoder each time, and assertThrowsOn requires the exact exception class.
 */
package com.renvevex.libballyhooj.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvevex.libballyhooj.comm.models.Fault;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.comm.models.Transmittable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Messages through MessageEncoder and MessageDecoder: the XML-RPC body, deflate and the header framing. */
@RunWith(RobolectricTestRunner.class)
public class BallyhooSerializerTest {
    private final MessageEncoder encoder = new MessageEncoder(new ConnectionConfiguration("localhost", 1, false, "401", "431", "key"));

    private static Transmittable decode(ByteBuffer message) throws Exception {
        return new MessageDecoder().decode(message);
    }

    @Test
    public void everyValueTypeComesBackAsTheDecoderExpectsIt() throws Exception {
        Map<String, Object> struct = new HashMap<>();
        struct.put("text", "<a & b> \u00e9\u4e2d");
        struct.put("list", List.of(1, 2.5));
        struct.put("floats", new float[] {0.5f});
        struct.put("none", null);
        Date date = new Date(1_700_000_000_000L);
        // The parameters cover an int, a long beyond int range, a boolean, a date, bytes, a
        // struct, and an empty String array. The struct holds XML special characters, non-ASCII
        // text, a list, a float array and a null value.
        Object[] params = {7, 1L << 40, true, date, new byte[] {0, -1, 42}, struct, new String[0]};

        Request decoded = (Request) decode(encoder.encode(new Request("do_it", params)));

        Object[] back = decoded.getParams();
        assertEquals("do_it", decoded.getMethod());
        // The first four must come back equal in type as well as value. For example, 1L << 40 =
        // 1099511627776 must return as a Long, since Long.equals rejects an Integer.
        assertEquals(Arrays.asList(7, 1L << 40, true, date), Arrays.asList(back).subList(0, 4));
        // Bytes come back as a byte array with their signed values kept, -1 included.
        assertArrayEquals(new byte[] {0, -1, 42}, (byte[]) back[4]);
        HashMap<?, ?> map = (HashMap<?, ?>) back[5];
        assertEquals("<a & b> \u00e9\u4e2d", map.get("text"));
        // A List comes back as an Object array and not as a List.
        assertArrayEquals(new Object[] {1, 2.5}, (Object[]) map.get("list"));
        // A float array comes back as an Object array of Double, here 0.5.
        assertArrayEquals(new Object[] {0.5}, (Object[]) map.get("floats"));
        // A null value keeps its key in the decoded map.
        assertTrue(map.containsKey("none"));
        assertNull(map.get("none"));
        // An empty String array comes back as an empty Object array.
        assertArrayEquals(new Object[0], (Object[]) back[6]);
    }

    @Test
    public void responsesFaultsAndUntypedValuesDecode() throws Exception {
        Response<?> response = (Response<?>) decode(encoder.encode(new Response<>(new Object[] {"x"})));
        assertArrayEquals(new Object[] {"x"}, (Object[]) response.getResponse());

        Fault fault = (Fault) decode(encoder.encode(new Fault(1034, "Invalid PIN")));
        assertEquals(1034, (int) fault.getCode());
        assertEquals("Invalid PIN", fault.getMessage());

        // A value with no type element decodes as its plain string. The serializer is called
        // directly, without the message framing.
        String untyped = "<?xml version=\"1.0\"?><methodResponse><params><param><value>plain</value></param></params></methodResponse>";
        assertEquals("plain", new BallyhooSerializer().deserialize(untyped));
    }

    @Test(expected = IOException.class)
    public void aValueWithNoXmlRpcTypeIsRefused() throws Exception {
        // A plain Object has no XML-RPC type, so encode throws IOException instead of sending it.
        encoder.encode(new Request("m", new Object[] {new Object()}));
    }

    @Test
    public void multipartPayloadsSurviveTheMessageFraming() throws Exception {
        // The declared sizes 7 and 6 match the lengths of "first--" and "second".
        Request upload = new Request("upload", new Object[] {"r1"},
                new ByteArrayInputStream[] {new ByteArrayInputStream("first--".getBytes()), new ByteArrayInputStream("second".getBytes())},
                new Integer[] {7, 6}, new String[] {"a", "b"});

        Transmittable decoded = decode(encoder.encode(upload));

        assertEquals("upload", ((Request) decoded).getMethod());
        // The sizes travel as a comma-joined multipart-size header.
        assertEquals("7,6", decoded.getHeader("multipart-size"));
        // a payload may end in the boundary's own leading dashes
        assertArrayEquals("first--".getBytes(), decoded.getPayloads()[0].readAllBytes());
        assertArrayEquals("second".getBytes(), decoded.getPayloads()[1].readAllBytes());
    }

    @Test(expected = IOException.class)
    public void aPayloadWhoseReadFailsFailsTheEncoding() throws Exception {
        // This stream yields the five bytes of "first" and then throws, well short of the declared
        // size of 10.
        InputStream broken = new SequenceInputStream(new ByteArrayInputStream("first".getBytes()), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        });

        encoder.encode(new Request("upload", new Object[] {"r1"}, new InputStream[] {broken}, new Integer[] {10}, new String[] {"a"}));
    }

    @Test
    public void truncatedOrHeaderlessMessagesAreRejected() throws Exception {
        ByteBuffer whole = encoder.encode(new Request("ping", new Object[] {"x"}));
        // Dropping the last 3 bytes leaves a message whose body is shorter than its framing
        // announces.
        ByteBuffer cut = ByteBuffer.wrap(Arrays.copyOf(whole.array(), whole.limit() - 3));

        assertThrowsOn(cut, MessageDecoder.IncompleteMessageException.class);
        // A buffer with only an Encoding header and no body is refused as malformed rather than
        // incomplete.
        assertThrowsOn(ByteBuffer.wrap("Encoding: deflate\r\n\r\n".getBytes()), MessageDecoder.MalformedMessageException.class);
    }

    @Test
    public void aStreamedMessageReadInPiecesDecodesWhole() throws Exception {
        ByteBuffer whole = encoder.encode(new Request("ping", new Object[] {"a longer argument than one read"}));
        // Each read returns at most 16 bytes, so the decoder has to loop over partial reads to get
        // the whole message.
        ByteArrayInputStream trickle = new ByteArrayInputStream(whole.array(), 0, whole.limit()) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 16));
            }
        };

        Request decoded = (Request) new MessageDecoder().decode(trickle);
        assertArrayEquals(new Object[] {"a longer argument than one read"}, decoded.getParams());
    }

    private static void assertThrowsOn(ByteBuffer message, Class<? extends Exception> expected) {
        try {
            decode(message);
        } catch (Exception e) {
            // The class must match exactly, so a subclass of the expected exception fails the
            // test.
            assertEquals(expected, e.getClass());
            return;
        }
        // Reached only when decoding succeeded, which is itself a failure.
        throw new AssertionError("decoded " + expected.getSimpleName());
    }
}
