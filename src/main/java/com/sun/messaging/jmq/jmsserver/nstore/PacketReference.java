/*
 * Holds one stored message and decides when it can leave the packet store. Consumers are added
 * through update and removed through acknowledged or release. When the last one goes, destroy
 * marks the reference and removes it from Globals' packet store under its system message ID. The
 * per-consumer sent set, the delivery count, the listener list and the attached data are kept
 * alongside, and each is reached through its own accessors.
 */
package com.sun.messaging.jmq.jmsserver.nstore;

import com.sun.messaging.jmq.io.Packet;
import com.sun.messaging.jmq.io.SysMessageID;
import com.sun.messaging.jmq.jmsserver.Globals;
import com.sun.messaging.jmq.jmsserver.multibroker.BrokerAddress;
import com.sun.messaging.jmq.jmsserver.multibroker.ConsumerUID;
import com.sun.messaging.jmq.jmsserver.multibroker.Interest;
import com.sun.messaging.jmq.jmsserver.util.BrokerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * One stored message. It tracks the consumers it went to (one for a queue, each matching one for
 * a topic); when all of them have acknowledged it, it is destroyed and leaves the packet store.
 * A message forwarded from another broker keeps that broker as its home, where acks go back.
 */
public class PacketReference {
    private Packet pkt;
    private Destination dest;
    private Hashtable props = null;
    /**
     * Consumer UIDs still owed an acknowledgement. When this set becomes empty through release,
     * the reference is destroyed.
     */
    private HashSet pending = new HashSet();
    /**
     * Consumers the packet has been written to. The shown code only ever adds to this set.
     */
    private HashSet sent = new HashSet();
    private int deliveryCount = 0;
    private boolean destroyed = false;
    private List listeners = new ArrayList();
    private Hashtable attached = new Hashtable();
    private Runnable sentCB = null;
    private BrokerAddress home = null;
    private boolean sendack = false;

    public PacketReference(Packet pkt, Destination dest) {
        this.pkt = pkt;
        this.dest = dest;
    }

    public Packet getPacket() {
        return pkt;
    }

    public Destination getDestination() {
        return dest;
    }

    public SysMessageID getSysMessageID() {
        return pkt.getSysMessageID();
    }

    public int getSize() {
        return pkt.getMessageBody().length;
    }

    public synchronized Hashtable getProperties() throws IOException, ClassNotFoundException {
        // Parsed on first use and then cached. The lock makes concurrent first calls parse only
        // once.
        if (props == null) props = pkt.getProperties();
        return props;
    }

    /**
     * The JMS header fields that a selector may name.
     */
    public HashMap getHeaders() {
        HashMap h = new HashMap();
        h.put("JMSMessageID", getSysMessageID().toString());
        h.put("JMSPriority", Integer.valueOf(pkt.getPriority()));
        h.put("JMSTimestamp", Long.valueOf(pkt.getTimestamp()));
        return h;
    }

    public BrokerAddress getHome() {
        return home;
    }

    public boolean getSendAck() {
        return sendack;
    }

    public void setHome(BrokerAddress home, boolean sendack) {
        this.home = home;
        this.sendack = sendack;
    }

    /**
     * Sets the consumer the message goes to; a queue message has one at a time.
     */
    public synchronized void update(Interest i) {
        // For a queue the new consumer replaces the old one, so pending holds at most one entry.
        // For a topic the entries accumulate. Adding the same UID twice leaves the set unchanged.
        if (pkt.getIsQueue()) pending.clear();
        pending.add(i.getConsumerUID());
    }

    public synchronized boolean hasConsumers() {
        return !pending.isEmpty();
    }

    /**
     * Counts a delivery of the message to a consumer.
     */
    public synchronized void delivered(ConsumerUID id) throws IOException, BrokerException {
        // The count covers the message as a whole, because id is not used: one delivery to
        // consumer A and one to consumer B give a count of 2.
        deliveryCount++;
    }

    public synchronized int getDeliveryCount() {
        return deliveryCount;
    }

    public synchronized boolean getIsSent(ConsumerUID id) {
        return sent.contains(id);
    }

    public void markSent(ConsumerUID id) {
        Runnable cb;
        // The callback is read under the lock but run after the lock is released, so it may call
        // back into this reference without holding its monitor.
        synchronized (this) {
            sent.add(id);
            cb = sentCB;
        }
        if (cb != null) cb.run();
    }

    public synchronized void setSentMessageCB(Runnable cb) {
        sentCB = cb;
    }

    public synchronized void addAcknowledgementListener(AcknowledgeListener l) {
        if (!listeners.contains(l)) listeners.add(l);
    }

    public synchronized List getAcknowledgementListeners() {
        // Returns a copy, so acknowledged can loop over the listeners without the lock while other
        // threads add listeners.
        return new ArrayList(listeners);
    }

    public synchronized boolean isDestroyed() {
        return destroyed;
    }

    public void addAttachedData(Object key, Object data) {
        attached.put(key, data);
    }

    public Object getAttachedData(Object key) {
        return attached.get(key);
    }

    /**
     * The consumer acknowledged the message: the listeners are told, and the message is
     * destroyed once no consumer is left.
     */
    public void acknowledged(ConsumerUID id) {
        // Listeners are told before release, so they run while the message may still be in the
        // store.
        for (Iterator i = getAcknowledgementListeners().iterator(); i.hasNext(); ) {
            ((AcknowledgeListener)i.next()).messageAcked(getSysMessageID(), id);
        }
        release(id);
    }

    /**
     * The consumer no longer takes the message (it went away).
     */
    public void release(ConsumerUID id) {
        synchronized (this) {
            pending.remove(id);
            // With pending {A, B}, release(A) leaves {B} and returns. release(B) empties the set
            // and destroys the message. Once the set is empty, a repeated release of any id calls
            // destroy again, and the store's remove then finds nothing.
            if (!pending.isEmpty()) return;
        }
        destroy();
    }

    public void destroy() {
        synchronized (this) {
            destroyed = true;
        }
        // Runs outside this object's lock. The store keeps its references in a Hashtable, which
        // synchronizes on its own.
        Globals.getPacketStore().remove(getSysMessageID());
    }

    public String toString() {
        return "PacketReference[" + getSysMessageID() + "]";
    }
}
