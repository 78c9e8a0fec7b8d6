/*
 * Runs the links between this broker and the rest of the cluster. A daemon thread accepts incoming
 * sockets and reloadCluster opens outgoing ones. Each socket gets its own Link thread: it
 * exchanges HELLO, registers in links, sends the change records and local interests, then reads
 * packets and dispatches them by type. Sends from any thread go through a registered Link.
 * Resource locks combine the local locks map with LOCK_REQUEST and LOCK_REPLY rounds tracked in
 * lockWaits. When a registered link ends, it is removed and the interest manager and the callback
 * are told its broker is down.
 */
package com.sun.messaging.jmq.jmsserver.multibroker;

import com.sun.messaging.jmq.io.Packet;
import com.sun.messaging.jmq.io.SysMessageID;
import com.sun.messaging.jmq.jmsserver.Globals;
import com.sun.messaging.jmq.jmsserver.config.BrokerConfig;
import com.sun.messaging.jmq.jmsserver.nstore.PacketReference;
import com.sun.messaging.jmq.jmsserver.nstore.PacketStore;
import com.sun.messaging.jmq.jmsserver.service.ConnectionUID;
import com.sun.messaging.jmq.util.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Links this broker to the brokers of the cluster over TCP (the cluster port), with the same
 * Packet format as clients. Over a link go interest updates, messages for remote consumers,
 * their acknowledgements, durable lock requests and, when a link starts, the change records and
 * the local interests. Events for this broker are dispatched to the message bus callback.
 */
public class MessageBus {
    /* interest update operations */
    public static final int INTEREST_ADD = 1;
    /**
     * These op values travel as the "op" property of an INTEREST_UPDATE packet and are also
     * written into change records by record().
     */
    public static final int INTEREST_REMOVE = 2;
    public static final int INTEREST_DETACH = 3;
    public static final int INTEREST_PRIMARY = 4;
    public static final int INTEREST_REMOVE_DURABLE = 5;

    /** ack type: the consumer consumed the message */
    public static final int ACK_CONSUMED = 3;
    /** send type: deliver to the consumer */
    public static final int SEND_DELIVER = 1;
    /** lockResource result when another owner holds the resource */
    public static final int LOCK_HELD = 1;

    /* packet types of a link */
    static final int HELLO = 100;
    /**
     * These values are the Packet type on a link, and handle ignores any other type. HELLO is read
     * only once, at the start of run, and is never passed to handle.
     */
    static final int RECORDS = 101;
    static final int INTEREST_UPDATE = 102;
    static final int MESSAGE = 103;
    static final int ACK = 104;
    static final int LOCK_REQUEST = 105;
    static final int LOCK_REPLY = 106;

    private static final Logger logger = Globals.getLogger();

    private MessageBusCallback cb;
    private BrokerConfig config;
    private InterestManager imanager;
    private ServerSocket server;
    private BrokerAddress myAddress;
    /**
     * Volatile so the accept thread sees the flag once stop sets it.
     */
    private volatile boolean stopped = false;
    /**
     * Registered links, keyed by the remote BrokerAddress taken from its HELLO; register keeps at
     * most one per broker.
     */
    private Hashtable links = new Hashtable();
    /**
     * Maps a resource name to the owning ConnectionUID for locks taken here. Guarded by its own
     * monitor; LOCK_REQUEST packets from other brokers read it.
     */
    private HashMap locks = new HashMap();
    /**
     * Holds pending lockResource rounds: a request id mapped to an int[2] of {replies still
     * expected, replies reporting held}.
     */
    private Hashtable lockWaits = new Hashtable();
    /**
     * Holds the last issued lock request id. It is incremented under the lockWaits monitor, so ids
     * are unique on this bus.
     */
    private int lockRequests = 0;
    /**
     * Encoded change records in the order they were recorded; the whole list goes to every new
     * link, and nothing here ever trims it.
     */
    private List records = new ArrayList();

    public MessageBus(MessageBusCallback cb, BrokerConfig config) throws IOException {
        this.cb = cb;
        this.config = config;
        // Binds the cluster port from imq.cluster.port, default 7678; a bind failure escapes the
        // constructor as IOException.
        server = new ServerSocket(config.getIntProperty("imq.cluster.port", 7678));
        // The port comes from the bound socket, not the property, so a configured 0 gives the port
        // actually chosen; the host is always localhost.
        myAddress = new BrokerAddress("localhost", server.getLocalPort());
    }

