/*
 * Names one of the broker's network services.
 */
package com.sun.messaging.jmq.jmsserver.service;

/**
 * A network service of the broker.
 */
public interface Service {
    public String getName();
}
