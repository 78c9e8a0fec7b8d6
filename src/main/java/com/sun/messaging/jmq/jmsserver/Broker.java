/*
 * Builds the broker at startup in an order that each later step relies on. Configuration and
 * logging come first, then the packet store, the persistent store and the message manager that
 * owns the route table. Stored durable interests are loaded into the route table before any
 * service accepts connections, and the cluster message bus starts last with the filled table. Each
 * part goes into Globals as soon as it exists, because parts made later, consumer IDs among them,
 * read it back from there.
 */
package com.sun.messaging.jmq.jmsserver;

import com.sun.messaging.jmq.io.Packet;
import com.sun.messaging.jmq.jmsserver.config.BrokerConfig;
import com.sun.messaging.jmq.jmsserver.data.handlers.ProtocolHandler;
import com.sun.messaging.jmq.jmsserver.data.handlers.admin.AdminDataHandler;
import com.sun.messaging.jmq.jmsserver.multibroker.Interest;
import com.sun.messaging.jmq.jmsserver.nstore.MessageManager;
import com.sun.messaging.jmq.jmsserver.nstore.PacketStore;
import com.sun.messaging.jmq.jmsserver.persist.Store;
import com.sun.messaging.jmq.jmsserver.service.ServiceManager;
import com.sun.messaging.jmq.jmsserver.service.imq.IMQConnection;
import com.sun.messaging.jmq.jmsserver.service.imq.IMQService;
import com.sun.messaging.jmq.util.log.Logger;

import java.io.File;
import java.util.Iterator;
import java.util.function.BiConsumer;

/**
 * Starts the broker: java com.sun.messaging.jmq.jmsserver.Broker [config.properties]
 */
public class Broker {
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : null);
        // Joining its own thread never returns, so main stays alive while the service threads run.
        Thread.currentThread().join();
    }

    /**
     * Creates the broker's parts from the configuration file, loads the stored durables, starts
     * the services and the cluster link.
     */
    public static void start(String configFile) throws Exception {
        // A null file means the broker runs on the built-in defaults alone.
        BrokerConfig cfg = new BrokerConfig(configFile == null ? null : new File(configFile));
        Globals.config = cfg;
        Logger logger = Globals.getLogger();
        String logFile = cfg.getProperty("imq.log.file");
        // A missing or blank imq.log.file leaves the logger's output as it is.
        if (logFile != null && logFile.trim().length() > 0) logger.setLogFile(logFile.trim());
        Globals.packetStore = new PacketStore();
        // imq.store.dir must be set, either in the defaults or in the file.
        Store store = new Store(new File(cfg.getProperty("imq.store.dir")));
        MessageManager mm = new MessageManager(Globals.packetStore, store, cfg);
        Globals.messageManager = mm;
        for (Iterator i = store.loadInterests().iterator(); i.hasNext(); ) {
            Interest intr = (Interest)i.next();
            // no consumer is attached to a stored durable yet
            intr.setConsumerReady(false);
            // Loaded before the services start, so a subscriber that reconnects finds its durable
            // already in the route table.
            mm.getRouteTable().loadInterest(intr);
        }
        ServiceManager sm = new ServiceManager();
        Globals.serviceManager = sm;
        AdminDataHandler admin = new AdminDataHandler();
        ProtocolHandler protocol = new ProtocolHandler();
        // The method references bind each service to its handler: jms runs the client protocol,
        // and admin runs the admin commands.
        sm.addService(service(cfg, "jms", protocol::handle));
        sm.addService(service(cfg, "admin", admin::handle));
        // Started after the durables are loaded, so the bus sees them from its first link.
        mm.getMessageBus().start(mm.getRouteTable());
        logger.log(Logger.INFO, "B1000", "jms", String.valueOf(((IMQService)sm.getService("jms")).getPort()));
        logger.log(Logger.INFO, "B1000", "admin", String.valueOf(((IMQService)sm.getService("admin")).getPort()));
        logger.log(Logger.INFO, "B1001", String.valueOf(mm.getMessageBus().getMyAddress().getPort()),
            cfg.getProperty("imq.cluster.brokerlist"));
    }

    private static IMQService service(BrokerConfig cfg, String name,
        BiConsumer<IMQConnection, Packet> handler)
        throws Exception {
        // Property names are built from the service name; "jms" reads imq.jms.port,
        // imq.jms.min_threads and imq.jms.max_threads, with 0, 1 and 16 used when a value is
        // missing or is not a number.
        return new IMQService(name, cfg.getIntProperty("imq." + name + ".port", 0),
            cfg.getIntProperty("imq." + name + ".min_threads", 1),
            cfg.getIntProperty("imq." + name + ".max_threads", 16), handler);
    }

    /**
     * Stops the services and the cluster link.
     */
    public static void stop() {
        Globals.getServiceManager().stopAll();
        Globals.getMessageManager().getMessageBus().stop();
    }
}
