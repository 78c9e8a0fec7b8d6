package com.sun.messaging.jmq.jmsserver.multibroker;

import com.sun.messaging.jmq.io.Status;
import com.sun.messaging.jmq.jmsserver.Globals;
import com.sun.messaging.jmq.jmsserver.nstore.PacketReference;
import com.sun.messaging.jmq.jmsserver.nstore.PacketStore;
import com.sun.messaging.jmq.jmsserver.persist.Store;
import com.sun.messaging.jmq.jmsserver.resources.BrokerResources;
import com.sun.messaging.jmq.jmsserver.service.ConnectionUID;
import com.sun.messaging.jmq.jmsserver.util.BrokerException;
import com.sun.messaging.jmq.util.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Class keeps track of all interests in the system. Interests are indexed by
 * ConsumerUID & Destination (powered by JMSDestination)
 */

public class RouteTable implements InterestManager
{

    public static boolean DEBUG = false;

    private static final Logger logger = Globals.getLogger();
    private static final BrokerResources br = Globals.getBrokerResources();

    /*
     * For indexing the interests in the system... keys are strings... values
     * are of type JMSDestination
     */
    protected HashMap destlist = null;
    /*
     * For finding interests by UID keys are ConsumerUIDs, and values are
     * strings `destList' key
     */
    protected HashMap interestids = null;
    /*
     * Table of durable names
     */
    private DurableList dlist = null;

    private MessageBus mbus = null;
    private PacketStore pstore = null;
    private Store store = null;

    public RouteTable(MessageBus mbus, PacketStore pstore, Store store)
    {
        this.mbus = mbus;
        this.pstore = pstore;
        this.store = store;
        //Create the routing tables
        destlist = new HashMap();
        interestids = new HashMap();
        dlist = new DurableList();
    }


    /**
     * Two interests match only when their destinations are equal and their selectors are both null
     * or equal strings. A null first selector against a non-null second one throws inside the try
     * and yields false.
     */
    private boolean compareInterests(Interest i1, Interest i2)
    {

        if (!i1.getDestination().equals(i2.getDestination()))
            return false;

        String s1 = i1.getSelectorPattern();
        String s2 = i2.getSelectorPattern();

        if (s1 == null && s2 == null) return true;

        try {
            return s1.equals(s2);
        } catch (Exception e) { return false; }

    }


    /*
     * Update our interest tables with this new interest (private)… Again
     * separated from deliver as this will be used for storage recovery also
     */
    private void addInterest(Interest intr)
        throws BrokerException
    {
        String destName = null;

        // Keys carry a "Queue:" or "Topic:" prefix, so a queue and a topic both named "orders" get
        // separate entries ("Queue:orders", "Topic:orders"). Every lookup in this class must build
        // the key the same way.
        if (intr.getIsQueue()) 
            destName = new StringBuffer().append("Queue:").
                        append(intr.getDestination()).toString();
        else 
            destName = new StringBuffer().append("Topic:").
                        append(intr.getDestination()).toString();
        
        if (DEBUG) {
            logger.log(Logger.DEBUGMED, 
                       "RouteTable: adding interest - destination is {0} ", destName);
        }

        //Finalize the Interest 
        intr.initInterest();

        //We either use the old interest, or a new one
        JMSDestination dest = null;

        //Lock destination list
        synchronized(destlist) {
            //Let us see if this destination is already in our list...
            dest = (JMSDestination)destlist.get(destName);
            // A destination entry is created on its first interest and shared by every later
            // interest with the same key.
            if (dest == null) {
                //This must be a new destination...create and add it to the list...
                dest = new JMSDestination(destName);
                destlist.put(destName, dest);
            }
        }
        String clid = intr.getClientID();
        String dname = intr.getDurableName();
        Interest old_interest = null;
        if (dname != null && clid != null)
            old_interest = getDurableInterest(dname, clid);

        // An existing durable with a different destination or selector is torn down completely,
        // including its stored copy. The new interest is then added as a fresh one. removeEmpty is
        // false, so the destination fetched above stays in the list while this interest still
        // needs it.
        if (old_interest != null && !compareInterests(old_interest, intr)) {
                            
            removeInterest(old_interest.getConsumerUID(), false); 
            old_interest = null;
        }

        // This is the same durable with the same destination and selector. The new interest takes
        // over the old UID and message list. It is not stored again and notifyInterestCreated is
        // not called.
        if (old_interest != null) {

            //We are doing durable subscriber attach/detach
            //Replace the interest on the consuming side ONLY (ie JMSDestination)

            fastUpdateDurableInterest(dname, clid, old_interest, intr);
                            
            synchronized(interestids) {
                          
                // The old UID must stop resolving, and the new one must map to the same
                // destination key.
                interestids.remove(old_interest.getConsumerUID());
                interestids.put(intr.getConsumerUID(),destName);
            }

        } else {
            // A durable needs a UID before that UID is used as the key in interestids and in the
            // durable name table.
            if (dname != null && intr.getConsumerUID() == null) {
                intr.setConsumerUID(new ConsumerUID());
            }

            //There is a delay between the interest id and the interest
            //being available to consume messages...
            synchronized(interestids) {
                interestids.put(intr.getConsumerUID(),destName);
            }

            //Set this interest in the destination
            dest.addInterest(intr);

            mbus.notifyInterestCreated(intr);

            //Add durable name and store new interests 
            if (dname != null) {

                this.addDurableInterest(dname, clid, intr.getConsumerUID());
                // A failure to persist is logged, and the interest then exists only in memory.
                try {
                    store.storeInterest(intr);
                } catch (IOException e ) { logger.log(Logger.ERROR, "B3100", e); }
            }
        }
    }

