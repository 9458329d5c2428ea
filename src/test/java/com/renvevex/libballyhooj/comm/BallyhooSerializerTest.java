package com.renvevex.libballyhooj.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvevex.libballyhooj.comm.models.Fault;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Transmittable;
import com.renvevex.libballyhooj.exceptions.BallyhooException;

import org.caltetec.android.MethodCall;
import org.caltetec.android.XMLRPCFault;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BallyhooSerializerTest {
    private final BallyhooSerializer serializer = new BallyhooSerializer();

    @Test
    public void everyValueTypeComesBackAsTheDecoderExpectsIt() throws Exception {
        Map<String, Object> struct = new HashMap<>();
        struct.put("text", "<a & b> \u00e9\u4e2d");
        struct.put("list", List.of(1, 2.5));
        struct.put("floats", new float[] {0.5f});
        struct.put("none", null);
        Date date = new Date(1_700_000_000_000L);
        Object[] params = {7, 1L << 40, true, date, new byte[] {0, -1, 42}, struct, new String[0]};

        Object decoded = serializer.deserialize(serializer.serialize("do_it", params));

        List<Object> back = ((MethodCall) decoded).getParams();
        assertEquals("do_it", ((MethodCall) decoded).getMethodName());
        assertEquals(Arrays.asList(7, 1L << 40, true, date), back.subList(0, 4));
        assertArrayEquals(new byte[] {0, -1, 42}, (byte[]) back.get(4));
        HashMap<?, ?> map = (HashMap<?, ?>) back.get(5);
        assertEquals("<a & b> \u00e9\u4e2d", map.get("text"));
        assertArrayEquals(new Object[] {1, 2.5}, (Object[]) map.get("list"));
        assertArrayEquals(new Object[] {0.5}, (Object[]) map.get("floats"));
        assertTrue(map.containsKey("none"));
        assertNull(map.get("none"));
        assertArrayEquals(new Object[0], (Object[]) back.get(6));
    }

    @Test
    public void responsesFaultsAndUntypedValuesDecode() throws Exception {
        assertEquals(List.of("x"), Arrays.asList((Object[]) serializer.deserialize(serializer.serialize_response(new Object[] {"x"}))));

        Object fault = serializer.deserialize(serializer.serialize_response(new XMLRPCFault("Invalid PIN", 1034)));
        assertEquals(1034, ((BallyhooException) fault).getErrorCode());
        assertEquals("Invalid PIN", ((BallyhooException) fault).getMessage());

        String untyped = "<?xml version=\"1.0\"?><methodResponse><params><param><value>plain</value></param></params></methodResponse>";
        assertEquals("plain", serializer.deserialize(untyped));
    }

    @Test(expected = IOException.class)
    public void aValueWithNoXmlRpcTypeIsRefused() throws Exception {
        serializer.serialize("m", new Object[] {new Object()});
    }

    @Test
    public void multipartPayloadsAndFaultsSurviveTheMessageFraming() throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("localhost", 1, false, "401", "431", "key");
        MessageEncoder encoder = new MessageEncoder(config);
        Request upload = new Request("upload", new Object[] {"r1"},
                new ByteArrayInputStream[] {new ByteArrayInputStream("first".getBytes()), new ByteArrayInputStream("second".getBytes())},
                new Integer[] {5, 6}, new String[] {"a", "b"});

        Transmittable decoded = new MessageDecoder().decode(encoder.encode(upload));

        assertEquals("upload", ((Request) decoded).getMethod());
        assertEquals("5,6", decoded.getHeader("multipart-size"));
        assertArrayEquals("second".getBytes(), decoded.getPayloads()[1].readAllBytes());

        Fault fault = (Fault) new MessageDecoder().decode(encoder.encode(new Fault(303, "Too many")));
        assertEquals(303, (int) fault.getCode());
    }

    @Test
    public void truncatedOrHeaderlessMessagesAreRejected() throws Exception {
        ByteBuffer whole = new MessageEncoder(new ConnectionConfiguration("localhost", 1, false, "401", "431", "key"))
                .encode(new Request("ping", new Object[] {"x"}));
        ByteBuffer cut = ByteBuffer.wrap(Arrays.copyOf(whole.array(), whole.limit() - 3));

        assertThrowsOn(cut, MessageDecoder.IncompleteMessageException.class);
        assertThrowsOn(ByteBuffer.wrap("Encoding: deflate\r\n\r\n".getBytes()), MessageDecoder.MalformedMessageException.class);
    }

    private static void assertThrowsOn(ByteBuffer message, Class<? extends Exception> expected) {
        try {
            new MessageDecoder().decode(message);
        } catch (Exception e) {
            assertEquals(expected, e.getClass());
            return;
        }
        throw new AssertionError("decoded " + expected.getSimpleName());
    }
}
