/*
 * Carries a failure message together with a resource key and the status code that a reply reports.
 */
package com.sun.messaging.jmq.jmsserver.util;

import com.sun.messaging.jmq.io.Status;

/**
 * A broker failure with its resource key and the status that a reply reports.
 */
public class BrokerException extends Exception {
    private String errorCode;
    private int status;

    public BrokerException(String msg, String errorCode, Throwable cause, int status) {
        super(msg, cause);
        this.errorCode = errorCode;
        this.status = status;
    }

    public BrokerException(String msg) {
        // Without a key or cause, the status is Status.ERROR.
        this(msg, null, null, Status.ERROR);
    }

    public int getStatusCode() {
        return status;
    }
}
