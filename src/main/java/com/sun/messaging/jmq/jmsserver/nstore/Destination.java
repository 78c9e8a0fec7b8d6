/*
 * Each Destination picks its router once, at construction, from its type, and never replaces it.
 * Building the router reads the global message manager, which must already exist by then.
 */
package com.sun.messaging.jmq.jmsserver.nstore;

import com.sun.messaging.jmq.util.DestType;

/**
 * A queue or topic with its router: queues get a round-robin router, topics route through
 * DestinationRouter itself.
 */
public class Destination {
    private String name;
    private int type;
    private DestinationRouter router;

    public Destination(String name, int type) {
        this.name = name;
        this.type = type;
        router = (isQueue() ? new RRQueueRouter(this) : new DestinationRouter(this));
    }

    public String getName() {
        return name;
    }

    public boolean isQueue() {
        return DestType.isQueue(type);
    }

    public DestinationRouter getRouter() {
        return router;
    }

    public String toString() {
        return name;
    }
}
