/*
 * Finds a durable's consumer ID from its client ID and durable name, kept under a single joined
 * key; every method is synchronized on the list.
 */
package com.sun.messaging.jmq.jmsserver.multibroker;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Durable subscriptions by client ID and durable name, to their consumer IDs.
 */
public class DurableList {
    private HashMap names = new HashMap();

    private static String key(String clientID, String durableName) {
        // For example, client "app" and durable "orders" give the key "app:orders"; a null part
        // shows up as "null".
        return clientID + ":" + durableName;
    }

    public synchronized void addDurableName(String clientID, String durableName, ConsumerUID id) {
        // A second add for the same pair replaces the stored ID.
        names.put(key(clientID, durableName), id);
    }

    public synchronized ConsumerUID getInterest(String clientID, String durableName) {
        return (ConsumerUID)names.get(key(clientID, durableName));
    }

    /**
     * The consumer IDs of all durables.
     */
    public synchronized ArrayList getAllInterests() {
        // Returns a copy, so callers can walk it without holding the lock, and later changes to
        // the list do not show up in it.
        return new ArrayList(names.values());
    }

    public synchronized void removeDurableName(String clientID, String durableName) {
        names.remove(key(clientID, durableName));
    }
}
