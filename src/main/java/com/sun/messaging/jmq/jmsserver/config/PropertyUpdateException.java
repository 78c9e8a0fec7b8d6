/*
 * Checked exception that updateProperties throws before it applies any value; the message names
 * the key and the value refused.
 */
package com.sun.messaging.jmq.jmsserver.config;

/**
 * A property value that the broker cannot take.
 */
public class PropertyUpdateException extends Exception {
    public PropertyUpdateException(String msg) {
        super(msg);
    }
}
