/* Stand-in for the XML-RPC library org.xmlrpc.android, which no registry here serves: an XML-RPC
   fault (fault string and fault code) to be sent as a response. */
package org.xmlrpc.android;

public class XMLRPCFault extends Exception {
    private final int faultCode;

    public XMLRPCFault(String faultString, int faultCode) {
        super(faultString);
        this.faultCode = faultCode;
    }

    public String getFaultString() {
        return getMessage();
    }

    public int getFaultCode() {
        return faultCode;
    }
}
