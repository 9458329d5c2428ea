/*
 * Reasons a call went unanswered. Each carries a fixed code, 0 to 3 in declaration order.
 */
package com.renvevex.lime.hlsdk.client.model;

public enum NoAnswerReason {
    CALL_DECLINED(0),
    CALL_BUSY(1),
    CALL_NO_ANSWER_TIMEOUT(2),
    NO_EXPERTS_AVAILABLE(3);

    private final int mCode;

    NoAnswerReason(int code) {
        this.mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
