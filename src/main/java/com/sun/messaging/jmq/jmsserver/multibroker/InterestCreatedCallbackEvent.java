/*
 * Holds a newly created Interest and, when dispatched, passes it to the given callback's
 * interestCreated method.
 */
package com.sun.messaging.jmq.jmsserver.multibroker;

class InterestCreatedCallbackEvent extends CallbackEvent {
    private Interest intr;
    public InterestCreatedCallbackEvent(Interest intr)
    {
        this.intr = intr;
    }

    public void dispatch(MessageBusCallback cb)
    {
        cb.interestCreated(intr);
    }
}
