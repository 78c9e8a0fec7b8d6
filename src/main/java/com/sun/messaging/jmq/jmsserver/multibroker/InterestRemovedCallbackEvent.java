/*
 * Holds a removed Interest and, when dispatched, passes it to the given callback's interestRemoved
 * method.
 */
package com.sun.messaging.jmq.jmsserver.multibroker;

class InterestRemovedCallbackEvent extends CallbackEvent {
    private Interest intr;
    public InterestRemovedCallbackEvent(Interest intr)
    {
        this.intr = intr;
    }

    public void dispatch(MessageBusCallback cb)
    {
        cb.interestRemoved(intr);
    }
}
