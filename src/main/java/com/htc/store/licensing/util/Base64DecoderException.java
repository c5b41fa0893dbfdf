package com.htc.store.licensing.util;

/**
 * Thrown by Base64.decode on input that is not Base64.
 */
public class Base64DecoderException extends Exception {

    /**
     * Only the message is kept. The decoder's exception is not attached as the cause.
     */
    public Base64DecoderException(String message) {
        super(message);
    }
}
