/*
 * Carries the destination limits of an update request, with a bit mask marking which fields to
 * apply.
 */
package com.sun.messaging.jmq.util.admin;

import java.io.Serializable;

/**
 * Destination attributes sent in an update destination request. The sender sets in modified the
 * flag of each attribute it changes: 4 message count, 8 total bytes, 16 size of one message.
 */
public class DestinationInfo implements Serializable {
    public String name;
    public int type;
    public int maxMessages;
    public long maxMessageBytes;
    public long maxMessageSize;
    public int modified;

    public boolean isModified(int flag) {
        // modified 12 makes isModified(4) and isModified(8) true and isModified(16) false.
        return (modified & flag) != 0;
    }
}
