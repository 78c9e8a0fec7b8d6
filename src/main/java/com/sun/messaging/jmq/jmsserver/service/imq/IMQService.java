/*
 * Accepts TCP clients on a listener thread and runs each connection as a task in a thread pool. A
 * connection made while the service is paused, or when the pool refuses the task, is closed at
 * once. updateService can move the listener to another port and resize the pool while the service
 * runs. stop closes the listener, closes this service's connections and shuts the pool down.
 */
package com.sun.messaging.jmq.jmsserver.service.imq;

import com.sun.messaging.jmq.io.Packet;
import com.sun.messaging.jmq.jmsserver.service.Service;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * A TCP service: a listener and a pool of connection threads, one for each open connection,
 * between its min and max thread settings. A connection past max, or made while the service is
 * paused, is closed at once. Each packet read is handed to the service's handler.
 */
public class IMQService implements Service, Runnable {
    private String name;
    private BiConsumer<IMQConnection, Packet> handler;
    private volatile ServerSocket server;
    private ThreadPoolExecutor pool;
    private volatile boolean paused = false;
    private volatile boolean stopped = false;

    public IMQService(String name, int port, int min, int max,
        BiConsumer<IMQConnection, Packet> handler)
        throws IOException {
        this.name = name;
        this.handler = handler;
        // The SynchronousQueue holds no waiting tasks: when all max threads are busy, execute
        // throws RejectedExecutionException. Threads above min exit after being idle for 60
        // seconds.
        pool = new ThreadPoolExecutor(min, max, 60, TimeUnit.SECONDS, new SynchronousQueue());
        // Port 0 binds a free port, which getPort reports.
        server = new ServerSocket(port);
        // A daemon thread, so it does not keep the JVM alive.
        Thread t = new Thread(this, "Service[" + name + "]");
        t.setDaemon(true);
        t.start();
    }

    public String getName() {
        return name;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    BiConsumer<IMQConnection, Packet> getHandler() {
        return handler;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Moves the listener to port and resizes the pool; -1 keeps a value.
     */
    public synchronized void updateService(int port, int min, int max) throws IOException {
        int nmin = (min == -1 ? pool.getCorePoolSize() : min);
        int nmax = (max == -1 ? pool.getMaximumPoolSize() : max);
        // For example, min 5 with max 3 is rejected, and so is max 0.
        if (nmin < 0 || nmax < 1 || nmin > nmax) {
            throw new IllegalArgumentException("Bad thread limits " + nmin + ", " + nmax);
        }
        if (port != -1 && port != getPort()) {
            ServerSocket old = server;
            // The new socket is bound before the old one is closed, so if the bind fails the old
            // listener keeps working. Closing the old socket makes its accept throw, and the loop
            // then reads the new server field.
            server = new ServerSocket(port);
            old.close();
        }
        // ThreadPoolExecutor rejects a core size above the maximum, so the order matters. To grow,
        // raise the maximum first: core 2 and max 4 becoming 6 and 8 sets max 8, then core 6. To
        // shrink, lower the core first.
        if (nmax >= pool.getMaximumPoolSize()) {
            pool.setMaximumPoolSize(nmax);
            pool.setCorePoolSize(nmin);
        } else {
            pool.setCorePoolSize(nmin);
            pool.setMaximumPoolSize(nmax);
        }
    }

    public void stop() {
        // Set before the listener is closed, so the accept loop sees it when accept throws and
        // exits.
        stopped = true;
        try {
            server.close();
        } catch (IOException ex) {
        }
        IMQConnection.closeAll(this);
        pool.shutdown();
    }

    public void run() {
        while (!stopped) {
            // The volatile field is read once per pass, so accept and any retry use the same
            // socket.
            ServerSocket s = server;
            Socket sock = null;
            try {
                sock = s.accept();
                if (paused) {
                    sock.close();
                } else {
                    pool.execute(new IMQConnection(this, sock));
                }
            } catch (RejectedExecutionException ex) {
                try {
                    // sock is not null here, because execute is reached only after accept has
                    // returned.
                    sock.close();
                } catch (IOException e) {
                }
            } catch (IOException ex) {
                // the listener was closed: moved to another port, or stopped
            }
        }
    }
}