    /**
     * Removes an interest from the tables and notifies the mbus.
     */
    private void removeInterest(ConsumerUID id, boolean removeEmpty) 
        throws BrokerException
    {

        /* SYNC interestids
         * 1. MBUS detch durable interest
         * 2. MBUS remove durable interest
         * 3. RouterThread remove local interest 
         */

        Interest i = getInterest(id); 
                        //Find the destination and remove it...
        String destName  = null;
        // Returning here makes a repeated removal of the same UID do nothing.
        synchronized(interestids)
        {
            destName = (String)interestids.get(id);
            if(destName == null)
                return;  // may get called twice....
        }

        JMSDestination dest = null;
        synchronized(destlist) {
            dest  = (JMSDestination)destlist.get(destName);
        }

        // Listeners are notified only when the destination entry still exists.
        if (dest != null) {
            dest.removeInterest(id);
            mbus.notifyInterestRemoved(i);
        }
        synchronized(interestids) { 
            interestids.remove(id);
        }

        //If this was durable, we must remove the durable name 
        //and delete the stored interest
        if (i.isDurable()) {

            dlist.removeDurableName(i.getClientID(), i.getDurableName());
            try {
                store.removeInterest(i);
            } catch (IOException e) { logger.log(Logger.ERROR, "B3100", e); }

        } 

        synchronized(destlist) {
            // An empty destination is dropped only when the caller asks for it.
            if(removeEmpty && dest.isEmpty())  { //Clean up the empty destination
                destlist.remove(destName);
            }
        } 
    }

    /**
     * Records an add durable event unless the same durable interest already exists
     */
    private void 
    checkNewDurableInterest(Interest intr)
        throws BrokerException
    {
        // An add-durable event is recorded unless a durable with the same client ID and name
        // already exists with the same destination and selector. A plain reattach therefore
        // records nothing.
        String clid = intr.getClientID();
        String dname = intr.getDurableName();
        Interest old_interest = null;
        if (dname != null && clid != null)
            old_interest = getDurableInterest(dname, clid);
        if (old_interest != null && 
            compareInterests(old_interest, intr)) return;

        mbus.recordAddDurableEvent(intr);
    }

    public void loadInterest(Interest intr) throws BrokerException
    {
        if (DEBUG) {
            logger.log(Logger.DEBUGMED, 
                       "RouteTable: Loading stored interest {0} ", intr.toString());
        }

        //Make sure this is NOT a local interest
        //The issue is that we dont want to distribute these until we are ready..(all recovery is done)

        intr.setLocal(false);
        addInterest(intr);
    }
    /**
     * Return the connection ID from which a consumer UID originated.
     */

    private ConnectionUID getConnectionUID(ConsumerUID id) {
        return id.getConnectionUID();
    }

