/* Stand-in for the XML-RPC library org.xmlrpc.android, which no registry here serves: an incoming
   method call as the project's BallyhooSerializer decodes it. */
package org.xmlrpc.android;

import java.util.List;

public class MethodCall {
    private final String methodName;
    private final List<Object> params;

    public MethodCall(String methodName, List<Object> params) {
        this.methodName = methodName;
        this.params = params;
    }

    public String getMethodName() {
        return methodName;
    }

    public List<Object> getParams() {
        return params;
    }
}
