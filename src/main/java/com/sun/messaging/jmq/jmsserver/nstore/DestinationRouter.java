/*
 * Is the routing step between the message manager and delivery. The manager checks limits and
 * stores a message, then calls destRouteMessage to find matching interests and sendMessage to
 * register them on the reference and queue each delivery. Collaborators are read once, from the
 * global message manager, when a router is built.
 */
package com.sun.messaging.jmq.jmsserver.nstore;

import com.sun.messaging.jmq.jmsserver.Globals;
import com.sun.messaging.jmq.jmsserver.multibroker.ConsumerUID;
import com.sun.messaging.jmq.jmsserver.multibroker.Interest;
import com.sun.messaging.jmq.jmsserver.multibroker.InterestManager;
import com.sun.messaging.jmq.jmsserver.multibroker.MessageBus;
import com.sun.messaging.jmq.jmsserver.service.ConnectionUID;
import com.sun.messaging.jmq.jmsserver.util.BrokerException;
import com.sun.messaging.jmq.util.SizeString;
import com.sun.messaging.jmq.util.log.Logger;

/**
 * Routes the messages of one destination. Topics route through this class: each message goes to
 * every interest that the route table matches, durables through Interest.interceptMessage.
 * Queues use a subclass. The limits are checked by the message manager on each send; -1 and
 * null mean no limit.
 */
public class DestinationRouter {
    protected Destination destination;
    protected InterestManager imanager;
    protected RouteMessageCallback rmsg;
    protected MessageBus mbus;
    protected Logger logger = Globals.getLogger();
    /**
     * MessageManager.sendMessage reads this directly. The count includes the new message, so a
     * limit of 0 refuses every send.
     */
    protected int countLimit = -1;
    /**
     * Limits the total bytes of this destination's stored messages, new one included. sizeLimit
     * limits a single message and has no setter here.
     */
    protected SizeString memoryLimit = null;
    protected SizeString sizeLimit = null;

    public DestinationRouter(Destination d) {
        destination = d;
        // The global message manager must already be set, since its route table, callback and bus
        // are taken here once.
        MessageManager mm = Globals.getMessageManager();
        imanager = mm.getRouteTable();
        rmsg = mm;
        mbus = mm.getMessageBus();
    }

    public String getName() {
        return destination.getName();
    }

    protected ConnectionUID getConnectionUID(ConsumerUID id) {
        return id.getConnectionUID();
    }

    /**
     * Called when a consumer leaves a destination.
     */
    public static void notify(ConsumerUID id) {
        Globals.getLogger().log(Logger.DEBUG, "Consumer {0} leaves its destination", id);
    }

    /**
     * Topics keep no per-consumer state: the route table matches each message.
     */
    public void addInterest(Interest interest) throws BrokerException {
    }

    public void removeInterest(ConsumerUID uid) throws BrokerException {
        // A topic keeps nothing per consumer, so removal only logs.
        notify(uid);
    }

    /**
     * A topic holds no message list of its own; the message manager removes the stored ones.
     */
    public void purgeDestination() throws UnsupportedOperationException {
    }

    public void setMessageCntLimit(int i) throws UnsupportedOperationException {
        countLimit = i;
    }

    public void setMessageMemLimit(SizeString s) throws UnsupportedOperationException {
        memoryLimit = s;
    }

    public Interest[] destRouteMessage(PacketReference ref, ConnectionUID sender)
        throws BrokerException {
        return imanager.matchInterests(getName(), false, ref, sender);
    }

    /**
     * Every interest takes the message before any is sent it, so that an early ack cannot
     * destroy it; a message that no interest takes is destroyed.
     */
    public void sendMessage(PacketReference ref, Interest[] interests) throws BrokerException {
        for (int i = 0; interests != null && i < interests.length; i++) {
            // A null array skips this loop.
            ref.update(interests[i]);
        }
        // Example: no matching interests, so the message is destroyed at once and nothing is
        // forwarded.
        if (!ref.hasConsumers()) {
            ref.destroy();
            return;
        }
        for (int i = 0; i < interests.length; i++) {
            try {
                // An interest that intercepts the message, as a durable can, takes it over; any
                // other interest gets it queued for delivery.
                if (!interests[i].interceptMessage(ref, true, mbus)) {
                    rmsg.forwardMsg(ref, interests[i], false);
                }
            } catch (Exception ex) {
                // A failure for one interest is logged, and the remaining interests still get the
                // message.
                logger.logStack(Logger.WARNING, "B3100", "routing " + ref + " to " + interests[i], ex);
            }
        }
    }
}
