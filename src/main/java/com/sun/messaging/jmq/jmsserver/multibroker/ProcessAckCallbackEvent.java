/*
 * Holds a remote acknowledgement's message ID, consumer ID and ack type from construction, then
 * hands all three unchanged to a MessageBusCallback's processRemoteAck when dispatched.
 */
package com.sun.messaging.jmq.jmsserver.multibroker;

import com.sun.messaging.jmq.io.SysMessageID;

class ProcessAckCallbackEvent extends CallbackEvent
{

    private SysMessageID sysid;
    private ConsumerUID intid;
    private int ackType;

    public ProcessAckCallbackEvent(SysMessageID sysid, ConsumerUID intid, int ackType)
    {
        this.sysid = sysid;
        this.intid = intid;
        this.ackType = ackType;
    }

    public void dispatch(MessageBusCallback m)
    {
        m.processRemoteAck(sysid, intid, ackType);
    }
}
