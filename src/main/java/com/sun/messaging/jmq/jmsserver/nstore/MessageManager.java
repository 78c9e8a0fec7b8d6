/*
 * Is the hub for client sends and cluster callbacks. sendMessage finds or creates the destination,
 * checks its limits against stored messages, stores the reference and lets the destination's
 * router pick interests. The router queues each delivery on the single Delivery processor, which
 * hands it to the bus for a local or remote write. Acks come back through acknowledge from clients
 * or processRemoteAck from the cluster, and both end in processAck.
 */
package com.sun.messaging.jmq.jmsserver.nstore;

import com.sun.messaging.jmq.io.Packet;
import com.sun.messaging.jmq.io.Status;
import com.sun.messaging.jmq.io.SysMessageID;
import com.sun.messaging.jmq.jmsserver.Globals;
import com.sun.messaging.jmq.jmsserver.config.BrokerConfig;
import com.sun.messaging.jmq.jmsserver.multibroker.BrokerAddress;
import com.sun.messaging.jmq.jmsserver.multibroker.ConsumerUID;
import com.sun.messaging.jmq.jmsserver.multibroker.Interest;
import com.sun.messaging.jmq.jmsserver.multibroker.MessageBus;
import com.sun.messaging.jmq.jmsserver.multibroker.MessageBusCallback;
import com.sun.messaging.jmq.jmsserver.multibroker.RouteTable;
import com.sun.messaging.jmq.jmsserver.persist.Store;
import com.sun.messaging.jmq.jmsserver.resources.BrokerResources;
import com.sun.messaging.jmq.jmsserver.service.ConnectionUID;
import com.sun.messaging.jmq.jmsserver.service.imq.IMQConnection;
import com.sun.messaging.jmq.jmsserver.util.BrokerException;
import com.sun.messaging.jmq.jmsserver.util.MessageFilter;
import com.sun.messaging.jmq.jmsserver.util.ThreadedListProcessor;
import com.sun.messaging.jmq.jmsserver.util.ThreadedTask;
import com.sun.messaging.jmq.util.DestType;
import com.sun.messaging.jmq.util.SizeString;
import com.sun.messaging.jmq.util.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Joins the destinations, the route table and the message bus: takes the messages that clients
 * send, hands them to their destination's router, writes the routed ones to the consumers'
 * connections and processes the acknowledgements.
 */
public class MessageManager implements MessageBusCallback, RouteMessageCallback {
    private Logger logger = Globals.getLogger();
    private BrokerResources rb = Globals.getBrokerResources();
    private PacketStore pstore;
    private MessageBus mbus;
    private RouteTable rtable;
    /**
     * Keyed by a "Queue:" or "Topic:" prefix plus the name, so a queue and a topic may share a
     * name; guarded by its own monitor.
     */
    private HashMap destinations = new HashMap();
    private Delivery delivery = new Delivery();

    public MessageManager(PacketStore pstore, Store store, BrokerConfig config) throws IOException {
        this.pstore = pstore;
        // The bus binds the cluster port here, so a bind failure fails construction; this manager
        // is the bus's callback.
        mbus = new MessageBus(this, config);
        rtable = new RouteTable(mbus, pstore, store);
    }

    public MessageBus getMessageBus() {
        return mbus;
    }

    public RouteTable getRouteTable() {
        return rtable;
    }

    /**
     * The destination of that name and type, made when create is true and it does not exist.
     */
    public Destination getDestination(String name, boolean isQueue, boolean create) {
        // Example: a queue named orders has the key "Queue:orders".
        String key = (isQueue ? "Queue:" : "Topic:") + name;
        synchronized (destinations) {
            Destination d = (Destination)destinations.get(key);
            // Creation happens under the map's monitor, so two callers never make two destinations
            // for one key.
            if (d == null && create) {
                d = new Destination(name, isQueue ? DestType.DEST_TYPE_QUEUE : DestType.DEST_TYPE_TOPIC);
                destinations.put(key, d);
            }
            return d;
        }
    }

    /**
     * A null type looks for a queue, then a topic.
     */
    private Destination findDestination(String name, Integer type) throws BrokerException {
        Destination d = null;
        // Example: type null and only a topic named x exists, so the queue lookup fails and the
        // topic lookup finds it. A queue type never falls back to topics.
        if (type == null || DestType.isQueue(type.intValue())) d = getDestination(name, true, false);
        if (d == null && (type == null || !DestType.isQueue(type.intValue()))) {
            d = getDestination(name, false, false);
        }
        if (d == null) {
            throw new BrokerException(rb.getKString("B4100", name), "B4100", null, Status.NOT_FOUND);
        }
        return d;
    }

