/*
 * Every jms-service packet enters handle, which picks an action by packet type and sends exactly
 * one reply, whatever happens. Failures never leave handle; they become a status: a
 * BrokerException keeps its own code, a bad selector becomes BAD_REQUEST, and any other exception
 * becomes ERROR. Consumers are named by the packet's consumer ID field, and messages by its
 * SysMessageID. Consumer changes go to the route table, while sends and acknowledgements go to the
 * message manager.
 */
package com.sun.messaging.jmq.jmsserver.data.handlers;

import com.sun.messaging.jmq.io.Packet;
import com.sun.messaging.jmq.io.PacketType;
import com.sun.messaging.jmq.io.Status;
import com.sun.messaging.jmq.jmsserver.Globals;
import com.sun.messaging.jmq.jmsserver.multibroker.ConsumerUID;
import com.sun.messaging.jmq.jmsserver.multibroker.Interest;
import com.sun.messaging.jmq.jmsserver.multibroker.RouteTable;
import com.sun.messaging.jmq.jmsserver.nstore.MessageManager;
import com.sun.messaging.jmq.jmsserver.service.imq.IMQConnection;
import com.sun.messaging.jmq.jmsserver.util.BrokerException;
import com.sun.messaging.jmq.util.selector.SelectorFormatException;

import java.util.Hashtable;

/**
 * The client protocol of the jms service: add and close consumers, unsubscribe durables, send
 * messages and acknowledge them. Each request gets a reply of the next packet type (SEND_REPLY
 * for a message) with JMQStatus and, on failure, JMQErrorString.
 */
public class ProtocolHandler {
    /**
     * The JMQAckMode value that means auto-acknowledge; addConsumer also counts a missing mode as
     * auto.
     */
    public static final int AUTO_ACKNOWLEDGE = 1;

    public void handle(IMQConnection con, Packet msg) {
        int type = msg.getPacketType();
        Packet reply = new Packet(con.useDirectBuffers());
        // For example, ADD_CONSUMER 10 is answered with 11 and TEXT_MESSAGE 1 with SEND_REPLY 9;
        // an unknown type 20 gets reply type 21 with BAD_REQUEST.
        reply.setPacketType(PacketType.isMessage(type) ? PacketType.SEND_REPLY : type + 1);
        int status = Status.OK;
        String reason = null;
        MessageManager mm = Globals.getMessageManager();
        RouteTable rt = mm.getRouteTable();
        try {
            // Read before the type is checked, so a packet whose properties cannot be deserialized
            // gets ERROR whatever its type.
            Hashtable props = msg.getProperties();
            if (type == PacketType.ADD_CONSUMER) {
                reply.setConsumerID(addConsumer(con, msg, props, rt));
            } else if (type == PacketType.DELETE_CONSUMER) {
                ConsumerUID cuid = new ConsumerUID(msg.getConsumerID());
                Interest i = rt.getInterest(cuid);
                if (i == null) {
                    throw new BrokerException("Unknown consumer " + cuid, null, null, Status.NOT_FOUND);
                }
                // A durable consumer goes through detachDurableInterest rather than removal,
                // because UNSUBSCRIBE is the separate request that removes a durable.
                if (i.isDurable()) {
                    rt.detachDurableInterest(cuid);
                } else {
                    rt.removeLocalInterest(cuid);
                }
            } else if (type == PacketType.UNSUBSCRIBE) {
                unsubscribe((String)props.get("JMQDurableName"), (String)props.get("JMQClientID"), rt);
            } else if (type == PacketType.ACKNOWLEDGE) {
                // An acknowledgement is matched by message ID together with consumer ID.
                mm.acknowledge(msg.getSysMessageID(), new ConsumerUID(msg.getConsumerID()));
            } else if (PacketType.isMessage(type)) {
                mm.sendMessage(msg, con.getConnectionUID());
                // The reply carries the sent message's ID, so the sender can match the reply to
                // its send.
                reply.setSysMessageID(msg.getSysMessageID());
            } else {
                throw new BrokerException("Unknown packet type " + type, null, null, Status.BAD_REQUEST);
            }
        } catch (BrokerException ex) {
            // The code comes from the exception, for example NOT_FOUND for an unknown consumer.
            status = ex.getStatusCode();
            reason = ex.getMessage();
        } catch (SelectorFormatException ex) {
            status = Status.BAD_REQUEST;
            reason = ex.getMessage();
        } catch (Exception ex) {
            status = Status.ERROR;
            // toString rather than getMessage, so the reason names the exception class even when
            // the message is null.
            reason = ex.toString();
        }
        Hashtable rp = new Hashtable();
        rp.put("JMQStatus", Integer.valueOf(status));
        // The reason is added only on failure; a success reply carries JMQStatus alone.
        if (reason != null) rp.put("JMQErrorString", reason);
        reply.setProperties(rp);
        con.sendPacket(reply);
    }

    /**
     * Adds a consumer on the packet's destination; a durable name with a client ID makes it a
     * durable subscriber. Returns the consumer's ID.
     */
    private long addConsumer(IMQConnection con, Packet msg, Hashtable props, RouteTable rt)
        throws BrokerException, SelectorFormatException {
        // Made empty, without drawing an ID here; the ID returned is read only after
        // addLocalInterest has taken the consumer.
        ConsumerUID cuid = new ConsumerUID(true);
        cuid.setConnectionUID(con.getConnectionUID());
        Integer ackMode = (Integer)props.get("JMQAckMode");
        // For example, a JMQAckMode of 2 makes a client-acknowledged consumer, and no JMQAckMode
        // makes an auto-acknowledged one.
        cuid.setAutoAck(ackMode == null || ackMode.intValue() == AUTO_ACKNOWLEDGE);
        Interest i = new Interest(cuid, msg.getDestination(), (String)props.get("JMQSelector"),
            (String)props.get("JMQDurableName"), (String)props.get("JMQClientID"),
            Boolean.TRUE.equals(props.get("JMQNoLocal")), true, msg.getIsQueue());
        rt.addLocalInterest(i, con.getConnectionUID());
        // Only durable interests are announced this way.
        if (i.isDurable()) rt.announcePrimaryInterest(cuid);
        return cuid.longValue();
    }

    /**
     * Removes a durable subscription; an attached one is refused.
     */
    private void unsubscribe(String durableName, String clientID, RouteTable rt)
        throws BrokerException {
        // getDurableInterest takes the durable name first and the client ID second, the reverse of
        // the unsubscribe request's property order.
        Interest i = rt.getDurableInterest(durableName, clientID);
        if (i == null) {
            throw new BrokerException(Globals.getBrokerResources().getKString("B4134",
                durableName, clientID), "B4134", null, Status.NOT_FOUND);
        }
        // A durable that still has a consumer attached is refused with 409 and stays in place.
        if (i.isConsumerReady()) {
            throw new BrokerException(Globals.getBrokerResources().getKString("B4095",
                clientID, durableName), "B4095", null, 409);
        }
        rt.removeLocalInterest(i.getConsumerUID());
    }
}
