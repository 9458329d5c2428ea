/*
 * Serializable hook that rewrites raw scanned text or rejects it with an InvalidCodeException
 * whose message the activity shows.
 */
package com.talsatra.baseclient.activities.qr;

import java.io.Serializable;

public interface QRScanResultParser extends Serializable {
    String parse(String data) throws InvalidCodeException;
    class InvalidCodeException extends IllegalArgumentException {
        public InvalidCodeException(String message) {
            super(message);
        }
    }
}
