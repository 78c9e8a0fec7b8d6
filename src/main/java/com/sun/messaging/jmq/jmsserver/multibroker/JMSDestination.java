package com.sun.messaging.jmq.jmsserver.multibroker;

import com.sun.messaging.jmq.jmsserver.Globals;
import com.sun.messaging.jmq.jmsserver.nstore.PacketReference;
import com.sun.messaging.jmq.jmsserver.service.ConnectionUID;
import com.sun.messaging.jmq.jmsserver.util.BrokerException;
import com.sun.messaging.jmq.util.log.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Representation of a JMS Destination. 
 * <p>
 * Keeps track of JMS Interests in a list.
 */
public class
JMSDestination {

    public static boolean DEBUG = false;

    private static final Logger logger = Globals.getLogger();

    /**
     * Number of durable interests in interestList, guarded by the interestList lock.
     */
    private int durableCount = 0;

    /**
     * The name is not stored.
     */
    public JMSDestination(String name) {
    }

    /** A LinkedHashMap of Interests for this destination. */
    protected transient LinkedHashMap interestList =
        new LinkedHashMap();

    /** Return true if this destination has no active interests.
     */
    public boolean
    isEmpty()
    {
        boolean ret = false;
        synchronized(interestList) {
            ret = (interestList.size() == 0);
        }
        return ret;
    }

    public int
    getDurableCount() {
        synchronized(interestList) {
            return durableCount;
        }
    }

    /**
     * Add a consumer interest to the interest list.
     * @param interest   an interest.
     * @throws BrokerException   if failed to add interest.
     */
    public void
    addInterest(Interest interest) throws BrokerException
    {
        if (DEBUG) {
            logger.log(Logger.DEBUGHIGH, "JMSDestination: Adding  interest {0} {1}",
                interest.toString());
        }
        if (interest == null) {
            return;
        }

        synchronized(interestList) {
            // Keyed by consumer ID. Insertion order is kept, and getFirstLocalInterest and
            // matchInterests follow it. An interest with an ID already present replaces the old
            // entry, which is no longer counted.
            Object o = interestList.put(interest.getConsumerUID(), interest);
            if (o != null && ((Interest)o).isDurable()) durableCount--;
            if (interest.isDurable()) durableCount++;
        }
    }


    /**
     * Remove a consumer interest from the interest list.
     * @param id   a consumer id.
     * @throws BrokerException   if failed to remove interest.
     */
    public boolean
    removeInterest(ConsumerUID id) throws BrokerException
    {
        if (DEBUG) {
            logger.log(Logger.DEBUGHIGH,
                "JMSDestination: Removing  interest {0} {1}",
                 id.toString());
        }
        synchronized(interestList) {
            Object o = interestList.remove(id);
            // Decrements only when a durable was actually removed; a missing ID leaves the count
            // alone and still returns true.
            if (o != null && ((Interest)o).isDurable()) durableCount--;
        }
        return true;
    }

    /**
     * Remove a consumer interest from the interest list.
     * @param intr   an interest.
     * @throws BrokerException   if failed to remove interest.
     */
    public boolean
    removeInterest(Interest intr) throws BrokerException
    {
        synchronized(interestList) {
            Object o = interestList.remove(intr.getConsumerUID());
            if (o != null && ((Interest)o).isDurable()) durableCount--;
        }
        return true;
    }

    /**
     * Replace a consumer interest from the interest list.
     * Set the old interest id -> new interest id replacement map.
     */
    public void
    replaceInterest(Interest oldinterest, Interest newinterest)
    {
        if (DEBUG) {
            logger.log(Logger.DEBUGHIGH,
                "JMSDestination: Replacing  interest {0} with {1}",
                 oldinterest, newinterest);
        }

        synchronized(interestList) {
            // The old interest stays in the map under its own ID. setReplacement makes its
            // interceptMessage forward durable messages to the new one.
            interestList.put(newinterest.getConsumerUID(), newinterest);
			oldinterest.setReplacement(newinterest);
        }
    }

    /**
     * Find a consumer interest from the interest list.
     * @param id   a consumer id.
     */
    public Interest
    findInterest(ConsumerUID id)
    {
        if (DEBUG) {
            logger.log(Logger.DEBUGHIGH, "JMSDestination: finding interest {0}",
                id.toString());
        }

        Interest interest = null;
        synchronized(interestList) {
            interest =(Interest)interestList.get(id);
        }
        return interest;
    }

    /**
     * Return the first local interest in this destination,
     * or null if there is none.
     */
    public Interest
    getFirstLocalInterest()
    {
        if (DEBUG) {
            logger.log(Logger.DEBUGHIGH, "JMSDestination: getFirstInterest");
        }

        // Returns the earliest-added local interest.
        synchronized(interestList) {
            Collection c = interestList.values();
            Iterator i = c.iterator();
            while (i.hasNext()) {
                Interest intr = (Interest)i.next();
                if (intr.isLocal()) {
                    return intr;
                }
            }
            return null;
        }
    }

    /**
     * Get a List of interests that match the message.
     * @param pkt      the message.
     * @param fromConn   the connection sending the message.
     * @throws BrokerException   if failed to match interests.
     */
    public List
    matchInterests(PacketReference pkt, ConnectionUID fromConn)
        throws BrokerException
    {
        // Properties and headers are fetched at most once, and only when some interest has a
        // selector. If fetching fails no interest with a selector matches. Interests without a
        // selector match without them. Each interest is locked while evaluated, inside the list
        // lock, and results keep insertion order.
        boolean selectorTested = false;
        boolean unreadable = false;
        Hashtable properties = null;
        HashMap headers = null;
        List pubedInterests  = new LinkedList();
        synchronized(interestList) {
            Iterator i = interestList.values().iterator();
            Interest intr = null;
   
            while (i.hasNext()) {
                intr = (Interest)i.next();
                if (!selectorTested && intr.getSelector()!=null) {
                    selectorTested = true;
                    try {
                        properties = pkt.getProperties();
                        headers = pkt.getHeaders();
                    } catch (Exception e) {
                        // Default to not sending it.
                        unreadable = true;
                    }
                }
                if (unreadable && intr.getSelector() != null) continue;
                synchronized(intr) {
                    if (intr.matchInterest(properties, fromConn,headers)) {
                        pubedInterests.add(intr);
                    }
                }
            }
        }

        if (DEBUG) {
            logger.log(Logger.DEBUGHIGH, "JMSDestination: matchInterests {0} {1}",
                       fromConn.toString(), String.valueOf(pubedInterests.size()));
            dump();
        }
        return pubedInterests;
    }

    public Interest [] getAllInterests() {
        synchronized(interestList) {
            // A snapshot; later adds and removes do not change it.
            Interest [] r = new Interest[interestList.size()];
            return (Interest [])interestList.values().toArray(r);
        }
    }
    

    /** debug method
    */
    public void dump() {
        synchronized(interestList) {
            Collection c = interestList.values();
            Iterator i = c.iterator();
            Interest intr = null;
            while (i.hasNext()) {
                intr = (Interest)i.next();
                logger.log(Logger.DEBUGHIGH, "\t {0}", intr.toString());
            }
        }
    }
}