    /**
     * Stores a message sent by a client and routes it; a send past a limit of its destination is
     * refused.
     */
    public void sendMessage(Packet pkt, ConnectionUID from) throws BrokerException {
        // Sending to an unknown name creates the destination.
        Destination d = getDestination(pkt.getDestination(), pkt.getIsQueue(), true);
        DestinationRouter r = d.getRouter();
        // Every sent message gets a fresh message ID, replacing any ID the packet had.
        pkt.setSysMessageID(new SysMessageID());
        PacketReference ref = new PacketReference(pkt, d);
        // Counting and storing happen under the destination's monitor, so concurrent sends to it
        // see each other's stored messages when checking limits.
        synchronized (d) {
            String limit = null;
            // count and bytes start with the new message. Example: countLimit 10 with 10 stored
            // gives count 11, and the send is refused.
            int count = 1;
            long bytes = ref.getSize();
            for (Iterator i = pstore.getMessages().iterator(); i.hasNext(); ) {
                PacketReference o = (PacketReference)i.next();
                // Only messages stored against this same Destination object are counted.
                if (o.getDestination() == d) {
                    count++;
                    bytes += o.getSize();
                }
            }
            // Checked in this order: per-message size, then count, then total bytes. Only the
            // first limit exceeded is reported.
            if (r.sizeLimit != null && ref.getSize() > r.sizeLimit.getBytes()) {
                limit = "message size " + ref.getSize() + " > " + r.sizeLimit;
            } else if (r.countLimit >= 0 && count > r.countLimit) {
                limit = "message count " + count + " > " + r.countLimit;
            } else if (r.memoryLimit != null && bytes > r.memoryLimit.getBytes()) {
                limit = "total bytes " + bytes + " > " + r.memoryLimit;
            }
            if (limit != null) {
                throw new BrokerException(rb.getKString("B4101", d, limit), "B4101", null, Status.ERROR);
            }
            pstore.store(ref);
        }
        // Routing runs outside the lock, after the message is stored.
        r.sendMessage(ref, r.destRouteMessage(ref, from));
    }

    /**
     * A client acknowledged a message for a consumer; a message from another broker is acked
     * there too.
     */
    public void acknowledge(SysMessageID id, ConsumerUID cuid) throws BrokerException {
        PacketReference ref = pstore.retrieve(id);
        if (ref == null) {
            throw new BrokerException("Unknown message " + id, null, null, Status.NOT_FOUND);
        }
        // Only a reference with a home broker is acked remotely, as the bus sets for a message
        // arriving over a link, and only if the sender asked for acks. The local ack follows
        // either way.
        if (ref.getHome() != null && ref.getSendAck()) {
            mbus.sendMessageAck(ref.getHome(), ref, cuid, MessageBus.ACK_CONSUMED);
        }
        processAck(ref, cuid, MessageBus.ACK_CONSUMED);
    }

    public void purgeDestination(String name, Integer type, MessageFilter filter)
        throws BrokerException {
        Destination d = findDestination(name, type);
        for (Iterator i = pstore.getMessages().iterator(); i.hasNext(); ) {
            PacketReference ref = (PacketReference)i.next();
            // The filter is asked about each stored message of this destination; the router is
            // told only after the destroys.
            if (ref.getDestination() == d && filter.matches(ref)) ref.destroy();
        }
        d.getRouter().purgeDestination();
    }

    public void purgeDurableInterest(String durableName, String clientID) throws BrokerException {
        rtable.purgeDurableInterest(durableName, clientID);
    }

    public void reloadCluster() {
        mbus.reloadCluster();
    }

    /**
     * Sets the limits of a destination; -1 and null keep a limit.
     */
    public void setDestinationInfo(String name, int type, int count, SizeString bytes,
        SizeString size) throws BrokerException {
        DestinationRouter r = findDestination(name, Integer.valueOf(type)).getRouter();
        if (count != -1) r.setMessageCntLimit(count);
        if (bytes != null) r.setMessageMemLimit(bytes);
        // sizeLimit has no setter, so it is set directly.
        if (size != null) r.sizeLimit = size;
    }

    /* RouteMessageCallback: messages are written on the delivery thread, in order */

    public void forwardMsg(PacketReference pkt, Interest[] interests) {
        for (int i = 0; i < interests.length; i++) forwardMsg(pkt, interests[i], false);
    }

    public void forwardMsg(PacketReference pkt, Interest interest, boolean sendready) {
        // Only queues the entry; the write happens later on the delivery thread.
        delivery.add(delivery.new Entry(pkt, interest, sendready));
    }

    public void forwardMsgs(List pktList, Interest interest, boolean sendready) {
        // Works on a copy of the caller's list. Only the last entry carries sendready, so three
        // messages with sendready give false, false, true, and listeners hear once per block.
        List l = new ArrayList(pktList);
        for (int i = 0; i < l.size(); i++) {
            forwardMsg((PacketReference)l.get(i), interest, sendready && i == l.size() - 1);
        }
    }

    class Delivery extends ThreadedListProcessor {
        Delivery() {
            super("Delivery");
        }

        class Entry implements ThreadedTask {
            PacketReference ref;
            Interest intr;
            boolean sendready;

            Entry(PacketReference ref, Interest intr, boolean sendready) {
                this.ref = ref;
                this.intr = intr;
                this.sendready = sendready;
            }
        }

