/*
 * Reports a selector that cannot be parsed or evaluated, keeping the underlying cause.
 */
package com.sun.messaging.jmq.util.selector;

/**
 * A selector that cannot be parsed or evaluated.
 */
public class SelectorFormatException extends Exception {
    public SelectorFormatException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
