/*
 * Drives a broker started once for the whole class through several jms client connections. The
 * tests check queue and topic delivery, closing a consumer and closing a connection,
 * acknowledgement bookkeeping in the packet store, and destination size limits. Each test uses its
 * own destination name, so messages left by one test cannot reach another test's consumers. The
 * consume and send helpers fail the test on any non-OK reply. received drains a client until 700
 * ms pass with nothing arriving, so the counts it returns rely on that wait.
 */
package com.sun.messaging.jmq.jmsserver.data.handlers;

import static com.sun.messaging.jmq.io.PacketType.*;
import static com.sun.messaging.jmq.jmsserver.TestClient.packet;
import static com.sun.messaging.jmq.jmsserver.TestClient.status;
import static org.junit.Assert.*;

import com.sun.messaging.jmq.io.Packet;
import com.sun.messaging.jmq.io.Status;
import com.sun.messaging.jmq.jmsserver.Broker;
import com.sun.messaging.jmq.jmsserver.Globals;
import com.sun.messaging.jmq.jmsserver.TestClient;
import com.sun.messaging.jmq.util.admin.DestinationInfo;

import java.util.HashSet;
import java.util.Set;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Consumers, sends, delivery and acknowledgements over the jms service.
 */
public class ClientProtocolTest {
    @BeforeClass
    public static void start() throws Exception {
        TestClient.startBroker(null);
    }

    @AfterClass
    public static void stop() {
        Broker.stop();
    }

    /**
     * Returns the consumer ID the broker assigns in its reply. Tests need it later to match
     * deliveries, close the consumer or acknowledge for it. props are alternating names and
     * values, such as a selector or the no-local flag.
     */
    static long consume(TestClient c, String dest, boolean queue, Object... props) throws Exception {
        Packet r = c.request(packet(ADD_CONSUMER, dest, queue, props));
        assertEquals(Status.OK, status(r));
        return r.getConsumerID();
    }

    /**
     * Fails the test unless the broker answers OK, so a refused send can never pass unnoticed.
     */
    static Packet send(TestClient c, String dest, boolean queue, Object... props) throws Exception {
        Packet r = c.request(packet(TEXT_MESSAGE, dest, queue, props));
        assertEquals(Status.OK, status(r));
        return r;
    }

    /** The IDs of the messages the client receives until none comes for a while. */
    static Set received(TestClient c) throws Exception {
        Set s = new HashSet();
        // Each poll waits up to 700 ms, and the loop stops at the first empty poll. Because IDs go
        // into a set, a message delivered twice is counted once.
        for (Packet p; (p = c.receive(TEXT_MESSAGE, 700)) != null; ) s.add(p.getSysMessageID());
        return s;
    }

    @Test
    public void queueMessagesGoToOneConsumerEach() throws Exception {
        TestClient a = new TestClient("jms"), b = new TestClient("jms"), p = new TestClient("jms");
        consume(a, "q1", true);
        consume(b, "q1", true);
        // Six sends reach a queue with two consumers. The checks below need the total to be six,
        // neither side to be empty and no ID to appear in both sets, so each message went to
        // exactly one consumer.
        for (int i = 0; i < 6; i++) send(p, "q1", true);
        Set ra = received(a), rb = received(b);
        assertEquals(6, ra.size() + rb.size());
        assertFalse(ra.isEmpty() || rb.isEmpty());
        ra.retainAll(rb);
        assertTrue(ra.isEmpty());
    }

    @Test
    public void closedConsumerGivesItsMessagesBack() throws Exception {
        TestClient a = new TestClient("jms"), b = new TestClient("jms");
        long ida = consume(a, "q2", true);
        // Client a is both the producer and the only consumer, so all three messages are
        // dispatched to ida before b exists.
        for (int i = 0; i < 3; i++) send(a, "q2", true);
        Packet first = a.receive(TEXT_MESSAGE, 2000);
        assertEquals(ida, first.getConsumerID());
        // After the first message, the other two also arrive at a, and none of the three is
        // acknowledged here.
        assertEquals(2, received(a).size());
        long idb = consume(b, "q2", true);
        // b gets nothing while a's consumer is open, because the queue has already handed all
        // three messages to a.
        assertNull(b.receive(TEXT_MESSAGE, 300));
        Packet close = packet(DELETE_CONSUMER, "q2", true);
        close.setConsumerID(ida);
        // Closing ida releases the three messages a was holding, and the checks below expect b to
        // get all of them, the first ID first.
        assertEquals(Status.OK, status(a.request(close)));
        Packet p = b.receive(TEXT_MESSAGE, 2000);
        assertEquals(idb, p.getConsumerID());
        // an auto-acknowledge consumer may have seen its first message: it comes back redelivered
        assertEquals(first.getSysMessageID(), p.getSysMessageID());
        assertTrue(p.getRedelivered());
        assertEquals(2, received(b).size());
    }

