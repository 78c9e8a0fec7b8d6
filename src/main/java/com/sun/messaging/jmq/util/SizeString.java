/*
 * Holds a byte count and prints it with a "b" suffix.
 */
package com.sun.messaging.jmq.util;

/**
 * A size in bytes.
 */
public class SizeString {
    private long bytes = 0;

    public SizeString() {
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public long getBytes() {
        return bytes;
    }

    public String toString() {
        // A count of 1024 prints as "1024b".
        return bytes + "b";
    }
}
