/*
 * Stand-in servers' wire (not the app's code): an XML-RPC fault. A handler returns or throws one to answer a
 * request with it (the app turns it into BallyhooException(code)); Connection.call throws one the device answered.
 */
package standin.wire;

public final class Fault extends Exception {
    public final int code;

    public Fault(int code, String message) {
        super(message);
        this.code = code;
    }
}
