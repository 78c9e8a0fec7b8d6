/*
 * Keeps the broker's message references in a Hashtable keyed by system message ID.
 * PacketReference.destroy removes an entry from here.
 */
package com.sun.messaging.jmq.jmsserver.nstore;

import com.sun.messaging.jmq.io.SysMessageID;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The messages the broker holds, by system message ID.
 */
public class PacketStore {
    private Hashtable refs = new Hashtable();

    public void store(PacketReference ref) {
        // A reference with the same ID replaces the earlier one.
        refs.put(ref.getSysMessageID(), ref);
    }

    public PacketReference retrieve(SysMessageID id) {
        return (PacketReference)refs.get(id);
    }

    public void remove(SysMessageID id) {
        refs.remove(id);
    }

    public List getMessages() {
        // Returns a snapshot, so callers may iterate while messages are added or removed.
        return new ArrayList(refs.values());
    }
}
