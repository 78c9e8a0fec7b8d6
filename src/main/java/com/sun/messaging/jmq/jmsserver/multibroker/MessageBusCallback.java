package com.sun.messaging.jmq.jmsserver.multibroker;

import com.sun.messaging.jmq.io.SysMessageID;
import com.sun.messaging.jmq.jmsserver.nstore.PacketReference;
import com.sun.messaging.jmq.jmsserver.service.ConnectionUID;

import java.util.List;

/* interface definition for status callbacks */
public interface MessageBusCallback {

    /** a message was acked remotely
     */
    public void processRemoteAck(SysMessageID sysid,
                                 ConsumerUID id,
                                 int ackType);
    
    /** ack back for a pkt ref
     */
    public void processAck(PacketReference ref,
                      ConsumerUID id,
                                 int ackType);

    /** a message was delivered locally from another broker
     */
    public void deliverMessage(PacketReference ref,
                                ConsumerUID targetInterest,
                                BrokerAddress fromBroker,
                                boolean checkSelectors);

    /** an interest was created
    */
    public void interestCreated(Interest interest);

    /** an interest was removed
    */
    public void interestRemoved(Interest interest);

    /** a broker added the interest to its primary interests
    */
    public void primaryInterestChanged(Interest interest);

    /** raise Down events
    */
    public void clientDown(ConnectionUID id);

    /** raise Down events
    */
    public void brokerDown(BrokerAddress address);

    /**
     * Cluster-wide destination changes, identified by name plus type.
     */
    public void clusterCreateDestination(String destName, int destType);
    public void clusterDestroyDestination(String destName, int destType);

    /**
     * @return the stored destinations
     */ 
    public List getStoredDestinations();

    /**
     * Only temporary destinations local to this broker, unlike getStoredDestinations.
     */
    public List getLocalTemporaryDestinations();

    /**
     * Signals that configuration sync has completed.
     */
    public void configSyncComplete();

    public void goHAActive();

}
