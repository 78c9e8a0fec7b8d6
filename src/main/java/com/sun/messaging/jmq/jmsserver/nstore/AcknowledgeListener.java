/*
 * Listeners are taken from a PacketReference. The message manager's delivery thread calls
 * messageDelivered after writing the last message of a block forwarded with sendready.
 */
package com.sun.messaging.jmq.jmsserver.nstore;

import com.sun.messaging.jmq.io.SysMessageID;
import com.sun.messaging.jmq.jmsserver.multibroker.ConsumerUID;
import com.sun.messaging.jmq.jmsserver.multibroker.Interest;

/**
 * Told when a message is acknowledged by a consumer, and when a block of messages has been
 * delivered to one.
 */
public interface AcknowledgeListener {
    public void messageAcked(SysMessageID mid, ConsumerUID uid);

    public void messageDelivered(SysMessageID mid, Interest ri);
}
