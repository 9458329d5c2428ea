package com.renvevex.libballyhooj.exceptions;

import org.xmlrpc.android.XMLRPCFault;

import timber.log.Timber;

/**
 * Converts between local exceptions and XML-RPC faults that carry a numeric code.
 */
public class ExceptionMarshaller {

    /**
     * Convert an Exception into an XMLRPCFault.
     *
     * @param e exception to convert.
     * @return XMLRPCFault: Fault representation of Exception.
     */
    public static XMLRPCFault dump(Exception e) {
        int errorCode;
        String message;

        // Other exception types lose their type and message and go out as code 100 with fixed
        // text.
        if (e instanceof BallyhooException) {
            BallyhooException be = (BallyhooException) e;
            errorCode = be.getErrorCode();
            message = be.getMessage();
        } else {
            errorCode = BallyhooException.ERROR_CODE_GENERIC_EXCEPTION;
            message = "Generic error";
        }
        Timber.d("faultString=%s", message);
        return new XMLRPCFault(message, errorCode);
    }

    /**
     * Convert an XMLRPCFault into an Exception.
     *
     * @param code fault code.
     * @param description description of fault.
     * @return Exception: Exception representation of XMLRPCFault.
     */
    public static Exception load(int code, String description) {

        // Every incoming fault becomes a BallyhooException, including codes that have no enum
        // constant.
        return new BallyhooException(code, description);
    }
}
