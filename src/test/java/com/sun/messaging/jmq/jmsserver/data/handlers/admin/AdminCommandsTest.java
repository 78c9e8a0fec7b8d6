/*
 * Starts one broker for the class and sends each admin request over a shared admin connection as a
 * numbered message type with properties or a body. Checks read the status, the reply's message
 * type and the JMQErrorString reason. Most tests pair an admin request with jms traffic to show
 * its effect: a purged queue delivers nothing old, a paused service turns away new connections, a
 * destination limit refuses sends, and a moved service answers on its new port. Most also check
 * the failure reply for an unknown destination, service or durable. Some tests change broker-wide
 * state, such as the jms port or the broker properties, and that change stays in place for
 * whichever tests run later.
 */
package com.sun.messaging.jmq.jmsserver.data.handlers.admin;

import static com.sun.messaging.jmq.jmsserver.TestClient.packet;
import static com.sun.messaging.jmq.jmsserver.TestClient.prop;
import static com.sun.messaging.jmq.jmsserver.TestClient.status;
import static org.junit.Assert.*;

import com.sun.messaging.jmq.io.Packet;
import com.sun.messaging.jmq.io.PacketType;
import com.sun.messaging.jmq.io.Status;
import com.sun.messaging.jmq.jmsserver.Broker;
import com.sun.messaging.jmq.jmsserver.Globals;
import com.sun.messaging.jmq.jmsserver.TestClient;
import com.sun.messaging.jmq.util.admin.DestinationInfo;
import com.sun.messaging.jmq.util.admin.ServiceInfo;

import java.net.ServerSocket;
import java.util.Properties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each admin command, sent as a client would over the admin service.
 */
public class AdminCommandsTest {
    /**
     * One admin connection is opened in start, after the broker is up, and is used by every test.
     */
    static TestClient admin;

    @BeforeClass
    public static void start() throws Exception {
        TestClient.startBroker(null);
        admin = new TestClient("admin");
    }

    @AfterClass
    public static void stop() {
        Broker.stop();
    }

    /**
     * Reads the error text the broker attaches to a failed reply; tests match only a code or a
     * prefix within it.
     */
    static String reason(Packet p) throws Exception {
        return (String)prop(p, "JMQErrorString");
    }

    @Test
    public void purgeDestinationRemovesQueuedMessages() throws Exception {
        TestClient c = new TestClient("jms");
        // This message goes to pq while the queue has no consumer, so it stays queued for the
        // purge to remove.
        assertEquals(Status.OK, status(c.request(packet(PacketType.TEXT_MESSAGE, "pq", true))));
        Packet r = admin.admin(32, null, "JMQDestination", "pq", "JMQDestType", Integer.valueOf(1));
        // The reply comes back as its own message type, so the test checks that type as well as
        // the status.
        assertEquals(33, ((Integer)prop(r, "JMQMessageType")).intValue());
        assertEquals(Status.OK, status(r));
        assertEquals(Status.OK, status(c.request(packet(PacketType.ADD_CONSUMER, "pq", true))));
        // A consumer attached after the purge gets nothing within 500 ms, which shows the earlier
        // message was removed rather than kept.
        assertNull(c.receive(PacketType.TEXT_MESSAGE, 500));
        // a consumer attached while the queue is purged still gets the later messages
        assertEquals(Status.OK, status(admin.admin(32, null, "JMQDestination", "pq", "JMQDestType", Integer.valueOf(1))));
        assertEquals(Status.OK, status(c.request(packet(PacketType.TEXT_MESSAGE, "pq", true))));
        assertNotNull(c.receive(PacketType.TEXT_MESSAGE, 2000));

        // This request names a destination that does not exist and gives no type; it fails with
        // ERROR and B4100 in the reason.
        r = admin.admin(32, null, "JMQDestination", "nosuch");
        assertEquals(Status.ERROR, status(r));
        assertTrue(reason(r).contains("B4100"));
    }

    @Test
    public void purgeDurableOfUnknownDurableFails() throws Exception {
        // With no durable of that name and client ID, the reply has its own type, an ERROR status
        // and B4134 in the reason.
        Packet r = admin.admin(66, null, "JMQDurableName", "nosuch", "JMQClientID", "c");
        assertEquals(67, ((Integer)prop(r, "JMQMessageType")).intValue());
        assertEquals(Status.ERROR, status(r));
        assertTrue(reason(r).contains("B4134"));
    }

    @Test
    public void reloadClusterReplies() throws Exception {
        assertEquals(Status.OK, status(admin.admin(58, null)));
    }

