/*
 * Base class for the admin commands. AdminDataHandler passes each subclass the request with its
 * properties already parsed; the subclass does the work, builds a reply with setProperties and
 * sends it through parent.sendReply. The shared logger, resources and DEBUG switch come from here.
 */
package com.sun.messaging.jmq.jmsserver.data.handlers.admin;

import com.sun.messaging.jmq.io.Packet;
import com.sun.messaging.jmq.jmsserver.Globals;
import com.sun.messaging.jmq.jmsserver.resources.BrokerResources;
import com.sun.messaging.jmq.jmsserver.service.imq.IMQConnection;
import com.sun.messaging.jmq.util.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Hashtable;

/**
 * Base of the admin command handlers.
 */
public abstract class AdminCmdHandler {
    /**
     * Public and static, so one switch turns on debug logging for every admin handler at once.
     */
    public static boolean DEBUG = false;

    protected Logger logger = Globals.getLogger();
    protected BrokerResources rb = Globals.getBrokerResources();
    protected AdminDataHandler parent;

    public AdminCmdHandler(AdminDataHandler parent) {
        this.parent = parent;
    }

    public abstract boolean handle(IMQConnection con, Packet msg, Hashtable ht);

    /**
     * Puts the reply type, the status and, when not null, the reason on the reply.
     */
    public void setProperties(Packet reply, int type, int status, String reason) {
        Hashtable props = new Hashtable();
        // The reply states its own admin type, because the packet type alone (OBJECT_MESSAGE in
        // PauseHandler) does not tell replies apart.
        props.put("JMQMessageType", Integer.valueOf(type));
        props.put("JMQStatus", Integer.valueOf(status));
        if (reason != null) props.put("JMQErrorString", reason);
        reply.setProperties(props);
    }

    /**
     * The Java-serialized object of the body, or null when there is none.
     */
    public Object getBodyObject(Packet msg) {
        try {
            // Any failure, an empty body included (ObjectInputStream throws EOFException when it
            // finds no stream header), is logged and gives null.
            return new ObjectInputStream(new ByteArrayInputStream(msg.getMessageBody())).readObject();
        } catch (Exception ex) {
            logger.log(Logger.WARNING, "B3100", ex);
            return null;
        }
    }

    public String getMessageFromException(Exception ex) {
        // Falls back to toString when there is no message, so a reply reason is never null.
        return ex.getMessage() == null ? ex.toString() : ex.getMessage();
    }
}
