/*
 * Selects the messages an operation applies to.
 */
package com.sun.messaging.jmq.jmsserver.util;

import com.sun.messaging.jmq.jmsserver.nstore.PacketReference;

/**
 * Picks the messages that an operation applies to.
 */
public interface MessageFilter {
    public boolean matches(PacketReference ref);
}