    @Test
    public void pauseAndResumeService() throws Exception {
        // After this request, new jms connections are closed by the broker within 2 s, while the
        // admin connection keeps working.
        assertEquals(Status.OK, status(admin.admin(34, null, "JMQServiceName", "jms")));
        assertTrue(new TestClient("jms").isClosedByBroker(2000));
        // After the matching request, a fresh jms connection can send again.
        assertEquals(Status.OK, status(admin.admin(36, null, "JMQServiceName", "jms")));
        TestClient c = new TestClient("jms");
        assertEquals(Status.OK, status(c.request(packet(PacketType.TEXT_MESSAGE, "pr", false))));

        // The same pair of requests without JMQServiceName also turns jms connections away, and
        // after it a new admin connection still gets an answer.
        assertEquals(Status.OK, status(admin.admin(34, null)));
        assertTrue(new TestClient("jms").isClosedByBroker(2000));
        assertEquals(Status.OK, status(admin.admin(36, null)));
        assertNotNull(new TestClient("admin").admin(58, null));

        // An unknown service name fails for both requests, and the reason begins with the name the
        // broker could not find.
        Packet r = admin.admin(34, null, "JMQServiceName", "nosuch");
        assertEquals(Status.ERROR, status(r));
        assertTrue(reason(r).startsWith("Unable to pause or resume service nosuch"));
        r = admin.admin(36, null, "JMQServiceName", "nosuch");
        assertEquals(Status.ERROR, status(r));
    }

    @Test
    public void updateBrokerPropertiesAppliesAndSaves() throws Exception {
        Properties p = new Properties();
        // An empty broker list and a test key are applied in one request, and the key then reads
        // back from the live config.
        p.setProperty("imq.cluster.brokerlist", "");
        p.setProperty("imq.test.key", "saved");
        assertEquals(Status.OK, status(admin.admin(56, p)));
        assertEquals("saved", Globals.getConfig().getProperty("imq.test.key"));

        // The value many for imq.queue.rr.messageblock makes the whole request BAD_REQUEST, and
        // the change to imq.test.key in the same request is not applied either.
        p.setProperty("imq.queue.rr.messageblock", "many");
        p.setProperty("imq.test.key", "other");
        assertEquals(Status.BAD_REQUEST, status(admin.admin(56, p)));
        assertEquals("saved", Globals.getConfig().getProperty("imq.test.key"));
    }

    @Test
    public void updateDestinationSetsLimits() throws Exception {
        TestClient c = new TestClient("jms");
        // One message is already queued before the limit is set, so a limit of 1 is reached at
        // once and the next send gets ERROR.
        assertEquals(Status.OK, status(c.request(packet(PacketType.TEXT_MESSAGE, "ud", true))));
        DestinationInfo info = new DestinationInfo();
        info.name = "ud";
        info.type = 1;
        info.maxMessages = 1;
        info.modified = 4;
        assertEquals(Status.OK, status(admin.admin(40, info)));
        assertEquals(Status.ERROR, status(c.request(packet(PacketType.TEXT_MESSAGE, "ud", true))));

        // The same update aimed at a destination that does not exist fails.
        info.name = "nosuch";
        assertEquals(Status.ERROR, status(admin.admin(40, info)));
    }

    @Test
    public void updateServiceMovesPort() throws Exception {
        // A free port is found by binding to port 0 and closing the socket; another process could
        // take the port before the broker binds it.
        ServerSocket ss = new ServerSocket(0);
        int port = ss.getLocalPort();
        ss.close();
        ServiceInfo info = new ServiceInfo();
        info.name = "jms";
        info.port = port;
        info.maxThreads = 4;
        info.modified = 1 | 4;
        // After the update, the broker reports the new jms port, and a client connecting to that
        // port can send.
        assertEquals(Status.OK, status(admin.admin(46, info)));
        assertEquals(port, TestClient.port("jms"));
        TestClient c = new TestClient(port);
        assertEquals(Status.OK, status(c.request(packet(PacketType.TEXT_MESSAGE, "us", false))));

        // With nothing flagged as changed, the update is refused with a reason starting Nothing to
        // update.
        info.modified = 0;
        Packet r = admin.admin(46, info);
        assertEquals(Status.ERROR, status(r));
        assertTrue(reason(r).startsWith("Nothing to update"));
        // With the name changed and modified still 0, the reason names the unknown service, so the
        // broker looks up the service before checking for changes.
        info.name = "nosuch";
        assertEquals("Unknown service nosuch", reason(admin.admin(46, info)));
    }

    @Test
    public void viewLogIsNotImplemented() throws Exception {
        // The log view request is answered with a BYTES_MESSAGE reply that carries NOT_IMPLEMENTED
        // instead of log content.
        Packet r = admin.admin(44, null, "logFile", "x");
        assertEquals(PacketType.BYTES_MESSAGE, r.getPacketType());
        assertEquals(Status.NOT_IMPLEMENTED, status(r));
    }
}
