package com.sun.messaging.jmq.jmsserver.multibroker;

import java.io.DataInputStream;
import java.io.IOException;

class InterestUpdateChangeRecord extends ChangeRecord {
    protected String dname;
    protected String cid;
    protected int operation;

    protected InterestUpdateChangeRecord(DataInputStream dis)
        throws IOException {
        // The operation sits between two ints that are read and discarded; the read order must
        // match the written record.
        dis.readInt();
        operation = dis.readInt();
        dis.readInt();

        if (operation == MessageBus.INTEREST_ADD) {
            // For an add, durable name and client ID follow only when the flag is true. A remove
            // of a durable always carries both.
            if (dis.readBoolean()) {
                dname = dis.readUTF();
                cid = dis.readUTF();
            }
        } else if (operation == MessageBus.INTEREST_REMOVE_DURABLE) {
            dname = dis.readUTF();
            cid = dis.readUTF();
        }
    }

    protected String getUniqueKey() {
        // A missing name shows as "null", e.g. "null:null:" followed by eventDestId.
        return dname+":"+cid+":"+eventDestId;
    }

    protected boolean isAddOp() {
        return operation == MessageBus.INTEREST_ADD;
    }
}
