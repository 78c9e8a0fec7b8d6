/*
 * Broker-wide switches live in public fields of one shared instance, which callers reach through
 * getGlobalProperties, so a change is seen by all of them.
 */
package com.sun.messaging.jmq.jmsserver;

/**
 * Broker-wide switches.
 */
public class GlobalProperties {
    /**
     * Created when the class loads, so getGlobalProperties never returns null.
     */
    private static final GlobalProperties globals = new GlobalProperties();

    /**
     * When false, the next pending message of an auto-acknowledge consumer is marked delivered
     * as soon as the one before it is acknowledged, so that it is flagged redelivered if sent
     * again.
     */
    public boolean REDELIVER_OPTIMIZATION = false;

    public static GlobalProperties getGlobalProperties() {
        return globals;
    }
}