        protected boolean startThreading(ThreadedTask t) {
            return true;
        }

        protected void process(ThreadedTask t) {
            Entry e = (Entry)t;
            // Each entry goes out as a send to one interest with sendack true, so a remote
            // consumer's broker acks back here.
            mbus.realSendMessage(e.ref, new Interest[] { e.intr }, MessageBus.SEND_DELIVER, true);
            // Listeners are told only for an entry that carries sendready, and only after its
            // write.
            if (!e.sendready) return;
            for (Iterator i = e.ref.getAcknowledgementListeners().iterator(); i.hasNext(); ) {
                ((AcknowledgeListener)i.next()).messageDelivered(e.ref.getSysMessageID(), e.intr);
            }
        }
    }

    /* MessageBusCallback */

    public void processRemoteAck(SysMessageID sysid, ConsumerUID id, int ackType) {
        PacketReference ref = pstore.retrieve(sysid);
        // An unknown ID is ignored here, for example a message already removed, whereas
        // acknowledge throws for one.
        if (ref != null) processAck(ref, id, ackType);
    }

    public void processAck(PacketReference ref, ConsumerUID id, int ackType) {
        Interest i = rtable.getInterest(id);
        // The interest is told first, when still known; the reference is acked for the consumer
        // either way.
        if (i != null) i.messageAcked(ref.getSysMessageID());
        ref.acknowledged(id);
    }

    /**
     * Writes the message to the local consumer's connection, marked with its consumer ID and
     * with whether it was delivered before.
     */
    public void deliverMessage(PacketReference ref, ConsumerUID targetInterest,
        BrokerAddress fromBroker, boolean checkSelectors) {
        Interest i = rtable.getInterest(targetInterest);
        // Nothing is written, and the message is not marked sent, when the consumer is unknown,
        // fails its selector (checked only when checkSelectors is set) or has no connection.
        if (i == null || (checkSelectors && !rtable.matchInterest(i, ref, null))) return;
        IMQConnection con = IMQConnection.getConnection(i.getConsumerUID().getConnectionUID());
        if (con == null) return;
        Packet p = ref.getPacket();
        // The packet is shared by every consumer of the message. Setting the consumer ID and
        // redelivered flag and sending under its monitor keeps another delivery from changing them
        // in between.
        synchronized (p) {
            p.setConsumerID(targetInterest.longValue());
            // Example: a delivery count of 1 means a previous delivery, so the packet goes out
            // marked redelivered.
            p.setRedelivered(ref.getDeliveryCount() > 0);
            con.sendPacket(p);
        }
        ref.markSent(targetInterest);
    }

    public void interestCreated(Interest interest) {
        // Only queue interests are added to a router, creating the queue if needed; topic
        // interests are matched by the route table.
        if (!interest.getIsQueue()) return;
        try {
            getDestination(interest.getDestination(), true, true).getRouter().addInterest(interest);
        } catch (BrokerException ex) {
            logger.log(Logger.WARNING, "B2030", interest.getConsumerUID());
        }
    }

    /**
     * A queue's router gives the consumer's messages to others; a topic consumer's messages no
     * longer wait for it.
     */
    public void interestRemoved(Interest interest) {
        if (interest == null) return;
        if (interest.getIsQueue()) {
            try {
                getDestination(interest.getDestination(), true, true).getRouter()
                    .removeInterest(interest.getConsumerUID());
            } catch (BrokerException ex) {
                logger.log(Logger.WARNING, "B2031", interest.getConsumerUID());
            }
            return;
        }
        // A topic consumer is released from every stored message, whatever the message's
        // destination.
        for (Iterator i = pstore.getMessages().iterator(); i.hasNext(); ) {
            ((PacketReference)i.next()).release(interest.getConsumerUID());
        }
    }

    public void primaryInterestChanged(Interest interest) {
        logger.log(Logger.INFO, "Broker of {0} is now primary for it", interest);
    }

    public void clientDown(ConnectionUID id) {
        rtable.removeClientInterests(id);
    }

    public void brokerDown(BrokerAddress address) {
        logger.log(Logger.WARNING, "Broker {0} is down", address);
    }

    public void clusterCreateDestination(String destName, int destType) {
        getDestination(destName, DestType.isQueue(destType), true);
    }

    public void clusterDestroyDestination(String destName, int destType) {
        synchronized (destinations) {
            // Only forgets the destination; its stored messages stay in the packet store.
            destinations.remove((DestType.isQueue(destType) ? "Queue:" : "Topic:") + destName);
        }
    }

    public List getStoredDestinations() {
        synchronized (destinations) {
            // Returns a copy, so callers can iterate without holding the map's monitor.
            return new ArrayList(destinations.values());
        }
    }

    /**
     * The broker has no temporary destinations.
     */
    public List getLocalTemporaryDestinations() {
        return new ArrayList();
    }

    public void configSyncComplete() {
        logger.log(Logger.INFO, "Cluster configuration in sync");
    }

    public void goHAActive() {
    }
}
