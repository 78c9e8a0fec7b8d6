/*
 * Maps admin type numbers to handler instances that are made once and shared by every connection.
 * handle reads the packet's properties, looks up JMQMessageType and passes the parsed table on, so
 * handlers need not deserialize it again. A request with an unreadable or unknown type is only
 * logged, and no reply goes out.
 */
package com.sun.messaging.jmq.jmsserver.data.handlers.admin;

import com.sun.messaging.jmq.io.Packet;
import com.sun.messaging.jmq.jmsserver.Globals;
import com.sun.messaging.jmq.jmsserver.service.imq.IMQConnection;
import com.sun.messaging.jmq.util.log.Logger;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Hands each packet of the admin service to the handler of its JMQMessageType.
 */
public class AdminDataHandler {
    /**
     * Keys are Integer JMQMessageType values; each handler gets this object as its parent so it
     * can reply through sendReply.
     */
    private HashMap handlers = new HashMap();

    public AdminDataHandler() {
        handlers.put(Integer.valueOf(32), new PurgeDestinationHandler(this));
        handlers.put(Integer.valueOf(34), new PauseHandler(this));
        handlers.put(Integer.valueOf(36), new ResumeHandler(this));
        handlers.put(Integer.valueOf(40), new UpdateDestinationHandler(this));
        handlers.put(Integer.valueOf(44), new ViewLogHandler(this));
        handlers.put(Integer.valueOf(46), new UpdateServiceHandler(this));
        handlers.put(Integer.valueOf(56), new UpdateBrokerPropsHandler(this));
        handlers.put(Integer.valueOf(58), new ReloadClusterHandler(this));
        handlers.put(Integer.valueOf(66), new PurgeDurableHandler(this));
    }

    public void handle(IMQConnection con, Packet msg) {
        Hashtable props = null;
        Integer type = null;
        try {
            props = msg.getProperties();
            type = (Integer)props.get("JMQMessageType");
        } catch (Exception ex) {
            Globals.getLogger().log(Logger.WARNING, "B3100", ex);
        }
        AdminCmdHandler h = (type == null ? null : (AdminCmdHandler)handlers.get(type));
        if (h == null) {
            Globals.getLogger().log(Logger.WARNING, "B3100", "unknown admin request " + type);
            // Returns without sending any packet, so the client gets no reply for this request.
            return;
        }
        h.handle(con, msg, props);
    }

    /**
     * Every admin reply goes out through this one method; msg is not used here.
     */
    public void sendReply(IMQConnection con, Packet msg, Packet reply) {
        con.sendPacket(reply);
    }
}
