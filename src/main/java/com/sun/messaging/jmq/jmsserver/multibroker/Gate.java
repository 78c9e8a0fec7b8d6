/*
 * lock waits through gateCheck and then closes the gate while it still holds the monitor, so no
 * other caller can close it in between; unlock opens it and wakes every waiting thread.
 */
package com.sun.messaging.jmq.jmsserver.multibroker;

/**
 * A gate that one holder closes at a time; gateCheck waits while it is closed.
 */
public class Gate {
    private boolean locked = false;

    public synchronized void lock() {
        gateCheck();
        locked = true;
    }

    public synchronized void unlock() {
        locked = false;
        notifyAll();
    }

    public synchronized void gateCheck() {
        while (locked) {
            try {
                wait();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
