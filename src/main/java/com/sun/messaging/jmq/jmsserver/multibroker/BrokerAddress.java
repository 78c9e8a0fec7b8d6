package com.sun.messaging.jmq.jmsserver.multibroker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A broker of the cluster: host and cluster port.
 */
public class BrokerAddress {
    private String host;
    private int port;

    public BrokerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Reads "host:port".
     */
    public static BrokerAddress parse(String s) {
        // Splits at the last colon, so "h:1:5" gives host "h:1" and port 5, and " b1 : 7677 "
        // gives "b1" and 7677 after trimming; text with no colon throws
        // StringIndexOutOfBoundsException.
        int i = s.lastIndexOf(':');
        return new BrokerAddress(s.substring(0, i).trim(), Integer.parseInt(s.substring(i + 1).trim()));
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public void writeAddress(DataOutputStream dos) throws IOException {
        dos.writeUTF(host);
        dos.writeInt(port);
    }

    public static BrokerAddress readAddress(DataInputStream dis) throws IOException {
        return new BrokerAddress(dis.readUTF(), dis.readInt());
    }

    public boolean equals(Object o) {
        return o instanceof BrokerAddress && ((BrokerAddress)o).host.equals(host)
            && ((BrokerAddress)o).port == port;
    }

    public int hashCode() {
        // Built from the same two fields as equals, so equal addresses hash alike.
        return host.hashCode() * 31 + port;
    }

    public String toString() {
        return host + ":" + port;
    }
}
