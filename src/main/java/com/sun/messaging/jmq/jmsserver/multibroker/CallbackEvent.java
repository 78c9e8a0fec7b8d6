/*
 * Each subclass chooses which MessageBusCallback method dispatch calls, so the caller can deliver
 * any event without knowing its kind.
 */
package com.sun.messaging.jmq.jmsserver.multibroker;

/**
 * An event of the message bus, handed to the message bus callback.
 */
abstract class CallbackEvent {
    public abstract void dispatch(MessageBusCallback cb);
}
