/*
 * A consumer's identity. Its ID comes from a counter shared by the whole process, and a consumer
 * made empty has no ID until initializeID or updateUID runs. Equality and hashing use the ID
 * alone, so the connection, broker and ack mode are ignored when comparing. The written form holds
 * the ID, the ack mode and the optional broker, but neither the connection nor the empty flag;
 * reading one always gives a consumer that is not empty.
 */
package com.sun.messaging.jmq.jmsserver.multibroker;

import com.sun.messaging.jmq.jmsserver.Globals;
import com.sun.messaging.jmq.jmsserver.service.ConnectionUID;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Identifies one consumer in the cluster: its ID (a random start keeps the IDs of different
 * brokers apart), the broker it was made on, its connection on that broker and its ack mode.
 * Equal when the IDs are.
 */
public class ConsumerUID {
    /**
     * The random part is masked to 31 bits and moved to the high half, so counting happens in the
     * low half; a random part of 5 makes the first ID (5 << 32) + 1 = 21474836481.
     */
    private static final AtomicLong next = new AtomicLong((new Random().nextLong() & 0x7fffffffL) << 32);

    private long id = 0;
    /**
     * An empty consumer has ID 0.
     */
    private boolean empty = false;
    private ConnectionUID connection = null;
    private BrokerAddress broker = null;
    private boolean autoAck = false;

    /**
     * Draws an ID at once, so the message manager must already be in Globals.
     */
    public ConsumerUID() {
        initializeID();
    }

    public ConsumerUID(boolean empty) {
        if (empty) {
            this.empty = true;
        } else {
            initializeID();
        }
    }

    /**
     * Takes an ID from the wire; no broker or connection is set and the consumer is not empty.
     */
    public ConsumerUID(long id) {
        this.id = id;
    }

    public boolean isEmpty() {
        return empty;
    }

    /**
     * Gives this consumer a new ID, made on this broker.
     */
    public void initializeID() {
        id = next.incrementAndGet();
        empty = false;
        // Needs Globals to hold the message manager, which Broker.start puts there; before that
        // the call throws NullPointerException.
        broker = Globals.getMessageManager().getMessageBus().getMyAddress();
    }

    /**
     * Takes over the ID of another consumer (a durable attached again); the connection and the
     * broker stay this consumer's.
     */
    public void updateUID(ConsumerUID other) {
        // The ack mode also stays this consumer's own.
        id = other.id;
        empty = false;
    }

    public long longValue() {
        return id;
    }

    public boolean isAutoAck() {
        return autoAck;
    }

    public void setAutoAck(boolean autoAck) {
        this.autoAck = autoAck;
    }

    public ConnectionUID getConnectionUID() {
        return connection;
    }

    public void setConnectionUID(ConnectionUID connection) {
        this.connection = connection;
    }

    public BrokerAddress getBrokerAddress() {
        return broker;
    }

    public void writeConsumerUID(DataOutputStream dos) throws IOException {
        dos.writeLong(id);
        dos.writeBoolean(autoAck);
        // The presence flag comes before the optional address, so readConsumerUID knows whether to
        // read one.
        dos.writeBoolean(broker != null);
        if (broker != null) broker.writeAddress(dos);
    }

    public void readConsumerUID(DataInputStream dis) throws IOException {
        id = dis.readLong();
        empty = false;
        autoAck = dis.readBoolean();
        broker = dis.readBoolean() ? BrokerAddress.readAddress(dis) : null;
    }

    public boolean equals(Object o) {
        // Two consumers with the same ID are equal even on different connections or brokers.
        return o instanceof ConsumerUID && ((ConsumerUID)o).id == id;
    }

    public int hashCode() {
        return Long.hashCode(id);
    }

    public String toString() {
        return String.valueOf(id);
    }
}