    @Test
    public void topicSelectorsAndNoLocal() throws Exception {
        TestClient all = new TestClient("jms"), red = new TestClient("jms"), high = new TestClient("jms");
        TestClient own = new TestClient("jms");
        consume(all, "t1", false);
        consume(red, "t1", false, "JMQSelector", "color = 'red'");
        consume(high, "t1", false, "JMQSelector", "JMSPriority > 5");
        consume(own, "t1", false, "JMQNoLocal", Boolean.TRUE);
        // own publishes a red message without setting a priority; because it comes from own's
        // connection, the no-local consumer must skip it.
        send(own, "t1", false, "color", "red");
        Packet hp = packet(TEXT_MESSAGE, "t1", false, "color", "blue");
        // Priority 9 passes the JMSPriority > 5 selector, while the blue colour fails the red
        // selector.
        hp.setPriority(9);
        assertEquals(Status.OK, status(all.request(hp)));
        // Expected counts: all sees both messages, red sees only own's message, high sees only the
        // priority-9 one, and own sees only the message all sent.
        assertEquals(2, received(all).size());
        assertEquals(1, received(red).size());
        assertEquals(1, received(high).size());
        assertEquals(1, received(own).size());

        // A selector cut off after the operator cannot be parsed, so the add is refused with
        // BAD_REQUEST instead of creating a consumer.
        Packet bad = all.request(packet(ADD_CONSUMER, "t1", false, "JMQSelector", "color = "));
        assertEquals(Status.BAD_REQUEST, status(bad));
    }

    @Test
    public void ackedMessageLeavesStoreWhenAllConsumersAcked() throws Exception {
        TestClient a = new TestClient("jms"), b = new TestClient("jms");
        // Each of the two topic consumers gets a copy of the one message, so the broker must keep
        // it until both have acknowledged.
        long ida = consume(a, "t2", false), idb = consume(b, "t2", false);
        send(a, "t2", false);
        Packet m = a.receive(TEXT_MESSAGE, 2000);
        assertNotNull(b.receive(TEXT_MESSAGE, 2000));
        // The same ack packet serves both consumers; only its consumer ID changes between
        // requests.
        Packet ack = packet(ACKNOWLEDGE, "t2", false);
        ack.setSysMessageID(m.getSysMessageID());
        ack.setConsumerID(ida);
        assertEquals(Status.OK, status(a.request(ack)));
        // After one of the two acks, the message must still be retrievable from the packet store.
        assertNotNull(Globals.getPacketStore().retrieve(m.getSysMessageID()));
        ack.setConsumerID(idb);
        assertEquals(Status.OK, status(b.request(ack)));
        // The second ack removes the message, so repeating that ack finds nothing and gets
        // NOT_FOUND.
        assertNull(Globals.getPacketStore().retrieve(m.getSysMessageID()));
        assertEquals(Status.NOT_FOUND, status(b.request(ack)));
    }

    @Test
    public void closedConnectionLosesItsConsumers() throws Exception {
        TestClient a = new TestClient("jms"), b = new TestClient("jms");
        consume(a, "q3", true);
        consume(b, "q3", true);
        a.close();
        // The pause gives the broker time to notice the closed connection and drop a's consumer.
        // If that consumer were still registered, some of the three sends would go to it and b
        // would count fewer.
        Thread.sleep(300);
        for (int i = 0; i < 3; i++) send(b, "q3", true);
        assertEquals(3, received(b).size());
    }

    @Test
    public void sendsPastLimitsAreRefused() throws Exception {
        TestClient c = new TestClient("jms");
        // This first 5-byte message is sent before any limit exists, and it stays on q4 because
        // nothing consumes it.
        Packet m = packet(BYTES_MESSAGE, "q4", true);
        m.setMessageBody(new byte[5]);
        assertEquals(Status.OK, status(c.request(m)));
        DestinationInfo info = new DestinationInfo();
        info.name = "q4";
        info.type = 1;
        info.maxMessageBytes = 10;
        info.maxMessageSize = 6;
        info.modified = 8 | 16;
        assertEquals(Status.OK, status(new TestClient("admin").admin(40, info)));
        m.setMessageBody(new byte[7]);
        // A 7-byte body is over the 6-byte per-message limit.
        assertEquals(Status.ERROR, status(c.request(m)));
        m.setMessageBody(new byte[6]);
        // A 6-byte body would bring the queue, which still holds the first 5-byte message, to 11
        // bytes, past the 10-byte total.
        assertEquals(Status.ERROR, status(c.request(m)));
        m.setMessageBody(new byte[5]);
        // A 5-byte body makes exactly 10 bytes, which the total still allows.
        assertEquals(Status.OK, status(c.request(m)));
    }
}
