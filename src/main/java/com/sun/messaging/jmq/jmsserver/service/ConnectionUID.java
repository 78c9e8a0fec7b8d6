/*
 * Gives each client connection a distinct ID from one shared counter, whose random start sits in
 * the high 32 bits.
 */
package com.sun.messaging.jmq.jmsserver.service;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Identifies one client connection; a random start keeps the IDs of different brokers apart.
 */
public class ConnectionUID {
    /**
     * The random value is masked to 31 bits and shifted left by 32, so the start is non-negative
     * and increments run in the low half.
     */
    private static final AtomicLong next = new AtomicLong((new Random().nextLong() & 0x7fffffffL) << 32);

    /**
     * Each instance takes the next counter value, and equals and hashCode compare only this
     * number.
     */
    private long id = next.incrementAndGet();

    public boolean equals(Object o) {
        return o instanceof ConnectionUID && ((ConnectionUID)o).id == id;
    }

    public int hashCode() {
        return Long.hashCode(id);
    }

    public String toString() {
        return "ConnectionUID:" + id;
    }
}
