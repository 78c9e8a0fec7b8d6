/*
 * Tests destination type bits and names the type.
 */
package com.sun.messaging.jmq.util;

/**
 * Destination type bits.
 */
public class DestType {
    public static final int DEST_TYPE_QUEUE = 1;
    public static final int DEST_TYPE_TOPIC = 2;

    public static boolean isQueue(int type) {
        // Type 3 has the queue bit, so it counts as a queue.
        return (type & DEST_TYPE_QUEUE) != 0;
    }

    public static String toString(int type) {
        // Any value without the queue bit, including 0, is reported as "topic".
        return isQueue(type) ? "queue" : "topic";
    }
}