    /**
     * Method that accepts new local subscribers
     */
    public void addLocalInterest(Interest intr, ConnectionUID uid) 
        throws BrokerException
    {
        
        /*
         * 
         * SYNC MBUS
         * 
         * Basically we have to sync with the MBUS lock resource call
         */

        //We lock/unlock durable subscribers ONLY
        boolean locked = false;
        String lockname = null;


        if (DEBUG) {
            logger.log(Logger.DEBUGMED, 
                       "RouteTable: adding local interest {0} ", intr.toString());
        }

        // A durable name without a client ID is rejected as a bad request before any lock is taken.
        if (intr.getDurableName() != null && intr.getClientID() == null) {
            throw new BrokerException(br.getKString("B4141",
                    intr.getDurableName()), "B4141", null, Status.BAD_REQUEST);

        }

        // Only a ready durable consumer takes the mbus lock on "Durable:<clientID>:<durableName>".
        // detachDurableInterest releases that name, so both places must build it identically.
        if (intr.isDurable() && intr.isConsumerReady()) {
            //Is this a valid  operation? Start by locking the durable name (using
            //the durable name and client ID)
            lockname = new StringBuffer().append("Durable:").
                append(intr.getClientID()).append(":").
                append(intr.getDurableName()).toString();
        
            // The lock owner is the connection already held in the consumer UID, read before
            // setConnectionUID below replaces it.
            ConnectionUID owner = getConnectionUID(intr.getConsumerUID());
            //Lock it in the MBUS
            if (mbus.lockResource(lockname, owner) == MessageBus.LOCK_HELD) {
                // A lock held by another owner rejects the attach with status 409.
                throw new BrokerException(br.getKString("B4095",
                    intr.getClientID(), intr.getDurableName()), "B4095", null, 
                    409);
            } 
            locked = true;
            try {
                checkNewDurableInterest(intr);
            } catch (BrokerException ex) {
                mbus.unlockResource(lockname);
                throw ex;
            }
        }

        ConsumerUID cid = intr.getConsumerUID();
        // An empty UID is initialized first, then tied to the caller's connection.
        if(cid.isEmpty()) cid.initializeID();
        cid.setConnectionUID(uid);
        intr.setLocal(true); 

        // Order matters here. Under the durable lock, the interest enters the local tables before
        // the update is sent. All other interests are sent first and added afterwards.
        try {
            if (locked) addInterest(intr);
        } catch (BrokerException ex) {
            mbus.unlockResource(lockname);
            throw ex;
        }

        //Send to the world
        mbus.sendInterestUpdate(intr, MessageBus.INTEREST_ADD);

        if (!locked) addInterest(intr);
    }
    /*
     * Unshare a subscriber (remove interest but maintain subscription)
     */

    public void detachDurableInterest(ConsumerUID id)
    {

        if (DEBUG) {
            logger.log(Logger.DEBUGMED, 
                       "RouteTable: detatch local interest destination is {0} ", id.toString());
        }

        //Get the interest
        Interest intr = getInterest(id);

        // The interest stays in the tables and in the store, and only delivery stops. This lets
        // the subscription survive for a later attach.
        intr.setConsumerReady(false);

        //Stop consuming the subscription
        intr.stopMessageDelivery();


        //Release the lock and send out the detach
        if (intr.isLocal()) {

            //Remove local durable name lock
            String lockname = new StringBuffer().append("Durable:").
                                append(intr.getClientID()).append(":").
                                append(intr.getDurableName()).toString();
        
            // Only a local interest releases the durable lock and announces the detach. A remote
            // one is just stopped.
            mbus.unlockResource(lockname);  
        
            mbus.sendInterestUpdate(intr, MessageBus.INTEREST_DETACH);
        }
    }

    /**
     * Remove a local interest from the table and send a message on the MBUS
     */

