/*
 * Carries the port and thread limits of an update request, with a bit mask marking which fields to
 * apply.
 */
package com.sun.messaging.jmq.util.admin;

import java.io.Serializable;

/**
 * Service attributes sent in an update service request. The sender sets in modified the flag of
 * each attribute it changes: 1 port, 2 min threads, 4 max threads.
 */
public class ServiceInfo implements Serializable {
    public String name;
    public int port;
    public int minThreads;
    public int maxThreads;
    public int modified;

    public boolean isModified(int flag) {
        // modified 3 marks port and min threads only. isModified(4) is false.
        return (modified & flag) != 0;
    }
}
