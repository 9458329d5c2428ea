/*
 * Stand-in servers' wire (not the app's code): an answer that carries more than a value, namely payloads (sent
 * after the XML-RPC body, each ending with the multipart boundary) and extra headers.
 */
package standin.wire;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Reply {
    public final Object value;
    public final List<byte[]> payloads = new ArrayList<>();
    public final Map<String, String> headers = new LinkedHashMap<>();

    public Reply(Object value) {
        this.value = value;
    }

    public Reply payload(byte[] bytes) {
        payloads.add(bytes);
        return this;
    }

    public Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
