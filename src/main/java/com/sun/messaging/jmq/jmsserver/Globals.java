/*
 * Static holders for the broker's shared parts. Broker.start fills them, and until then the
 * config, message manager, service manager and packet store getters return null. The logger and
 * resources exist from class load onward, so code can log before start.
 */
package com.sun.messaging.jmq.jmsserver;

import com.sun.messaging.jmq.jmsserver.config.BrokerConfig;
import com.sun.messaging.jmq.jmsserver.nstore.MessageManager;
import com.sun.messaging.jmq.jmsserver.nstore.PacketStore;
import com.sun.messaging.jmq.jmsserver.resources.BrokerResources;
import com.sun.messaging.jmq.jmsserver.service.ServiceManager;
import com.sun.messaging.jmq.util.log.Logger;

/**
 * The broker's shared parts, set by Broker at start.
 */
public class Globals {
    /**
     * Static initializers run in the order written, so the resources must be declared above the
     * logger that takes their bundle.
     */
    private static final BrokerResources rb = new BrokerResources();
    private static final Logger logger = new Logger(rb.getBundle());

    /**
     * Package-private, so only classes in this package, such as Broker, can assign these.
     */
    static BrokerConfig config = null;
    static MessageManager messageManager = null;
    static ServiceManager serviceManager = null;
    static PacketStore packetStore = null;

    public static Logger getLogger() {
        return logger;
    }

    public static BrokerResources getBrokerResources() {
        return rb;
    }

    public static BrokerConfig getConfig() {
        return config;
    }

    public static MessageManager getMessageManager() {
        return messageManager;
    }

    public static ServiceManager getServiceManager() {
        return serviceManager;
    }

    public static PacketStore getPacketStore() {
        return packetStore;
    }
}
