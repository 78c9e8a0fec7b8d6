/*
 * Checks durable subscriptions on a single broker that is started fresh before each test and
 * stopped after it. The store directory the broker returns is kept, so one test can restart on the
 * same store. The static helpers attach, detach and count are also used by the cluster test.
 * attach always subscribes as durable d of client c, detach closes a consumer by its ID, and count
 * drains and acknowledges what one consumer receives. Messages come from a separate producer
 * connection, so the subscriber never publishes them itself.
 */
package com.sun.messaging.jmq.jmsserver.multibroker;

import static com.sun.messaging.jmq.io.PacketType.*;
import static com.sun.messaging.jmq.jmsserver.TestClient.packet;
import static com.sun.messaging.jmq.jmsserver.TestClient.prop;
import static com.sun.messaging.jmq.jmsserver.TestClient.status;
import static org.junit.Assert.*;

import com.sun.messaging.jmq.io.Packet;
import com.sun.messaging.jmq.io.Status;
import com.sun.messaging.jmq.jmsserver.Broker;
import com.sun.messaging.jmq.jmsserver.TestClient;

import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Durable subscribers over the jms service: attach, detach, reattach, unsubscribe, purge and a
 * broker restart.
 */
public class DurableSubscriptionTest {
    File store;
    TestClient producer;

    @Before
    public void start() throws Exception {
        store = TestClient.startBroker(null);
        producer = new TestClient("jms");
    }

    @After
    public void stop() {
        Broker.stop();
    }

    static Packet attach(TestClient c, String topic, Object... more) throws Exception {
        // The fixed durable name and client ID come first, followed by any extra name and value
        // pairs the caller passes, such as a selector.
        Object[] props = new Object[more.length + 4];
        props[0] = "JMQDurableName";
        props[1] = "d";
        props[2] = "JMQClientID";
        props[3] = "c";
        System.arraycopy(more, 0, props, 4, more.length);
        return c.request(packet(ADD_CONSUMER, topic, false, props));
    }

    static void detach(TestClient c, long id) throws Exception {
        // The close goes by consumer ID alone, with an empty destination, and a non-OK answer
        // fails the test.
        Packet close = packet(DELETE_CONSUMER, "", false);
        close.setConsumerID(id);
        assertEquals(Status.OK, status(c.request(close)));
    }

