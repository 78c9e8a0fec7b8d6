/*
 * Serves one client socket on a thread from its service's pool. run reads packets in a loop and
 * passes each to the service's handler. sendPacket writes replies from any thread. A static table
 * maps each ConnectionUID to its live connection. close removes the entry, closes the socket and
 * calls the message manager's clientDown, and that happens once however many paths reach it.
 */
package com.sun.messaging.jmq.jmsserver.service.imq;

import com.sun.messaging.jmq.io.Packet;
import com.sun.messaging.jmq.jmsserver.Globals;
import com.sun.messaging.jmq.jmsserver.service.ConnectionUID;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * One client socket. Reads packets and hands each to its service's handler; when it closes, the
 * message manager is told so that the connection's consumers go.
 */
public class IMQConnection implements Runnable {
    /**
     * Shared by every service. An entry exists from construction until the first close.
     */
    private static Hashtable connections = new Hashtable();

    private IMQService service;
    private Socket socket;
    private OutputStream out;
    private ConnectionUID uid = new ConnectionUID();

    IMQConnection(IMQService service, Socket socket) throws IOException {
        this.service = service;
        this.socket = socket;
        out = new BufferedOutputStream(socket.getOutputStream());
        // Registered before run starts, so getConnection finds the connection as soon as it
        // exists.
        connections.put(uid, this);
    }

    public static IMQConnection getConnection(ConnectionUID uid) {
        return (IMQConnection)connections.get(uid);
    }

    static void closeAll(IMQService service) {
        // Iterates over a copy, because close removes entries from the table during the loop.
        for (Iterator i = new ArrayList(connections.values()).iterator(); i.hasNext(); ) {
            IMQConnection c = (IMQConnection)i.next();
            if (c.service == service) c.close();
        }
    }

    public ConnectionUID getConnectionUID() {
        return uid;
    }

    public boolean useDirectBuffers() {
        return false;
    }

    public void sendPacket(Packet p) {
        try {
            // Writes are serialized on the stream, so packets sent from different threads are not
            // interleaved.
            synchronized (out) {
                p.writePacket(out);
            }
        } catch (IOException ex) {
            // A failed write closes the connection.
            close();
        }
    }

    public void run() {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            while (true) {
                Packet p = new Packet(false);
                p.readPacket(in);
                // The loop ends only through an exception. Any exception, including one thrown by
                // the handler, reaches the finally block and closes the connection.
                service.getHandler().accept(this, p);
            }
        } catch (IOException ex) {
            // the client went away
        } finally {
            close();
        }
    }

    public void close() {
        // A second close finds no entry and returns, so the socket close and clientDown run only
        // once.
        if (connections.remove(uid) == null) return;
        try {
            socket.close();
        } catch (IOException ex) {
        }
        Globals.getMessageManager().clientDown(uid);
    }
}