    /**
     * Accepts links and links to the brokers of the broker list.
     */
    public void start(InterestManager imanager) {
        // Set before any link can start, because Link.run and handle call into the interest
        // manager and nothing else here sets it.
        this.imanager = imanager;
        Thread t = new Thread("MessageBus") {
            public void run() {
                // An IOException from accept is ignored, including the one raised after stop
                // closes the server socket, and the loop then checks stopped again.
                while (!stopped) {
                    try {
                        startLink(server.accept(), false);
                    } catch (IOException ex) {
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
        // Outgoing connects run on the caller's thread, one broker after another, each for up to
        // 5000 ms.
        reloadCluster();
    }

    public void stop() {
        stopped = true;
        try {
            // Closing the server socket unblocks accept, so the accept thread can see stopped and
            // end.
            server.close();
        } catch (IOException ex) {
        }
        // Iterates over a copy, because each closed link's thread removes itself from links at the
        // same time.
        for (Iterator i = new ArrayList(links.values()).iterator(); i.hasNext(); ) {
            ((Link)i.next()).close();
        }
    }

    public BrokerAddress getMyAddress() {
        return myAddress;
    }

    /**
     * Reads the broker list of the configuration again and links to the brokers not linked yet.
     */
    public void reloadCluster() {
        String list = config.getProperty("imq.cluster.brokerlist");
        // An unset list is treated as empty. Entries are separated by commas and each is parsed by
        // BrokerAddress.parse.
        for (StringTokenizer st = new StringTokenizer(list == null ? "" : list, ","); st.hasMoreTokens(); ) {
            BrokerAddress a = BrokerAddress.parse(st.nextToken());
            // A link still in its HELLO exchange is not in links yet, so a second link to the same
            // broker can be opened here; register then keeps one of the two.
            if (a.equals(myAddress) || links.containsKey(a)) continue;
            try {
                Socket s = new Socket();
                // A connect that fails or takes longer than 5000 ms is logged as a warning, and
                // the next entry is tried.
                s.connect(new InetSocketAddress(a.getHost(), a.getPort()), 5000);
                startLink(s, true);
            } catch (IOException ex) {
                logger.log(Logger.WARNING, "B2060", a, ex);
            }
        }
    }

    private void startLink(Socket s, boolean outgoing) throws IOException {
        // The Link constructor opens the output stream, so a socket error ends startLink before
        // any thread starts.
        Thread t = new Thread(new Link(s, outgoing), "Link[" + s.getRemoteSocketAddress() + "]");
        t.setDaemon(true);
        t.start();
    }

    /* local events */

    public void notifyInterestCreated(Interest intr) {
        new InterestCreatedCallbackEvent(intr).dispatch(cb);
    }

    public void notifyInterestRemoved(Interest intr) {
        new InterestRemovedCallbackEvent(intr).dispatch(cb);
    }

    public void notifyPrimaryInterestChanged(final Interest intr) {
        new CallbackEvent() {
            public void dispatch(MessageBusCallback m) {
                m.primaryInterestChanged(intr);
            }
        }.dispatch(cb);
    }

    /* change records, in the layout that InterestUpdateChangeRecord reads */

    public void recordAddDurableEvent(Interest intr) {
        record(intr, INTEREST_ADD);
    }

    public void recordRemDurableEvent(Interest intr) {
        record(intr, INTEREST_REMOVE_DURABLE);
    }

    /**
     * Encodes one interest change record: the record kind, the op, an int 0, a true flag for adds
     * only, then the durable name and client ID. syncRecords on the receiving broker decodes it
     * with ChangeRecord.readRecord.
     */
    private void record(Interest intr, int op) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(ChangeRecord.INTEREST_RECORD);
            dos.writeInt(op);
            dos.writeInt(0);
            if (op == INTEREST_ADD) dos.writeBoolean(true);
            dos.writeUTF(intr.getDurableName());
            dos.writeUTF(intr.getClientID());
            dos.close();
            // Appended under the list's monitor, so a link that is copying the list for RECORDS
            // never sees it half updated.
            synchronized (records) {
                records.add(bos.toByteArray());
            }
        } catch (IOException ex) {
            logger.log(Logger.ERROR, "B3100", ex);
        }
    }

    /* sends to the cluster */

    /**
     * Sends the message to each interest: a local one through the callback, a remote one over
     * the link to its broker, asking that broker to send the consumer's ack back if sendack.
     */
    public void realSendMessage(PacketReference ref, Interest[] interests, int type, boolean sendack) {
        for (int i = 0; i < interests.length; i++) {
            ConsumerUID cuid = interests[i].getConsumerUID();
            BrokerAddress a = cuid.getBrokerAddress();
            // A null broker address counts as local, and local delivery skips the selector check.
            if (a == null || a.equals(myAddress)) {
                cb.deliverMessage(ref, cuid, myAddress, false);
                continue;
            }
            Link l = (Link)links.get(a);
            // With no registered link to its broker, only this consumer misses the message; the
            // loop goes on to the next interest.
            if (l == null) continue;
            try {
                // The body is laid out as consumer UID, the sendack flag, then the whole message
                // packet, the order the MESSAGE case in handle reads.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                cuid.writeConsumerUID(dos);
                dos.writeBoolean(sendack);
                ref.getPacket().writePacket(dos);
                l.send(MESSAGE, null, bos.toByteArray());
            } catch (IOException ex) {
                logger.log(Logger.ERROR, "B3100", ex);
            }
        }
    }

    /**
     * Acks the message for the consumer at the message's home broker.
     */
    public void sendMessageAck(BrokerAddress addr, PacketReference ref, ConsumerUID cuid, int ackType) {
        if (ref == null) return;
        // Local acks go straight to the callback instead of over a link; a remote broker with no
        // link gets nothing.
        if (addr == null || addr.equals(myAddress)) {
            new ProcessAckCallbackEvent(ref.getSysMessageID(), cuid, ackType).dispatch(cb);
            return;
        }
        Link l = (Link)links.get(addr);
        if (l == null) return;
        try {
            // The body is laid out as consumer UID, message ID, then ack type, matching the ACK
            // case in handle.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            cuid.writeConsumerUID(dos);
            ref.getSysMessageID().writeID(dos);
            dos.writeInt(ackType);
            l.send(ACK, null, bos.toByteArray());
        } catch (IOException ex) {
            logger.log(Logger.ERROR, "B3100", ex);
        }
    }

    public void sendInterestUpdate(Interest intr, int op) {
        // Sends to a copy of the registered links, so links added or lost meanwhile do not disturb
        // the loop.
        for (Iterator i = new ArrayList(links.values()).iterator(); i.hasNext(); ) {
            ((Link)i.next()).sendInterest(intr, op);
        }
    }

    /**
     * Takes the named resource for owner, here and on every linked broker; LOCK_HELD (1) when
     * another owner holds it, 0 when taken.
     */
    public int lockResource(String name, ConnectionUID owner) {
        synchronized (locks) {
            // The same owner may take a name again. Another owner gets LOCK_HELD at once, without
            // any other broker being asked.
            if (locks.containsKey(name) && !equal(locks.get(name), owner)) return LOCK_HELD;
            locks.put(name, owner);
        }
        List l = new ArrayList(links.values());
        // Example: with 2 links, replies of false and true leave {0,1}, so the local entry is
        // released and LOCK_HELD returned. With no links wait[0] is 0, so the loop never waits and
        // 0 is returned.
        int[] wait = new int[] { l.size(), 0 };
        Integer id;
        // The array is registered before any request goes out, so every reply can find it.
        synchronized (lockWaits) {
            id = Integer.valueOf(++lockRequests);
            lockWaits.put(id, wait);
        }
        Hashtable props = new Hashtable();
        props.put("name", name);
        props.put("id", id);
        for (Iterator i = l.iterator(); i.hasNext(); ) {
            ((Link)i.next()).send(LOCK_REQUEST, props, null);
        }
        synchronized (wait) {
            // Waits about 5000 ms at most, in 100 ms steps, rechecking the count; an interrupt
            // ends the wait early. Brokers that have not replied by then are not counted as
            // holding the name.
            long end = System.currentTimeMillis() + 5000;
            while (wait[0] > 0 && System.currentTimeMillis() < end) {
                try {
                    wait.wait(100);
                } catch (InterruptedException ex) {
                    break;
                }
            }
        }
        // Removed before the result is read, so a late LOCK_REPLY finds no entry and is dropped.
        lockWaits.remove(id);
        if (wait[1] > 0) {
            // Another broker reported the name held, so the entry put above is removed again.
            unlockResource(name);
            return LOCK_HELD;
        }
        return 0;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public void unlockResource(String name) {
        synchronized (locks) {
            // Removes the name whoever owns it.
            locks.remove(name);
        }
    }

    /**
     * One link to another broker. It starts with HELLO both ways; when both brokers linked to
     * each other, the link made by the broker with the lower address stays.
     */
    class Link implements Runnable {
        private Socket socket;
        private boolean outgoing;
        private OutputStream out;
        /**
         * Stays null until the peer's HELLO is read; the cleanup in run uses that to tell a link
         * that never identified its peer.
         */
        private BrokerAddress remote = null;

        Link(Socket socket, boolean outgoing) throws IOException {
            this.socket = socket;
            this.outgoing = outgoing;
            out = new BufferedOutputStream(socket.getOutputStream());
        }

        /**
         * A write error closes the socket, which makes this link's reader fail and run its
         * cleanup; the caller is not told.
         */
        void send(int type, Hashtable props, byte[] body) {
            Packet p = new Packet(false);
            p.setPacketType(type);
            if (props != null) p.setProperties(props);
            if (body != null) p.setMessageBody(body);
            try {
                // Writing under the stream's monitor keeps packets sent from different threads
                // from interleaving.
                synchronized (out) {
                    p.writePacket(out);
                }
            } catch (IOException ex) {
                close();
            }
        }

        void sendInterest(Interest intr, int op) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                intr.writeInterest(new DataOutputStream(bos));
                Hashtable props = new Hashtable();
                props.put("op", Integer.valueOf(op));
                send(INTEREST_UPDATE, props, bos.toByteArray());
            } catch (IOException ex) {
                logger.log(Logger.ERROR, "B3100", ex);
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ex) {
            }
        }

        public void run() {
            try {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                // Both ends send HELLO before reading, so neither waits on the other; the peer's
                // "address" property becomes remote.
                Hashtable hello = new Hashtable();
                hello.put("address", myAddress.toString());
                send(HELLO, hello, null);
                Packet p = new Packet(false);
                p.readPacket(in);
                remote = BrokerAddress.parse((String)p.getProperties().get("address"));
                // A rejected duplicate returns here. finally then closes the socket, but
                // links.remove fails, so no broker-down is reported.
                if (!register()) return;
                logger.log(Logger.INFO, "Linked to broker {0}", remote);
                // Sent while holding records, so no change record is added in the middle of the
                // copy.
                synchronized (records) {
                    send(RECORDS, null, Packet.toBytes(new ArrayList(records)));
                }
                // Then every local active interest is sent as an add, so the peer can route to the
                // consumers here.
                Interest[] local = imanager.getLocalActiveInterests();
                for (int i = 0; i < local.length; i++) sendInterest(local[i], INTEREST_ADD);
                // Reads packets until the socket fails or is closed; every way out of run passes
                // through finally.
                while (true) {
                    p = new Packet(false);
                    p.readPacket(in);
                    handle(p);
                }
            } catch (Exception ex) {
                // Errors after stop, or before the peer is known, are not logged.
                if (!stopped && remote != null) logger.log(Logger.WARNING, "B2060", remote, ex);
            } finally {
                close();
                // remove(key, value) succeeds only while this link is still the registered one. A
                // link replaced in register, or rejected there, therefore reports no broker down.
                if (remote != null && links.remove(remote, this)) {
                    imanager.brokerDown(remote);
                    cb.brokerDown(remote);
                }
            }
        }

        /**
         * With no existing link, the new one is always kept unless it points at this broker. With
         * one, the new link stays only if its direction matches the rule. Example: here
         * localhost:7678, peer localhost:7679; "localhost:7678" compares lower, so a new outgoing
         * link replaces the old one and a new incoming one is rejected.
         */
        private boolean register() {
            synchronized (links) {
                Link old = (Link)links.get(remote);
                if (remote.equals(myAddress) || (old != null
                    && outgoing != (myAddress.toString().compareTo(remote.toString()) < 0))) {
                    return false;
                }
                links.put(remote, this);
                // The replaced link's socket is closed. Its run then fails and, being no longer
                // registered, reports no broker down.
                if (old != null) old.close();
                return true;
            }
        }

        private void handle(Packet p) throws Exception {
            Hashtable props = p.getProperties();
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(p.getMessageBody()));
            switch (p.getPacketType()) {
            case RECORDS:
                // The body is a serialized List of encoded records, as the peer built it in run.
                syncRecords((List)new ObjectInputStream(dis).readObject());
                break;
            case INTEREST_UPDATE:
                Interest intr = new Interest();
                intr.readInterest(dis);
                // Marked remote before the interest manager sees it.
                intr.setLocal(false);
                updateInterest(intr, ((Integer)props.get("op")).intValue());
                break;
            case MESSAGE:
                ConsumerUID target = new ConsumerUID(true);
                target.readConsumerUID(dis);
                boolean sendack = dis.readBoolean();
                Packet msg = new Packet(false);
                msg.readPacket(dis);
                PacketStore ps = Globals.getPacketStore();
                // A message already stored is reused, for example one sent to several consumers
                // here. A new one is stored with no destination and with the sending broker as
                // home plus whether it wants acks, so acknowledge can ack it there.
                PacketReference ref = ps.retrieve(msg.getSysMessageID());
                if (ref == null) {
                    ref = new PacketReference(msg, null);
                    ref.setHome(remote, sendack);
                    ps.store(ref);
                }
                Interest ti = imanager.getInterest(target);
                // When the target's interest is known here, it is attached to the reference before
                // delivery.
                if (ti != null) ref.update(ti);
                cb.deliverMessage(ref, target, remote, false);
                break;
            case ACK:
                ConsumerUID cuid = new ConsumerUID(true);
                cuid.readConsumerUID(dis);
                SysMessageID sysid = new SysMessageID();
                sysid.readID(dis);
                new ProcessAckCallbackEvent(sysid, cuid, dis.readInt()).dispatch(cb);
                break;
            case LOCK_REQUEST:
                Hashtable reply = new Hashtable();
                // The reply carries the same id and whether any owner here holds the name; the
                // owner is not compared.
                reply.put("id", props.get("id"));
                synchronized (locks) {
                    reply.put("held", Boolean.valueOf(locks.containsKey(props.get("name"))));
                }
                send(LOCK_REPLY, reply, null);
                break;
            case LOCK_REPLY:
                int[] wait = (int[])lockWaits.get(props.get("id"));
                // No waiter: that round timed out or already finished, so the reply is dropped.
                if (wait == null) break;
                synchronized (wait) {
                    // Updated under the array's monitor, the one lockResource waits on, and then
                    // the waiter is woken to recheck.
                    wait[0]--;
                    if (((Boolean)props.get("held")).booleanValue()) wait[1]++;
                    wait.notifyAll();
                }
                break;
            }
        }
    }

