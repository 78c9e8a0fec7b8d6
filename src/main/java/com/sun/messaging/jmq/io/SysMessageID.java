/*
 * Each new instance takes the next counter value, even one that readID will overwrite at once.
 * Equality and hashing use both the prefix and the sequence, and the written form is the two longs
 * in that order.
 */
package com.sun.messaging.jmq.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/**
 * System message ID: a random prefix drawn once per process and a counter, so IDs made by
 * different brokers do not collide.
 */
public class SysMessageID {
    /**
     * The mask keeps the prefix non-negative, so it prints as at most twelve hex digits.
     */
    private static final long PREFIX = new Random().nextLong() & 0x7fffffffffffL;
    private static final AtomicLong next = new AtomicLong();

    private long prefix = PREFIX;
    /**
     * The counter is shared by every instance and increments atomically, so threads that make IDs
     * at the same moment still get different sequences.
     */
    private long seq = next.incrementAndGet();

    public void writeID(DataOutputStream dos) throws IOException {
        dos.writeLong(prefix);
        dos.writeLong(seq);
    }

    public void readID(DataInputStream dis) throws IOException {
        prefix = dis.readLong();
        seq = dis.readLong();
    }

    public boolean equals(Object o) {
        return o instanceof SysMessageID && ((SysMessageID)o).prefix == prefix
            && ((SysMessageID)o).seq == seq;
    }

    public int hashCode() {
        return Long.hashCode(prefix * 31 + seq);
    }

    public String toString() {
        // For example, prefix 0x1a2b and sequence 7 print as ID:1a2b-7.
        return "ID:" + Long.toHexString(prefix) + "-" + seq;
    }
}
