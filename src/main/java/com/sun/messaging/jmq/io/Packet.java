/*
 * Keeps one packet's fields in memory and moves them to and from a stream in a fixed field order.
 * writePacket and readPacket must stay exact mirrors, because no field carries a tag and a reader
 * only knows where it is by counting. Properties are held as serialized bytes, so setProperties
 * serializes at once and getProperties deserializes again on every call. Every field has a
 * default, so a packet written before any setter runs still makes a complete frame.
 */
package com.sun.messaging.jmq.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * One packet of every TCP link (client, admin and broker-to-broker). Wire form, written and read
 * here: type, message id, destination, queue flag, consumer id, redelivered flag, priority,
 * timestamp, then the properties (a Java-serialized Hashtable) and the body, each with its length.
 */
public class Packet {
    private int packetType = 0;
    private SysMessageID sysid = new SysMessageID();
    private String destination = "";
    private boolean isQueue = false;
    private long consumerID = 0;
    private boolean redelivered = false;
    /**
     * Default priority for a packet whose sender never sets one.
     */
    private int priority = 4;
    /**
     * Set when the packet object is made, not when it is written; readPacket replaces it with the
     * sender's value.
     */
    private long timestamp = System.currentTimeMillis();
    /**
     * An empty array means no properties; getProperties then returns a new empty table and does
     * not deserialize.
     */
    private byte[] props = new byte[0];
    private byte[] body = new byte[0];

    /**
     * Buffers are plain byte arrays whatever the flag says.
     */
    public Packet(boolean useDirectBuffers) {
    }

    public int getPacketType() { return packetType; }
    public void setPacketType(int type) { packetType = type; }
    public SysMessageID getSysMessageID() { return sysid; }
    public void setSysMessageID(SysMessageID id) { sysid = id; }
    public String getDestination() { return destination; }
    public void setDestination(String d) { destination = d; }
    public boolean getIsQueue() { return isQueue; }
    public void setIsQueue(boolean q) { isQueue = q; }
    public long getConsumerID() { return consumerID; }
    public void setConsumerID(long id) { consumerID = id; }
    public boolean getRedelivered() { return redelivered; }
    public void setRedelivered(boolean r) { redelivered = r; }
    public int getPriority() { return priority; }
    public void setPriority(int p) { priority = p; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long t) { timestamp = t; }
    /**
     * Returns the packet's own array, so a change to it changes what writePacket sends.
     */
    public byte[] getMessageBody() { return body; }
    public void setMessageBody(byte[] b) { body = b; }

    public Hashtable getProperties() throws IOException, ClassNotFoundException {
        if (props.length == 0) return new Hashtable();
        // Each call deserializes a new table, so a change to the returned table is not kept unless
        // it is passed back to setProperties.
        return (Hashtable)new ObjectInputStream(new ByteArrayInputStream(props)).readObject();
    }

    public void setProperties(Hashtable ht) {
        // Serialized now, so a change made to the table after this call does not reach the wire.
        props = toBytes(ht);
    }

    /**
     * Java-serializes an object, as property tables and admin bodies are sent.
     */
    public static byte[] toBytes(Object o) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(o);
            oos.close();
            return bos.toByteArray();
        } catch (IOException ex) {
            // Wrapped as an unchecked exception, so setProperties and other callers need no throws
            // clause.
            throw new IllegalArgumentException(ex);
        }
    }

    public void writePacket(OutputStream os) throws IOException {
        DataOutputStream dos = new DataOutputStream(os);
        dos.writeInt(packetType);
        sysid.writeID(dos);
        // writeUTF puts a two-byte length first, and it throws UTFDataFormatException when the
        // encoded name is longer than 65535 bytes.
        dos.writeUTF(destination);
        dos.writeBoolean(isQueue);
        dos.writeLong(consumerID);
        dos.writeBoolean(redelivered);
        dos.writeInt(priority);
        dos.writeLong(timestamp);
        // The length comes before the bytes, so readPacket can make an array of the exact size
        // before it reads them.
        dos.writeInt(props.length);
        dos.write(props);
        dos.writeInt(body.length);
        dos.write(body);
        // Flushed so the whole packet leaves any buffering in the stream before the method
        // returns.
        dos.flush();
    }

    /**
     * Reads one packet; EOFException when the stream ends before it.
     */
    public void readPacket(InputStream is) throws IOException {
        DataInputStream dis = new DataInputStream(is);
        packetType = dis.readInt();
        // Making the object takes a number from the shared counter, and readID then overwrites
        // both the prefix and the sequence with the sender's.
        sysid = new SysMessageID();
        sysid.readID(dis);
        destination = dis.readUTF();
        isQueue = dis.readBoolean();
        consumerID = dis.readLong();
        redelivered = dis.readBoolean();
        priority = dis.readInt();
        timestamp = dis.readLong();
        // The array is sized from the length read off the stream; a negative length throws
        // NegativeArraySizeException.
        props = new byte[dis.readInt()];
        // readFully blocks until every byte has arrived, and throws EOFException if the stream
        // ends first.
        dis.readFully(props);
        body = new byte[dis.readInt()];
        dis.readFully(body);
    }
}
