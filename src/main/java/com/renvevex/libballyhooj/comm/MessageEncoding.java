/*
 * Names the body encodings a message can use, each with the name sent in the Encoding header and
 * the charset used to turn the text into bytes; DEFLATE is the default.
 */
package com.renvevex.libballyhooj.comm;

public enum MessageEncoding {
    TEXT("text", "UTF-8"),
    DEFLATE("deflate", "UTF-8");
    public static final String DEFAULT_CHARSET = "UTF-8";
    public static final MessageEncoding DEFAULT_ENCODING = DEFLATE;

    private final String encoding;
    private final String charset;

    MessageEncoding(String encoding, String charset) {
        this.encoding = encoding;
        this.charset = charset;
    }

    /**
     * Lookup ignores case. A null name means no header and gives the default, while an unknown
     * name gives null.
     */
    public static MessageEncoding getEncoding(String encoding){
        if (encoding == null){
            return DEFAULT_ENCODING;
        }
        for (MessageEncoding me : MessageEncoding.values()){
            if (me.getEncoding().equalsIgnoreCase(encoding)){
                return me;
            }
        }
        return null;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getCharset() {
        return charset;
    }
}