    public void removeLocalInterest(ConsumerUID idx) 
        throws BrokerException
    {
        if (DEBUG) {
            logger.log(Logger.DEBUGMED, 
                       "RouteTable: removing local interest {0} ", idx.toString());
        }

        Interest intr = getInterest(idx);

        // Durables also record a remove-durable event. In both branches the update goes out before
        // the local tables are cleared.
        if (intr.isDurable()) { 
            //Remove durable from list and store

            mbus.recordRemDurableEvent(intr);

            //send remove event to all brokers
            mbus.sendInterestUpdate(intr, MessageBus.INTEREST_REMOVE_DURABLE);
        } else {
            //send remove event to all brokers
            mbus.sendInterestUpdate(intr, MessageBus.INTEREST_REMOVE);
        }

        // removeEmpty is true, so the destination is dropped once its last interest goes.
        removeInterest(idx, true);
    }

    //Removes the interests of a client connection; durables are only detached
    public void removeClientInterests(ConnectionUID uid) 
    {
                //Scan our local interest list…
        if (DEBUG) {
            logger.log(Logger.DEBUGMED, 
                       "RouteTable: removeClientInterests {0} ", uid.toString());
        }

        ArrayList toremove = new ArrayList();

        // UIDs are collected under the lock and removed afterwards, because removeLocalInterest
        // changes interestids and would break this iterator. Durables are only detached, which
        // leaves the table unchanged, so that can run inside the loop.
        synchronized(interestids){
            for (Iterator itr = interestids.keySet().iterator(); itr.hasNext();) {
                ConsumerUID id = (ConsumerUID)itr.next();
                ConnectionUID cuid = getConnectionUID(id);
                if(uid.equals(cuid)) {
                    //Find the Interest from the Interest UID...  
                    Interest intr = getInterest(id);
                    if(intr == null)
                        continue;

                    if(intr.isDurable() ) {
                        detachDurableInterest(id);
                        continue;
                    } 
                    toremove.add(id);
                }
            }
        }
        for(int i = 0; i < toremove.size(); i++) {
            ConsumerUID id = (ConsumerUID)toremove.get(i);
            try {
                // A failed removal is logged and the remaining UIDs are still processed.
                removeLocalInterest(id);
            } catch (BrokerException e) {
                //Shouldnt happen
                logger.log(Logger.WARNING, "B2032", id);
            }
        }
    }


    /**
     * Returns the interest for a consumer UID
     */
    public Interest getInterest(ConsumerUID id) {
        // This makes two lookups, each under its own lock. It returns null when the UID is unknown
        // or its destination entry is gone.
        String destName = null;
        synchronized(interestids) {
            destName = (String)interestids.get(id);
        }
        if (destName == null)
            return null;

        JMSDestination dest = null;
        synchronized(destlist) {
            dest = (JMSDestination)destlist.get(destName);
        }
        if (dest == null)
            return null;

        return dest.findInterest(id);
    }
    /*
     * Return an Interest for a durable... used to check
     * if a durable is in use
     */

    public Interest getDurableInterest(String durName, String clientID) {
        ConsumerUID id = dlist.getInterest(clientID, durName);
        return (id == null ? null:getInterest(id));
    }


    /*
     * Return a list of interests for all durables 
     */
    public ArrayList getAllDurableInterests() {
        return dlist.getAllInterests();
    }

    /**
     * Return durable interests count
     */
    public int getDurableInterestCount(String dest) {

        JMSDestination rd = null;
        // The name is always keyed as a topic. The count is 0 when no such destination exists.
        dest  = new StringBuffer().append("Topic:").
            append(dest).toString();
        synchronized(destlist) {
            rd = (JMSDestination)destlist.get(dest);
            if (rd == null)
                return 0;
            return rd.getDurableCount();
        }
    }

    /**
     * Return the first local interest for a Destination
     */
    public Interest getFirstInterest(String dest, boolean isQueue) {
        JMSDestination rd = null;

        if (isQueue)  dest  = new StringBuffer().append("Queue:").
                        append(dest).toString();
        else dest  = new StringBuffer().append("Topic:").
                        append(dest).toString();

        synchronized(destlist) {
            rd = (JMSDestination)destlist.get(dest);
        }
        if (rd == null)
            return null;

        return rd.getFirstLocalInterest();
    }

    public void announcePrimaryInterest(ConsumerUID id) {
        Interest intr = getInterest(id);
        // An unknown UID is ignored.
        if (intr == null) return;
        intr.setIsPrimaryInterest(true);
        mbus.sendInterestUpdate(intr, MessageBus.INTEREST_PRIMARY);
        mbus.notifyPrimaryInterestChanged(intr);
    }

