package com.sun.messaging.jmq.jmsserver.multibroker;

import com.sun.messaging.jmq.io.Packet;
import com.sun.messaging.jmq.io.SysMessageID;
import com.sun.messaging.jmq.jmsserver.GlobalProperties;
import com.sun.messaging.jmq.jmsserver.Globals;
import com.sun.messaging.jmq.jmsserver.nstore.PacketReference;
import com.sun.messaging.jmq.jmsserver.nstore.PacketStore;
import com.sun.messaging.jmq.jmsserver.resources.BrokerResources;
import com.sun.messaging.jmq.jmsserver.service.ConnectionUID;
import com.sun.messaging.jmq.jmsserver.util.BrokerException;
import com.sun.messaging.jmq.jmsserver.util.ThreadedListProcessor;
import com.sun.messaging.jmq.jmsserver.util.ThreadedTask;
import com.sun.messaging.jmq.util.log.Logger;
import com.sun.messaging.jmq.util.selector.Selector;
import com.sun.messaging.jmq.util.selector.SelectorFormatException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Representation of a JMS consumer interest
 */
public class
Interest implements Serializable
{
    // also written as the version marker by writeInterest
    public static final long serialVersionUID = 99353142765567461L;

    public static boolean DEBUG = false;

    // IMPS consumer id
    protected ConsumerUID id = null;

    // durable consumer name
    protected String durableName = null;

    // durable client ID
    protected String clientID = null;

    // jms destination name
    protected String destName = null;

    // selector string
    protected String selstr = null;

    // compiled selector
    protected transient Selector selector = null;

    // flag to determine if the consumer can receive messages
    protected boolean consumerReady = true;

    // noLocal
    protected boolean noLocalDelivery = false;

    // queue type destination
    protected boolean isQueue = false;

    // true if this broker is the primary for this interest
    protected transient boolean isPrimaryInterest = false;

    protected transient boolean local = true;

    /* A list of JMQ SysMessageIDs that have not been acknowledged by
       the client. */
    protected transient ArrayList messageList = null;

    protected transient int weight = 0;

    /*
     * time stamp for delivery when message is sent to durable
     */
    protected transient long timestamp = 0;

    /* Used during a durable reconnect. The replacement Interest will
       be substituted for the durable message sending if it does
       the map before the message is sent to the client. */
    protected transient Interest replacement = null;

    protected transient Gate datapathGate = new Gate();
    protected transient Gate messageListGate = new Gate();

    protected transient DurableRunnable dthread = null;

    private static final Logger logger = Globals.getLogger();
    protected static final BrokerResources br = Globals.getBrokerResources();

    private BrokerAddress brokerAddr; // who brings this interest

    /**
     * Wire format read back by readInterest, so both must keep the same order: version long,
     * destination, a presence flag before each of consumer ID, client ID, durable name and
     * selector, then the three booleans. Transient state such as the message list is not sent.
     * destName must be non-null because writeUTF rejects null.
     */
    public void writeInterest(DataOutputStream dos)
        throws IOException
    {
        dos.writeLong(serialVersionUID);

        dos.writeUTF(destName);
        
        dos.writeBoolean(id != null);
        if (id != null) id.writeConsumerUID(dos);

        dos.writeBoolean(clientID != null);
        if (clientID != null) dos.writeUTF(clientID);

        dos.writeBoolean(durableName != null);
        if (durableName != null) dos.writeUTF(durableName);

        dos.writeBoolean(selstr != null);
        if (selstr != null) dos.writeUTF(selstr);

        dos.writeBoolean(isQueue);
        dos.writeBoolean(noLocalDelivery);
        dos.writeBoolean(consumerReady);
    }

    public void readInterest(DataInputStream dis)
        throws IOException
    {
        // A stream written with a different serialVersionUID is rejected before any field is
        // changed.
        long suid = dis.readLong();
        if (suid != serialVersionUID) throw new IOException("Wrong Interest Version");

        destName = dis.readUTF();
        
        if (dis.readBoolean()) {
            id = new ConsumerUID(true);
            id.readConsumerUID(dis);
        }

        if (dis.readBoolean()) {
            clientID = dis.readUTF();
        }

        if (dis.readBoolean()) {
            durableName = dis.readUTF();
        }

        if (dis.readBoolean()) {
            selstr = dis.readUTF();
        }

        isQueue = dis.readBoolean();
        noLocalDelivery = dis.readBoolean();
        consumerReady = dis.readBoolean();
        // Rebuilds transient state from the fields just read; here selector compile errors are
        // discarded rather than thrown.
        initInterest();
    }


    /**
     * Deserialization constructor
     */
    public Interest() { }

    /**
     * Interest constructor that takes only the interest ID.
     */
    public Interest(ConsumerUID id) {
        // Only the ID is set: no selector, not durable, and no durable processor is created.
        this.id = id;
    }


    /**
     * Interest constructor
     */
    public Interest(ConsumerUID id, String destName, String selector,
                    String durableName, String clientID, boolean noLocal, boolean consumerReady, boolean isQueue) 
        throws SelectorFormatException{
        this.durableName = durableName;
        this.clientID = clientID;
        this.destName = destName;
        this.selstr = selector;
        this.consumerReady = consumerReady;
        this.noLocalDelivery = noLocal;
        this.isQueue = isQueue;
        this.id = id;
        // Unlike the stream path, a bad selector string throws SelectorFormatException to the
        // caller.
        initInterest(false);
    }

    public void
    initInterest()
    {
        try {
            initInterest(true);
        } catch (Exception ex) {}
    }

    private void
    initInterest(boolean fromstream) throws SelectorFormatException
    {
        // Compile the selector and look for parse errors.
        if (selstr != null) { 
            selector = Selector.compile(selstr);
        }
        // Fresh gates on every init, replacing the ones set by the field initializers.
        datapathGate = new Gate();
        messageListGate = new Gate();

        // Only a durable that is ready at init time gets a delivery processor. Otherwise dthread
        // stays null until setConsumerReady(true); stopMessageDelivery and setMessageList check
        // for null.
        if (isDurable() && isConsumerReady()) {
                dthread = new DurableRunnable("DurableProcessor["+
                                durableName+":"+clientID+"]");
        }
    }

    public String getSelector() {
        return selstr;
    }
    public String getSelectorPattern() {
        return selstr;
    }

    public boolean getIsQueue() {
        return isQueue;
    }

    public String getDurableName() {
        return durableName;
    }

    public String getUniqueName() {
        // Key is "clientID:durableName", e.g. "c1" and "d1" give "c1:d1", encoded as "c1%3Ad1". A
        // durable name alone gives ":d1". With neither, the consumer ID's text is used, so id must
        // then be non-null.
        String ret = "";
        if (clientID != null) ret += clientID;
        if (durableName != null) ret += ":"+durableName;
        if (ret.equals("")) {
            ret = id.toString();
        }
        return URLEncoder.encode(ret);
    }

    public String getClientID() {
        return clientID;
    }

    public String getDestination() {
        return destName;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public boolean isNoLocalSet() {
        return noLocalDelivery;
    }

    public boolean isConsumerReady() {
        return consumerReady;
    }

    public void setConsumerReady(boolean ready) {

        if (DEBUG) {
            logger.log(Logger.DEBUG,
                "Interest: setConsumerReady Interest={0}\nconsumerReady={1}",
                this, Boolean.toString(ready));
        }
        consumerReady = ready;
        // A durable made ready after init gets its delivery processor now.
        if (ready && isDurable() && dthread == null) {
                dthread = new DurableRunnable("DurableProcessor["+
                                durableName+":"+clientID+"]");
        }
    }

    /** @return true if this interest is durable
     */
    public boolean isDurable() {
        return durableName != null;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    /**
     * Get the timestamp of this interest 
     * delivery 
     */

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Set the timestamp of this interest 
     * delivery 
     */

    public void setTimestamp(long value) {
        timestamp = value;
    }

    public boolean getIsPrimaryInterest() {
        return isPrimaryInterest;
    }

    public void setIsPrimaryInterest(boolean b) {
        isPrimaryInterest = b;
    }

    public void lockDataPath() {
        datapathGate.lock();
    }

    public void unlockDataPath() {
        datapathGate.unlock();
    }

    public void lockMessageList() { messageListGate.lock(); }
    public void unlockMessageList() { messageListGate.unlock(); }

    public void setReplacement(Interest replacement) {
        this.replacement = replacement;
    }

    public Interest getReplacement() {
        return replacement;
    }

    public void stopMessageDelivery() {
        // Only sets the processor's stop flag. A batch in progress stops before its next message;
        // single messages already queued are still sent.
        if (dthread == null) return;
        dthread.shutdown();
    }

    /** @return true if a durable sub takes the message
     */
    public boolean interceptMessage(PacketReference pr, boolean sendack,
                                    MessageBus mgr)
                                    throws Exception {

        // Non-durable interests return false and leave delivery to the caller. A replaced durable
        // forwards to its replacement, which first takes over this consumer ID so the message
        // stays under the durable's original ID. The replacement may itself forward again.
        SysMessageID sid = pr.getSysMessageID();

        if (durableName == null) 
            return false;

        if (replacement != null) {
            replacement.setConsumerUID(getConsumerUID());
            pr.update(replacement);
            return replacement.interceptMessage(pr, sendack, mgr);
        }

        if (DEBUG) {
            logger.log(Logger.DEBUGHIGH, "Interest: interceptMessage SysMessageID={0}, Interest={1}", pr.getSysMessageID(), this);
        }

        // wait here while the data path is locked
        datapathGate.gateCheck();

        // The ID is recorded before the hand-off so a later ack can find it. When the consumer is
        // not ready the message is only recorded, and true is still returned.
        if (messageList == null) { 
            messageList = new ArrayList();
        }

        synchronized(messageList) {
            messageList.add(sid);
        }

        if (isConsumerReady()) dthread.add(pr, sendack, this, mgr);

        return true;
    }


    public void
    messageAcked(SysMessageID id)
    {           
        // No-op for non-durable interests; remove drops only the first equal ID.
        if (durableName == null)
            return;

        if (messageList == null) { 
            messageList = new ArrayList();
        }

        if (DEBUG) {
            logger.log(Logger.DEBUGHIGH, "Interest: messageAcked SysMessageID={0}, Interest={1}", id, this);
        }
        synchronized(messageList) {
            messageList.remove(id);

            // For auto ack consumers, mark the next pending message
            // as delivered so its delivery count is updated.
            if (isConsumerReady() && !GlobalProperties.getGlobalProperties().REDELIVER_OPTIMIZATION
                && this.id.isAutoAck() && messageList != null && messageList.size() > 0) {
                // For auto-ack with REDELIVER_OPTIMIZATION off, the new head of the list is marked
                // delivered. For example, with [m1, m2, m3] and m1 acked, m2 is marked.
                // IOException and BrokerException from this are ignored, as is a head no longer in
                // the store.
                SysMessageID nextid = (SysMessageID)messageList.get(0);
                PacketReference ref = Globals.getPacketStore().retrieve(nextid);
                if (ref != null) {
                    try { ref.delivered(this.id); } catch (IOException ex) {}
                    catch (BrokerException ex) {}
                }
            }
        }
    }

    public void messageSent(PacketReference pr) {
    }

    public ArrayList getMessageList() {
        // Blocks while purgeInterest or the durable processor holds the message list gate. Returns
        // the live list, so callers must synchronize on it while iterating.
        messageListGate.gateCheck();
        if (messageList == null) { 
            messageList = new ArrayList();
        }
        return messageList;
    }

    /* Store the message list and hand the stored messages
     * to the durable processor for delivery.
     */
    public void setMessageList(ArrayList msgList, 
                               ConsumerUID oldID, 
                               MessageBus mgr,
                               PacketStore ps) {

        // The list is stored even without a durable processor; it is then neither retrieved nor
        // delivered.
        messageList = msgList;

        if (dthread == null) {
            return;
        }
        ArrayList newList = new ArrayList();

        synchronized(msgList) {
            Iterator i = msgList.iterator();

            /*
            * for auto ack, only the first message gets
            * its delivery count updated
            */
            boolean checkfirst = id.isAutoAck() &&
                !GlobalProperties.getGlobalProperties().REDELIVER_OPTIMIZATION ; 
            // Messages missing from the store are logged and skipped for delivery but stay in
            // messageList. When checkfirst holds, only the first message found gets delivered().
            while (i.hasNext()) {
                SysMessageID sid = (SysMessageID)i.next();
                PacketReference pr = ps.retrieve(sid);
                if (checkfirst && pr != null) {
                    try { pr.delivered(id); } catch (IOException ex) {}
                    catch (BrokerException ex) {}
                    checkfirst = false;
                }
                if (pr == null) {
                    logger.log(Logger.WARNING, "B2053", id);
                } else {
                    newList.add(pr);
                }
            }
        }

        // The batch is delivered on the processor thread, with oldID carried in the entry.
        dthread.add(newList, this, oldID, mgr);
    } 

    public void addToMessageList(Packet pkt) {
        if (messageList == null) { 
            messageList = new ArrayList();
        }
        messageList.add(pkt.getSysMessageID());
    }

    /* Purge an interest of all messages, if Interest is in an
       inactive state (durable only)  */
    public void purgeInterest(MessageBus mgr) 
        throws BrokerException {
        // Only an inactive consumer may be purged. A ready one gets B4133 with status 412, using
        // "-" for a missing durable name or client ID. Each pending message is then acked for this
        // consumer from this broker.
        if (DEBUG) {
            logger.log(Logger.DEBUG,
                "Interest: purgeDurable\nInterest={0}\nactive={1}",
                 this, Boolean.toString(isConsumerReady()));
        }
        if (isConsumerReady()) {
            String dn = getDurableName();
            if (dn == null) dn = "-";
            String cid = getClientID();
            if (cid==null) cid = "-";
            throw new BrokerException(
                br.getKString("B4133", dn, cid),
                "B4133",
                null,
                412);
        }

        if (messageList == null) { 
            return;
        }

        // Holding the message list gate makes getMessageList and the durable processor wait until
        // all acks are sent.
        lockMessageList();
        synchronized(messageList) {
            // Iterates a copy so entries removed from messageList while acks are sent cannot break
            // the iteration.
            Iterator i = ((ArrayList)messageList.clone()).iterator();
            while (i.hasNext()) {
                SysMessageID id = (SysMessageID)i.next();
                PacketReference pr = Globals.getPacketStore().retrieve(id);
                mgr.sendMessageAck(mgr.getMyAddress(),
                                   pr, this.id,
                                   MessageBus.ACK_CONSUMED);
            }
        }
        unlockMessageList();
    }

    /** Return this interest's consumer ID
    */
    public ConsumerUID getConsumerUID() {
        return id;
    }

    public void setConsumerUID(ConsumerUID id) {
        this.id = id;
    }

    /**
     *  Compare interests.
     *  If the durable name and client ID is specified, the equality is
     *  based on that. If the durable name and client id is null, then
     *  the consumer Id is used.
     */
    public boolean equals(Object obj) 
    {
        // Durables with both client ID and durable name are equal by those names, whatever their
        // consumer IDs. For example, two "c1"/"d1" subscriptions with different IDs are equal. If
        // this interest lacks either name, only consumer IDs are compared. A ConsumerUID argument
        // is compared with id directly.
        if (obj instanceof Interest) {
            Interest i = (Interest)obj;
            if (clientID == null || durableName == null)
                return id.equals(i.id);
            return (i.clientID != null && i.durableName != null &&
                i.clientID.equals(clientID) &&
                i.durableName.equals(durableName));
        }
        if (obj instanceof ConsumerUID) {
            ConsumerUID cuid = (ConsumerUID)obj;
            return id.equals(cuid);
        }
        return false;
    }

    /**
     * Evaluate the selector against the message. Users calling this method
     * (anyone besides protocol handlers) MUST pass in one of the message 
     * property collection.
     *
     * If an exception occurs evaluating the message selector then
     * warn and assume it doesn't match.
     *
     * @return <code>true</code> if the message matches this interest.
     */
    public boolean matchInterest(Hashtable messageProps, ConnectionUID sender)
        throws BrokerException {
        return matchInterest(messageProps, sender, null);
    }

    private ConnectionUID getConnectionUID()
        {
        return getConsumerUID().getConnectionUID();
        }

    /**
     * Evaluate the selector against the message. Users calling this method
     * (anyone besides protocol handlers) MUST pass in one of the message 
     * property collection.
     *
     * If an exception occurs evaluating the message selector then
     * warn and assume it doesn't match.
     *
     * @return <code>true</code> if the message matches this interest.
     */
    public boolean matchInterest(Map messageprops, 
                                 ConnectionUID sender,
                                 Map headers) 
                throws BrokerException {
        // noLocal drops messages sent from this consumer's own connection; sender must be non-null
        // when noLocal is set.
        if (isNoLocalSet() && sender.equals(getConnectionUID()))
            return false;

        // Without a selector every message matches and the property maps are not read, so they may
        // be null.
        if (selector == null)
            return true;
        // Evaluation errors are logged and count as no match rather than propagating.
        try {
            return selector.match(messageprops, headers);
        } catch(SelectorFormatException e) {
            logger.log(Logger.WARNING,
                       "Exception evaluating selector. Assuming no match.", e);
            return false;
        } catch(Exception e) {
            logger.logStack(Logger.WARNING,
                "Exception evaluating selector \"" +
                selector + "\". Assuming no match.", e);
            return false;
        }
    }

    public String toString() {
        String ret = "Interest - "+destName+":"+getConsumerUID();
        if (clientID != null) ret += " CID=" + clientID;
        if (durableName != null) ret += " DN=" + durableName;
        return ret;
    }

    /**
     * Per-durable processor. Each entry is either one message from interceptMessage or a batch
     * from setMessageList.
     */
    class DurableRunnable extends ThreadedListProcessor {

        private volatile boolean done = false; 

        public void shutdown() { done = true; }

        public DurableRunnable(String name) { super(name); }

        public void add(PacketReference pr, boolean sendack, Interest intr,
                        MessageBus mgr) {

            DurableEntry de = new DurableEntry();
            de.ref = pr;
            de.intr = intr;
            de.sendack = sendack;
            de.mbus = mgr;

            add(de);
        }

        public void add(List pkts, Interest intr, 
                        ConsumerUID oldIntid, MessageBus mgr) {
            DurableEntry de = new DurableEntry();
            de.ref = pkts;
            de.intr = intr;
            de.oldIntid = oldIntid;
            de.mbus = mgr;
            add(de);
        }

        /**
         * Only batch entries return true here.
         */
        protected boolean startThreading(ThreadedTask o) {
            return ((DurableEntry)o).ref instanceof List;
        }


        protected void process(ThreadedTask o) {
            DurableEntry de = (DurableEntry)o;

            PacketReference pr = null;
            List packs = null;

            // The whole entry is sent while the message list gate is held, so purgeInterest and
            // getMessageList wait for it.
            de.intr.lockMessageList();

            if (de.ref instanceof List) {
                Interest[] inte = { de.intr };
                packs = (List)de.ref;
                // done stops a batch between messages; single entries ignore it.
                for (int i = 0; i < packs.size() && !done; i++) {
                    pr = (PacketReference)packs.get(i);

                    // sets the interest on the reference
                    try {
                        // A failed update is logged and the message is still sent.
                        pr.update(de.intr);
                    } catch (Exception ex) {
                        logger.logStack(Logger.WARNING,
                                        "B4116", Interest.this.id, ex);
                    }
                    de.mbus.realSendMessage(pr, inte, MessageBus.SEND_DELIVER, de.sendack); 
                }
            } else {
                Interest[] inte = { de.intr }; 
                pr = (PacketReference)de.ref;
                de.mbus.realSendMessage(pr, inte, MessageBus.SEND_DELIVER, de.sendack); 
            }
            de.intr.unlockMessageList();
        }


        /**
         * ref holds a PacketReference or a List of them. sendack is set only for single entries and
         * stays false for batches.
         */
        class DurableEntry implements ThreadedTask {
            Object ref = null;
            Interest intr = null;
            boolean sendack = false;
            ConsumerUID oldIntid = null;
            MessageBus mbus = null;
        }
    }
}