    private void updateInterest(Interest intr, int op) throws Exception {
        ConsumerUID cuid = intr.getConsumerUID();
        // Looked up first. Detach and primary changes apply only to interests already known here,
        // while adds and removes are passed on regardless.
        Interest known = imanager.getInterest(cuid);
        switch (op) {
        case INTEREST_ADD:
            imanager.addRemoteInterest(intr);
            break;
        case INTEREST_REMOVE:
        case INTEREST_REMOVE_DURABLE:
            imanager.removeRemoteInterest(cuid);
            break;
        case INTEREST_DETACH:
            if (known != null) imanager.detachDurableInterest(cuid);
            break;
        case INTEREST_PRIMARY:
            if (known != null) {
                // The known interest is flagged, and the callback is told by the same path as a
                // local event.
                known.setIsPrimaryInterest(true);
                notifyPrimaryInterestChanged(known);
            }
            break;
        }
    }

    /**
     * The last record for each durable says whether it still exists; a stored durable removed
     * elsewhere, and not attached here, is removed here too.
     */
    private void syncRecords(List recs) throws IOException {
        // Keyed by each record's unique key, so a later record replaces an earlier one; for
        // example an add and then a remove for one durable leaves only the remove.
        LinkedHashMap last = new LinkedHashMap();
        for (Iterator i = recs.iterator(); i.hasNext(); ) {
            ChangeRecord r = ChangeRecord.readRecord((byte[])i.next());
            last.put(r.getUniqueKey(), r);
        }
        for (Iterator i = last.values().iterator(); i.hasNext(); ) {
            // The cast matches what record() writes, which is always an interest record.
            InterestUpdateChangeRecord r = (InterestUpdateChangeRecord)i.next();
            if (r.isAddOp()) continue;
            Interest intr = imanager.getDurableInterest(r.dname, r.cid);
            if (intr != null && !intr.isConsumerReady()) {
                imanager.removeRemoteInterest(intr.getConsumerUID());
            }
        }
        // Called after every sync, even when nothing was removed.
        cb.configSyncComplete();
    }
}
