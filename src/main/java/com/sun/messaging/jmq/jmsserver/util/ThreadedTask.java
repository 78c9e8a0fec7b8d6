package com.sun.messaging.jmq.jmsserver.util;

/**
 * Marker for the tasks of a ThreadedListProcessor.
 */
public interface ThreadedTask {
}
