/*
 * Stand-in servers' wire (not the app's code): one request as it arrived: method, positional parameters (typed as
 * the app's serializer sent them: String, Integer, Long, Double, Boolean, Date, byte[], HashMap, Object[], null),
 * the payloads of a multipart (streamed) request, and the headers (keys lower-cased).
 */
package standin.wire;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class Call {
    public final String method;
    public final Object[] params;
    public final List<byte[]> payloads;
    public final Map<String, String> headers;

    public Call(String method, Object[] params, List<byte[]> payloads, Map<String, String> headers) {
        this.method = method;
        this.params = params;
        this.payloads = payloads;
        this.headers = headers;
    }

    /** The parameter at index, or null past the end. */
    public Object param(int index) {
        return index < params.length ? params[index] : null;
    }

    /** The parameter as text (numbers too), or null. */
    public String string(int index) {
        Object value = param(index);
        return value == null ? null : String.valueOf(value);
    }

    /** The parameter as a number (an int, or digits in a string), or fallback. */
    public int integer(int index, int fallback) {
        Object value = param(index);
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return value == null ? fallback : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @Override
    public String toString() {
        return method + Arrays.deepToString(params) + (payloads.isEmpty() ? "" : " +" + payloads.size() + " payload(s)");
    }
}
