/*
 * A stored record of one cluster change; readRecord looks at the leading kind number and builds
 * the matching subclass. An interest record is the only kind there is, and any other kind is an
 * IOException.
 */
package com.sun.messaging.jmq.jmsserver.multibroker;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A record of a cluster-wide change, kept by the message bus and read by brokers that link
 * later. A record starts with its kind; for an interest record, eventDestId names that kind.
 */
abstract class ChangeRecord {
    static final int INTEREST_RECORD = 1;

    protected String eventDestId = null;

    protected abstract String getUniqueKey();

    protected abstract boolean isAddOp();

    static ChangeRecord readRecord(byte[] data) throws IOException {
        // This stream is used only to peek at the kind.
        int kind = new DataInputStream(new ByteArrayInputStream(data)).readInt();
        if (kind != INTEREST_RECORD) throw new IOException("Unknown change record " + kind);
        // A fresh stream starting at byte 0, so the record's own reader sees the kind number
        // again.
        ChangeRecord r = new InterestUpdateChangeRecord(
            new DataInputStream(new ByteArrayInputStream(data)));
        // Set after construction, so the constructor never sees it.
        r.eventDestId = "Interest";
        return r;
    }
}