    public void addRemoteInterest(Interest intr) {

        if (DEBUG) {
            logger.log(Logger.DEBUGMED, 
                       "RouteTable: adding remote interest {0} ", intr.toString());
        }

        try {
            addInterest(intr);
        } catch (BrokerException be) {
            logger.log(Logger.WARNING, "B2030", intr.getConsumerUID());
        }

        //Set remote flag
        intr.setLocal(false);
    }

    public void removeRemoteInterest(ConsumerUID id) { 
        if (DEBUG) {
            logger.log(Logger.DEBUGMED, 
                       "RouteTable: removing remote interest {0} ", id.toString());
        }

        try {
            removeInterest(id, true);
        } catch (BrokerException be) {
            logger.log(Logger.WARNING, "B2031", id);
        } 
    }

    public Interest[] getLocalActiveInterests() {

        ArrayList interests = new ArrayList();

        synchronized(interestids) {
            // getInterest takes the destlist lock inside this interestids lock. Wherever both are
            // held, interestids must be taken first.
            for(Iterator itr = interestids.keySet().iterator(); itr.hasNext(); ) {
                ConsumerUID cuid = (ConsumerUID)(itr.next());
                Interest i = getInterest(cuid);
                // Durables are listed only while their consumer is ready, so detached durables are
                // left out. Other local interests are always listed.
                if(i != null && i.isLocal())
                    if (!i.isDurable() || i.isConsumerReady())
                        interests.add(i);
            }
        }
        Interest[] retval =  new Interest[interests.size()];
        interests.toArray(retval);
        return retval;
    }

    public Interest[] getPrimaryInterests() {

        ArrayList interests = new ArrayList();

        synchronized(interestids) {
            for(Iterator itr = interestids.keySet().iterator(); itr.hasNext(); ) {
                ConsumerUID cuid = (ConsumerUID)(itr.next());
                Interest i = getInterest(cuid);
                if(i != null && i.isLocal() && i.getIsPrimaryInterest())
                    interests.add(i);
            }
        }

        Interest[] retval =  new Interest[interests.size()];
        interests.toArray(retval);
        return retval;
    }

    /* Method to signal that a broker went down. Durable interests from
     * that address are detached, all others are removed.
     * 
     * SYNC interestids
     */
    public void brokerDown(BrokerAddress id) { 

        //Slow walk… isnt to bad 0(n) but also not good
        ArrayList todo = new ArrayList();
        // UIDs are collected first because removeRemoteInterest changes interestids. Durables from
        // the failed broker are only detached, not removed.
        synchronized(interestids){
            for (Iterator itr = interestids.keySet().iterator(); itr.hasNext();) {
                ConsumerUID idx = (ConsumerUID)itr.next();
                BrokerAddress addr = idx.getBrokerAddress();
                if(addr.equals(id))
                    todo.add(idx);
            }
        }
        for(int j= 0; j < todo.size(); j++) {
            ConsumerUID idx = (ConsumerUID)todo.get(j);
            if(getInterest(idx).isDurable()) {
                detachDurableInterest(idx);
            } else {
                removeRemoteInterest(idx);
            }
        }
    }

    public Interest[] matchInterests(String dest, boolean isQueue, PacketReference ref, ConnectionUID uid) {

        JMSDestination rd = null;

        if (isQueue)  dest  = new StringBuffer().append("Queue:").
                        append(dest).toString();
        else dest  = new StringBuffer().append("Topic:").
                        append(dest).toString();

        if (DEBUG) {
            logger.log(Logger.DEBUGMED, 
                       "RouteTable: match interests {0} ", dest);
        }

        try {
            synchronized(destlist) {
                rd = (JMSDestination)destlist.get(dest);
            }
            // Returns null, not an empty array, when the destination is unknown or matching
            // throws.
            if (rd == null)
                return null;

            List l = rd.matchInterests(ref, uid);
            Interest[] retval = new Interest[l.size()];
            l.toArray(retval);
            return retval;
        } catch (BrokerException e) {
            //Matching failed; no interests are returned

            return null;
        }
    }
	
