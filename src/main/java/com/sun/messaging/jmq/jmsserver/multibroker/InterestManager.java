package com.sun.messaging.jmq.jmsserver.multibroker;

import com.sun.messaging.jmq.jmsserver.nstore.PacketReference;
import com.sun.messaging.jmq.jmsserver.service.ConnectionUID;
import com.sun.messaging.jmq.jmsserver.util.BrokerException;

import java.util.ArrayList;

/**
 * Registry of local and remote consumer interests. Interest.equals matches durables by client ID
 * and durable name, so a durable is found by those names rather than by consumer ID, as
 * getDurableInterest does. Interest.purgeInterest refuses a consumer that is ready, so messages
 * can only be purged from an inactive durable.
 */
public interface InterestManager
{

    /**
     * Create the local and add local interest
     */
    public void loadInterest(Interest intr) throws BrokerException;

    /**
     * Grab the interest id. Lock out incoming remote update messages and
     * announce this interest.
     *
     * If this is a durable interest, find it and replace it.
     */
    public void addLocalInterest(Interest intr, ConnectionUID cuid)
        throws BrokerException;

    /**
     * Prepares the destination for later auto removal from the reaper
     */
    public void detachDurableInterest(ConsumerUID cuid);
     
    /**
     * Called from protocol code - remove the interest
     */
    public void removeLocalInterest( ConsumerUID id) throws BrokerException;


    /**
     * If a client session goes down, remove (non-durable) interests associated
     * with it
     */
    public void removeClientInterests( ConnectionUID cuid );


    /**
     * Find this interest.  The interest can be a durable interest or
     * regular interest.
     */
    public Interest getInterest( ConsumerUID id);

    /**
     *  Find this durable interest. This interest can be active or
     *  inactive.
     */
    public Interest getDurableInterest(String durableName, String clientID); 

    /*
     * get all durables - active and inactive
     */
    public ArrayList getAllDurableInterests();

    /*
     * get the count of all durables associated with this destination - active
     * and inactive.
     */
    public int getDurableInterestCount(String dest);

    /*
     * get the first interest for this destination
     */
    public Interest getFirstInterest(String dest, boolean isQ);

    /**
     * Return when I have announced that I am primary for intrestid.
     * This is used to establish primary ownership for durable subs
     */
    public void announcePrimaryInterest(ConsumerUID id);


    /**
     * Register a remote interest.
     */
    public void addRemoteInterest(Interest in);

    /**
     * Remove a remote interest.
     */
    public void removeRemoteInterest(ConsumerUID id);

    /**
     * @return all the local active interests
     */
    public Interest[] getLocalActiveInterests();

    /**
     * @return interests this broker is primary for
     */
    public Interest[] getPrimaryInterests();


    /**
     * When a broker goes down, call this to determine if we should
     * become active for any durables that were on that broker
     */ 
    public void brokerDown(BrokerAddress broker);


    /**
     * Match interests against a message.
     *
     * @param destination_name  destination name.
     * @param isQueue   true if q dest.
     * @param pkt   the packet to use for selector delivery.
     * @param fromConn     the ConnectionUID of the publisher.
     *
     * @return interests that matched
     */
    public Interest[] matchInterests(String destination_name,
                                     boolean isQueue,
                                     PacketReference pkt,
                                     ConnectionUID fromConn );

    /**
     * Match a single interest against a message.
     */
    public boolean matchInterest(Interest intr,
                                 PacketReference pkt,
                                 ConnectionUID fromConn);

    /**
     * Match destination interests
     * @param destName  destination name.
     * @param isQueue   true if q dest.
     */
    public Interest[] matchInterests(String destName, boolean isQueue);

    /**
     * Remove a durable interest by clientid and
     * durable name. This is NOT allowed if the durables is active.
     */
    public void purgeDurableInterest(String durableName, String clientID)
        throws BrokerException;

    /**
     * Purge the messages of an interest without closing the session.
     */
    public void purgeInterest(Interest in) throws BrokerException;
}
