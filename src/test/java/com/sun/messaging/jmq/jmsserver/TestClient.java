/*
 * Supports tests by starting a broker in the same JVM from a generated properties file, then
 * talking to it over a raw socket. A daemon reader thread appends every incoming packet to a
 * shared list and sets closed when the socket fails. receive waits on that list for the first
 * packet of a given type. request and admin build on send and receive to pair a request with its
 * reply.
 */
package com.sun.messaging.jmq.jmsserver;

import com.sun.messaging.jmq.io.Packet;
import com.sun.messaging.jmq.io.PacketType;
import com.sun.messaging.jmq.jmsserver.service.imq.IMQService;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Test support: starts a broker in this JVM on free ports, and a client socket that sends
 * packets and reads what comes back.
 */
public class TestClient {
    private Socket socket;
    private OutputStream out;
    private List packets = new ArrayList();
    private boolean closed = false;

    /** Starts a broker on free ports with the given store folder (a new one when null). */
    public static File startBroker(File store, String... extra) throws Exception {
        // A new temporary folder is used, so runs do not share durable state.
        if (store == null) store = Files.createTempDirectory("store").toFile();
        File cfg = File.createTempFile("broker", ".properties");
        FileWriter w = new FileWriter(cfg);
        // Port 0 makes each service bind a free port, which port(service) reads back. Backslashes
        // become slashes because properties files treat a backslash as an escape. Each extra entry
        // is appended as its own line.
        w.write("imq.jms.port=0\nimq.admin.port=0\nimq.cluster.port=0\nimq.queue.rr.messageblock=2\n"
            + "imq.store.dir=" + store.getPath().replace('\\', '/') + "\n" + String.join("\n", extra));
        w.close();
        Broker.start(cfg.getPath());
        return store;
    }

    public static int port(String service) {
        return ((IMQService)Globals.getServiceManager().getService(service)).getPort();
    }

    public TestClient(String service) throws IOException {
        this(port(service));
    }

    public TestClient(int port) throws IOException {
        socket = new Socket("localhost", port);
        out = new BufferedOutputStream(socket.getOutputStream());
        final InputStream in = socket.getInputStream();
        Thread t = new Thread() {
            public void run() {
                try {
                    while (true) {
                        Packet p = new Packet(false);
                        p.readPacket(in);
                        synchronized (packets) {
                            // notifyAll wakes both receive and isClosedByBroker.
                            packets.add(p);
                            packets.notifyAll();
                        }
                    }
                } catch (IOException ex) {
                    synchronized (packets) {
                        // Any read failure, including the broker closing the socket, ends the
                        // reader and marks the client closed.
                        closed = true;
                        packets.notifyAll();
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public static Packet packet(int type, String dest, boolean queue, Object... props) {
        Packet p = new Packet(false);
        p.setPacketType(type);
        p.setDestination(dest);
        p.setIsQueue(queue);
        Hashtable ht = new Hashtable();
        // Arguments alternate name and value, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < props.length; i += 2) ht.put(props[i], props[i + 1]);
        p.setProperties(ht);
        return p;
    }

    public void send(Packet p) throws IOException {
        p.writePacket(out);
    }

    /** The next packet of that type, or null when none comes within the time. */
    public Packet receive(int type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (packets) {
            while (true) {
                // Packets of other types stay in the list for later receive calls.
                for (Iterator i = packets.iterator(); i.hasNext(); ) {
                    Packet p = (Packet)i.next();
                    if (p.getPacketType() == type) {
                        i.remove();
                        return p;
                    }
                }
                long left = end - System.currentTimeMillis();
                // Packets already buffered are still returned after the socket closes. null comes
                // only once nothing matches and time is up or the socket is closed.
                if (left <= 0 || closed) return null;
                packets.wait(left);
            }
        }
    }

    /** Sends the request and returns its reply, of the next packet type. */
    public Packet request(Packet p) throws Exception {
        send(p);
        // A message's reply is SEND_REPLY. For any other request, the reply type is taken as the
        // request type plus one.
        return receive(PacketType.isMessage(p.getPacketType()) ? PacketType.SEND_REPLY
            : p.getPacketType() + 1, 5000);
    }

    /** Sends an admin request of that message type, with a Java-serialized body when not null. */
    public Packet admin(int type, Object body, Object... props) throws Exception {
        Object[] all = new Object[props.length + 2];
        // The admin message type travels as the JMQMessageType property, placed ahead of the
        // caller's name and value pairs.
        all[0] = "JMQMessageType";
        all[1] = Integer.valueOf(type);
        System.arraycopy(props, 0, all, 2, props.length);
        Packet p = packet(PacketType.OBJECT_MESSAGE, "", false, all);
        if (body != null) p.setMessageBody(Packet.toBytes(body));
        send(p);
        Packet reply = receive(PacketType.OBJECT_MESSAGE, 5000);
        // The reply may come as an object message or a bytes message. The second wait is shorter
        // because the first already waited 5 seconds.
        if (reply == null) reply = receive(PacketType.BYTES_MESSAGE, 1000);
        return reply;
    }

    public static Object prop(Packet p, String name) throws Exception {
        return p.getProperties().get(name);
    }

    public static int status(Packet p) throws Exception {
        // Expects JMQStatus to be an Integer, and fails when the property is absent.
        return ((Integer)prop(p, "JMQStatus")).intValue();
    }

    /** True when the broker closes the connection within the time. */
    public boolean isClosedByBroker(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (packets) {
            while (!closed && System.currentTimeMillis() < end) packets.wait(100);
            return closed;
        }
    }

    public void close() throws IOException {
        socket.close();
    }
}
