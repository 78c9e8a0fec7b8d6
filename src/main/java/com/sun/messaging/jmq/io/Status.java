/*
 * Values put in a reply's JMQStatus property; the handlers pick one for each kind of failure.
 */
package com.sun.messaging.jmq.io;

/**
 * Reply status codes, HTTP-like.
 */
public class Status {
    public static final int OK = 200;
    public static final int BAD_REQUEST = 400;
    public static final int NOT_FOUND = 404;
    public static final int ERROR = 500;
    public static final int NOT_IMPLEMENTED = 501;
}
