/*
 * Runs tasks one at a time in the order added, either on the caller's thread or on a single worker
 * thread. The running flag and the list are guarded by the list's monitor. A task goes inline only
 * when startThreading is false and nothing is queued or running. Otherwise it is queued, and at
 * most one worker thread drains the queue.
 */
package com.sun.messaging.jmq.jmsserver.util;

import com.sun.messaging.jmq.jmsserver.Globals;
import com.sun.messaging.jmq.util.log.Logger;

import java.util.LinkedList;
import java.util.function.Predicate;

/**
 * Runs its tasks once each, in the order added. A task for which startThreading is true runs on
 * the processor's own thread, so add returns at once; another task runs in the caller's thread
 * when nothing is queued or running before it.
 */
public abstract class ThreadedListProcessor implements Runnable {
    private String name;
    private LinkedList tasks = new LinkedList();
    /**
     * True while the caller or a worker is processing. It keeps later tasks behind the current
     * one.
     */
    private boolean running = false;

    public ThreadedListProcessor(String name) {
        this.name = name;
    }

    protected abstract boolean startThreading(ThreadedTask task);

    protected abstract void process(ThreadedTask task);

    public void add(ThreadedTask task) {
        // Evaluated outside the lock.
        boolean threaded = startThreading(task);
        synchronized (tasks) {
            // Queuing whenever something is running or waiting keeps the order: an inline task
            // never overtakes a queued one.
            if (threaded || running || !tasks.isEmpty()) {
                tasks.add(task);
                if (!running) {
                    running = true;
                    new Thread(this, name).start();
                }
                return;
            }
            // Claimed under the lock, so concurrent adds queue behind this inline task.
            running = true;
        }
        try {
            process(task);
        } finally {
            // Tasks that were queued while the inline task ran get a worker thread here. An
            // exception from the inline task still reaches the caller after this block.
            synchronized (tasks) {
                running = false;
                if (!tasks.isEmpty()) {
                    running = true;
                    new Thread(this, name).start();
                }
            }
        }
    }

    /**
     * Drops the tasks, not yet started, that the filter picks.
     */
    public void clear(Predicate filter) {
        synchronized (tasks) {
            // Only tasks not yet started are removed. A task already taken by process is
            // unaffected.
            tasks.removeIf(filter);
        }
    }

    public void run() {
        while (true) {
            ThreadedTask task;
            synchronized (tasks) {
                if (tasks.isEmpty()) {
                    // Cleared under the same lock that add checks, so a task added afterwards
                    // starts a new worker.
                    running = false;
                    return;
                }
                task = (ThreadedTask)tasks.removeFirst();
            }
            try {
                process(task);
            } catch (RuntimeException ex) {
                // The error is logged and the loop continues, so one failing task does not stop
                // the ones after it.
                Globals.getLogger().logStack(Logger.ERROR, "B3100", name, ex);
            }
        }
    }
}