    public Interest[] matchInterests(String dest, boolean isQueue) {

        Interest retval[] = null;
    
        JMSDestination rd = null;

        if (isQueue)  dest  = new StringBuffer().append("Queue:").
                        append(dest).toString();
        else dest  = new StringBuffer().append("Topic:").
                        append(dest).toString();
        synchronized(destlist) {
            rd = (JMSDestination)destlist.get(dest);
        }
        // Likewise returns null when the destination is unknown.
        if (rd == null)
            return retval;

        retval = rd.getAllInterests();

        return retval;

    }

    /*
     * Checks whether a message matches an interest; properties and headers
     * are only fetched when the interest has a selector
     */
    public boolean matchInterest(Interest intr, PacketReference ref, ConnectionUID uid) {
        Hashtable props = null;
        HashMap headers = null;
        // Properties and headers are read only when a selector exists. If reading fails the
        // message does not match.
        if (intr.getSelector() != null) {
            try {
                props = ref.getProperties();
                headers = ref.getHeaders();

            } catch (IOException e) {
                return false;
            } catch (ClassNotFoundException cf) {
                return false;
            }
        }
        boolean selected = false;
        try {
    
            // Matching is serialized per interest. A BrokerException counts as no match.
            synchronized(intr) {
                selected = intr.matchInterest(props, uid, headers);
            }
        } catch (BrokerException e) {
            //noop
        }
        return selected;
                
    }

    /*
     * This is far from ideal interface since we cant guantee non-active interfaces do not slip through
     * method is dangerous to use it modifies the interest
     */  

    public void purgeDurableInterest(String durableName, String clientID )
        throws BrokerException
    {
        // A missing durable raises status 412.
        Interest i = getDurableInterest(durableName, clientID);
        if (i == null) {
            throw new BrokerException(br.getKString("B4134",
                    durableName, clientID), "B4134", null, 412);
        }

        purgeInterest(i);
    }
    
    public void purgeInterest(Interest intr)
        throws BrokerException
    {

        //We do this for remotes/durables/locals...
        //Use method in Interest 

        intr.purgeInterest(mbus);
    }

    /**
     * Method to keep a table of durable names. This method assumes that interests have been checked for
     * correctness. Just marks a durable name under a clientid pointing from client/durablename to the 
     * consumer UID. 
     */

    private void addDurableInterest(String durableName, String clientID, ConsumerUID id) {

        if (DEBUG) {
            logger.log(Logger.DEBUGHIGH, "RouteTable: Adding durable interest {0} {1}", 
                       durableName, clientID);
        }

        dlist.addDurableName(clientID, durableName, id);
    }

    /*
     * Method fast updates a durable interest, be sure to hold lock
     */

    private void fastUpdateDurableInterest(String durableName, String clientID, Interest oint, Interest nint)
    {
        if (DEBUG) {
            logger.log(Logger.DEBUGHIGH, "RouteTable: Update durable interest {0} {1}", 
                       durableName, clientID);
        }
        // The new interest's data path stays locked while its UID, table entries and message list
        // are switched over from the old interest.
        nint.lockDataPath();

        ConsumerUID oldid = oint.getConsumerUID();
        ConsumerUID newid = nint.getConsumerUID();

        //Update the UID
        newid.updateUID(oldid);
        dlist.addDurableName(clientID, durableName, newid);

        //Replace in destination list
        String destName = null;
        synchronized(interestids) {
            destName = (String)interestids.get(newid);
        }

        JMSDestination dest = null;

        synchronized(destlist) {
            dest = (JMSDestination)destlist.get(destName);
        }

        // The destination swaps the old interest for the new one only if its entry still exists.
        if (dest != null) dest.replaceInterest(oint, nint);

        //Update the list of messages
        nint.setMessageList(oint.getMessageList(), oint.getConsumerUID(), mbus, pstore);

        nint.unlockDataPath();
    }


    /**
     * Remove a durable interest from our list
     */	
    private void removeDurableInterest(String durableName, String clientID) {

        if (DEBUG) {
            logger.log(Logger.DEBUGHIGH, "RouteTable: removing durable interest {0} {1}", 
                       durableName, clientID);
        }

        dlist.removeDurableName(clientID, durableName);
    }
}
