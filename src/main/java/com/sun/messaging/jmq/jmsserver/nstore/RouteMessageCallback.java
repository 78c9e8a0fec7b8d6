package com.sun.messaging.jmq.jmsserver.nstore;

import com.sun.messaging.jmq.jmsserver.multibroker.Interest;

import java.util.List;

/**
 * Called by the queue thread of QueueDestinationRouter to forward packets after their interests
 * are updated.
 */
public interface RouteMessageCallback { 

    /**
     * Used for entries built with an interest array; no interest update is made first.
     */
    public void forwardMsg(PacketReference pkt, Interest[] interests);

    /**
     * sendready carries the entry's notify flag.
     */
    public void forwardMsg(PacketReference pkt, Interest interest, boolean sendready);
    /**
     * send the packet. Update the state so the next entity that interest in the packet can get the
     * packet.
     */
    public void forwardMsgs(List pktList, Interest interest, boolean sendready);

}
