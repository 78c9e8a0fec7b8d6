/*
 * Runs a two-broker cluster: broker A in the test JVM through TestClient, and broker B as a child
 * java process with its own properties file, store directory and log. Tests run in name order and
 * build on each other: the first links A to B, the middle two rely on that link, and the last
 * kills and restarts B. Checks on A poll its route table and packet store through waitFor, because
 * interest and acknowledgement records cross between the brokers asynchronously. B is seen only
 * through its jms port and the files in its store directory.
 */
package com.sun.messaging.jmq.jmsserver.multibroker;

import static com.sun.messaging.jmq.io.PacketType.*;
import static com.sun.messaging.jmq.jmsserver.TestClient.packet;
import static com.sun.messaging.jmq.jmsserver.TestClient.status;
import static com.sun.messaging.jmq.jmsserver.multibroker.DurableSubscriptionTest.attach;
import static com.sun.messaging.jmq.jmsserver.multibroker.DurableSubscriptionTest.detach;
import static org.junit.Assert.*;

import com.sun.messaging.jmq.io.Packet;
import com.sun.messaging.jmq.io.Status;
import com.sun.messaging.jmq.jmsserver.Broker;
import com.sun.messaging.jmq.jmsserver.Globals;
import com.sun.messaging.jmq.jmsserver.TestClient;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Callable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two brokers: A in this JVM, B in a second JVM started from its own config file.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClusterTest {
    /**
     * Ports chosen in start: B's jms and cluster ports, and A's cluster port, which B's config
     * names as its broker list.
     */
    static int bJms, bCluster, aCluster;
    static File bConfig, bStore;
    static Process b;
    static TestClient admin;

    /**
     * Binds to port 0 to get a free port and then releases it, so another process could take the
     * port before a broker binds it.
     */
    static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    static void startB() throws Exception {
        // b.log is deleted first so the readiness check below cannot match text left from an
        // earlier run of B.
        File log = new File(bStore.getParentFile(), "b.log");
        log.delete();
        // B runs on the same class path as the tests, with its config file as the only argument,
        // and its stdout and stderr both go to b.log.
        b = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
            Broker.class.getName(), bConfig.getPath()).redirectErrorStream(true)
            .redirectOutput(log).start();
        // ready once B has dialled its broker list (logged after the services are up)
        waitFor(() -> log.exists() && new String(Files.readAllBytes(log.toPath())).contains("cluster port"));
    }

    /**
     * Polls c every 100 ms for up to 100 tries, about 10 s, then asserts one last call, so a
     * condition that never becomes true fails the test.
     */
    static void waitFor(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 100 && !c.call(); i++) Thread.sleep(100);
        assertTrue(c.call());
    }

    @BeforeClass
    public static void start() throws Exception {
        bJms = freePort();
        bCluster = freePort();
        aCluster = freePort();
        // B's store lives under a fresh temp directory, and its config file sits beside the store.
        bStore = new File(Files.createTempDirectory("cluster").toFile(), "store");
        bConfig = new File(bStore.getParentFile(), "b.properties");
        FileWriter w = new FileWriter(bConfig);
        // Backslashes in the store path become slashes because a backslash is an escape character
        // in a properties file.
        w.write("imq.jms.port=" + bJms + "\nimq.admin.port=0\nimq.cluster.port=" + bCluster
            + "\nimq.store.dir=" + bStore.getPath().replace('\\', '/')
            + "\nimq.cluster.brokerlist=localhost:" + aCluster + "\n");
        w.close();
        // B starts before A, so B's broker list points at a cluster port nobody is listening on
        // yet.
        startB();
        // A has no broker list yet: the first test adds B to it
        TestClient.startBroker(null, "imq.cluster.port=" + aCluster);
        admin = new TestClient("admin");
    }

    @AfterClass
    public static void stop() {
        // B is killed rather than asked to stop.
        b.destroy();
        Broker.stop();
    }

    /**
     * True when A's route table holds at least one interest for the destination; this is how the
     * tests see that A knows of a consumer on B.
     */
    static boolean knows(String dest, boolean queue) {
        Interest[] i = Globals.getMessageManager().getRouteTable().matchInterests(dest, queue);
        return i != null && i.length > 0;
    }

    static Packet receiveAndAck(TestClient c, long id) throws Exception {
        Packet m = c.receive(TEXT_MESSAGE, 3000);
        assertNotNull(m);
        assertEquals(id, m.getConsumerID());
        // The ack carries an empty destination; only the message ID and the consumer ID are filled
        // in.
        Packet ack = packet(ACKNOWLEDGE, "", false);
        ack.setSysMessageID(m.getSysMessageID());
        ack.setConsumerID(id);
        assertEquals(Status.OK, status(c.request(ack)));
        return m;
    }

    @Test
    public void a_reloadClusterLinksToSavedBroker() throws Exception {
        TestClient onB = new TestClient(bJms);
        // ct has a consumer only on B, so A should not see it until the two brokers are linked.
        onB.request(packet(ADD_CONSUMER, "ct", false));
        // With A's broker list still empty, this request succeeds, yet half a second later A still
        // knows nothing of ct.
        assertEquals(Status.OK, status(admin.admin(58, null)));
        Thread.sleep(500);
        assertFalse(knows("ct", false));
        Properties p = new Properties();
        p.setProperty("imq.cluster.brokerlist", "localhost:" + bCluster);
        // Once the broker list names B's cluster port and the same request is repeated, A picks up
        // B's interest in ct.
        assertEquals(Status.OK, status(admin.admin(56, p)));
        assertEquals(Status.OK, status(admin.admin(58, null)));
        waitFor(() -> knows("ct", false));
    }

    @Test
    public void b_messagesReachRemoteConsumersAndAcksComeBack() throws Exception {
        TestClient onB = new TestClient(bJms), onA = new TestClient("jms");
        // B gets a topic consumer and a queue consumer, and A gets a local topic consumer on the
        // same topic, so the ct1 message has one remote and one local receiver.
        long topic = onB.request(packet(ADD_CONSUMER, "ct1", false)).getConsumerID();
        long queue = onB.request(packet(ADD_CONSUMER, "cq1", true)).getConsumerID();
        long local = onA.request(packet(ADD_CONSUMER, "ct1", false)).getConsumerID();
        // Publishing waits until A has both remote interests; otherwise the messages could be
        // routed with no remote receiver.
        waitFor(() -> knows("ct1", false) && knows("cq1", true));
        onA.request(packet(TEXT_MESSAGE, "ct1", false));
        onA.request(packet(TEXT_MESSAGE, "cq1", true));
        Packet m = receiveAndAck(onB, topic);
        receiveAndAck(onA, local);
        // The topic message stays in A's packet store until both the local ack and the remote ack
        // are in, and the remote ack arrives from B asynchronously.
        waitFor(() -> Globals.getPacketStore().retrieve(m.getSysMessageID()) == null);
        Packet q = receiveAndAck(onB, queue);
        // The queue message likewise leaves A's store once B's consumer acknowledges it.
        waitFor(() -> Globals.getPacketStore().retrieve(q.getSysMessageID()) == null);
    }

    @Test
    public void c_durableAttachedOnOneBrokerOnly() throws Exception {
        TestClient onB = new TestClient(bJms);
        assertEquals(Status.OK, status(attach(onB, "ct2")));
        waitFor(() -> knows("ct2", false));
        // A sees durable d of client c, attached on B, marked as its primary interest.
        waitFor(() -> Globals.getMessageManager().getRouteTable().getDurableInterest("d", "c")
            .getIsPrimaryInterest());
        Packet r = attach(new TestClient("jms"), "ct2");
        // Attaching the same durable through A is then refused with 409, because it is already
        // attached elsewhere in the cluster.
        assertEquals(409, status(r));
    }

    @Test
    public void d_lostLinkAndChangeRecords() throws Exception {
        TestClient onA = new TestClient("jms"), onB = new TestClient(bJms);
        // Durable gone is created on A and detached at once, and B records it as a file in its
        // store.
        Packet r = onA.request(packet(ADD_CONSUMER, "ct3", false, "JMQDurableName", "gone", "JMQClientID", "c"));
        detach(onA, r.getConsumerID());
        onB.request(packet(ADD_CONSUMER, "ct4", false));
        // The test waits for B's record of gone together with the ct4 interest, so both directions
        // of the link are known to be working before B is killed.
        waitFor(() -> knows("ct4", false) && new File(bStore, "c%3Agone.interest").exists());
        // Killing B and waiting for the process to end drops B's interests from A's route table.
        // d, still attached on B from the previous test, is then not consumer ready on A.
        b.destroy();
        b.waitFor();
        waitFor(() -> !knows("ct4", false));
        assertFalse(Globals.getMessageManager().getRouteTable().getDurableInterest("d", "c").isConsumerReady());
        Packet unsub = packet(UNSUBSCRIBE, "", false, "JMQDurableName", "gone", "JMQClientID", "c");
        // gone is unsubscribed on A while B is down. When B comes back, its store must lose the
        // gone record but keep the record for d.
        assertEquals(Status.OK, status(onA.request(unsub)));
        startB();
        waitFor(() -> !new File(bStore, "c%3Agone.interest").exists());
        assertTrue(new File(bStore, "c%3Ad.interest").exists());
    }
}