    void publish(String topic, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // Every message carries color blue, which the selector test relies on.
            assertEquals(Status.OK, status(producer.request(packet(TEXT_MESSAGE, topic, false, "color", "blue"))));
        }
    }

    static int count(TestClient c, long id) throws Exception {
        int n = 0;
        // Each poll waits up to 700 ms. Every message must be delivered to the given consumer and
        // is acknowledged before the next poll, so nothing counted is left unacknowledged.
        for (Packet p; (p = c.receive(TEXT_MESSAGE, 700)) != null; n++) {
            assertEquals(id, p.getConsumerID());
            Packet ack = packet(ACKNOWLEDGE, "", false);
            ack.setSysMessageID(p.getSysMessageID());
            ack.setConsumerID(id);
            assertEquals(Status.OK, status(c.request(ack)));
        }
        return n;
    }

    static String reason(Packet p) throws Exception {
        return (String)prop(p, "JMQErrorString");
    }

    @Test
    public void detachedDurableKeepsMessagesUntilReattached() throws Exception {
        TestClient c = new TestClient("jms");
        long id = attach(c, "t").getConsumerID();
        publish("t", 1);
        assertEquals(1, count(c, id));
        detach(c, id);
        publish("t", 2);
        // After detaching, nothing reaches c, yet the two messages are kept for the subscription.
        assertEquals(0, count(c, id));
        TestClient c2 = new TestClient("jms");
        // Reattaching d from a different connection with the same client ID gets both kept
        // messages.
        Packet r = attach(c2, "t");
        assertEquals(Status.OK, status(r));
        assertEquals(2, count(c2, r.getConsumerID()));
    }

    @Test
    public void attachErrors() throws Exception {
        TestClient c = new TestClient("jms");
        // A durable name without a client ID is refused with 400 and B4141.
        Packet r = c.request(packet(ADD_CONSUMER, "t", false, "JMQDurableName", "d"));
        assertEquals(400, status(r));
        assertTrue(reason(r).contains("B4141"));
        assertEquals(Status.OK, status(attach(c, "t")));
        // While d is attached on one connection, a second attach from another connection gets 409
        // and B4095.
        r = attach(new TestClient("jms"), "t");
        assertEquals(409, status(r));
        assertTrue(reason(r).contains("B4095"));
    }

    @Test
    public void changedSelectorReplacesSubscription() throws Exception {
        TestClient c = new TestClient("jms");
        detach(c, attach(c, "t").getConsumerID());
        publish("t", 2);
        // Reattaching with a selector that both kept blue messages match still yields none of
        // them, so the old subscription and its messages were dropped and a new one was made.
        Packet r = attach(c, "t", "JMQSelector", "color = 'blue'");
        assertEquals(0, count(c, r.getConsumerID()));
        publish("t", 1);
        assertEquals(1, count(c, r.getConsumerID()));
    }

    @Test
    public void unsubscribedDurableStartsEmpty() throws Exception {
        TestClient c = new TestClient("jms");
        detach(c, attach(c, "t").getConsumerID());
        publish("t", 2);
        Packet unsub = packet(UNSUBSCRIBE, "", false, "JMQDurableName", "d", "JMQClientID", "c");
        assertEquals(Status.OK, status(c.request(unsub)));
        // After unsubscribing, the broker's store directory holds no files, so the subscription
        // record and both kept messages are gone.
        assertEquals(0, store.list().length);
        r404(c.request(unsub));
        // A fresh attach after the unsubscribe creates a new, empty subscription.
        assertEquals(0, count(c, attach(c, "t").getConsumerID()));
    }

    /**
     * Shared check for a missing durable: NOT_FOUND status with B4134 in the reason.
     */
    static void r404(Packet r) throws Exception {
        assertEquals(Status.NOT_FOUND, status(r));
        assertTrue(reason(r).contains("B4134"));
    }

    @Test
    public void purgeDurableRemovesKeptMessages() throws Exception {
        TestClient c = new TestClient("jms"), admin = new TestClient("admin");
        long id = attach(c, "t").getConsumerID();
        // Purging a durable that is currently attached is refused with ERROR and B4133.
        Packet r = admin.admin(66, null, "JMQDurableName", "d", "JMQClientID", "c");
        assertEquals(Status.ERROR, status(r));
        assertTrue(reason(r).contains("B4133"));
        detach(c, id);
        publish("t", 2);
        assertEquals(Status.OK, status(admin.admin(66, null, "JMQDurableName", "d", "JMQClientID", "c")));
        // After the purge, the two messages kept while detached are gone when the subscription
        // reattaches.
        assertEquals(0, count(c, attach(c, "t").getConsumerID()));
    }

    @Test
    public void ackAfterTopicPurgeOfUnackedMessages() throws Exception {
        TestClient c = new TestClient("jms"), admin = new TestClient("admin");
        long id = attach(c, "t").getConsumerID();
        publish("t", 2);
        // Two messages are delivered but not acknowledged before the topic is purged.
        assertNotNull(c.receive(TEXT_MESSAGE, 2000));
        assertNotNull(c.receive(TEXT_MESSAGE, 2000));
        assertEquals(Status.OK, status(admin.admin(32, null, "JMQDestination", "t", "JMQDestType", Integer.valueOf(2))));
        publish("t", 1);
        // Only the message published after the purge arrives next; the two purged ones are not
        // redelivered.
        assertEquals(1, count(c, id));
    }

    @Test
    public void durableSurvivesRestart() throws Exception {
        TestClient c = new TestClient("jms");
        detach(c, attach(c, "t").getConsumerID());
        Broker.stop();
        // The broker restarts on the same store directory, so the durable record made before the
        // stop must be loaded again. The producer connection is replaced because its broker was
        // stopped.
        TestClient.startBroker(store);
        producer = new TestClient("jms");
        publish("t", 2);
        c = new TestClient("jms");
        // Both messages published after the restart, while d was detached, were kept for it.
        assertEquals(2, count(c, attach(c, "t").getConsumerID()));
    }
}
