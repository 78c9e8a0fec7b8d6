/*
 * Numbers the packet types and tells message types from requests; each request's reply type is its
 * own number plus one, and ProtocolHandler builds its replies on that rule.
 */
package com.sun.messaging.jmq.io;

/**
 * Packet types. Message types carry a message (client sends and deliveries, admin requests and
 * replies); the others are the client protocol's requests and their replies.
 */
public class PacketType {
    public static final int TEXT_MESSAGE = 1;
    public static final int BYTES_MESSAGE = 2;
    public static final int OBJECT_MESSAGE = 3;

    /**
     * One reply type answers all three message types.
     */
    public static final int SEND_REPLY = 9;
    public static final int ADD_CONSUMER = 10;
    public static final int ADD_CONSUMER_REPLY = 11;
    public static final int DELETE_CONSUMER = 12;
    public static final int DELETE_CONSUMER_REPLY = 13;
    public static final int UNSUBSCRIBE = 14;
    public static final int UNSUBSCRIBE_REPLY = 15;
    public static final int ACKNOWLEDGE = 16;
    public static final int ACKNOWLEDGE_REPLY = 17;

    /**
     * A range check: isMessage(2) is true and isMessage(9) is false, so any new message type must
     * fall between 1 and 3.
     */
    public static boolean isMessage(int type) {
        return type >= TEXT_MESSAGE && type <= OBJECT_MESSAGE;
    }
}
