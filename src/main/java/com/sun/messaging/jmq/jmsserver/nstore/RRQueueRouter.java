/*
 * Spreads a queue's messages over its consumers in blocks, giving each consumer a private map of
 * the messages it currently holds. Consumers ready for more are kept in waitingInterests. A new
 * message goes straight to the first waiting consumer it matches; otherwise it waits on the shared
 * orderedlist. sendWaitingMessages moves up to messageCount pending messages from the shared list
 * into a consumer's map and forwards them, and each delivery callback asks for the next block.
 * When a consumer is removed, the messages it held go back to the front of the shared list and are
 * offered to the waiting consumers.
 */
package com.sun.messaging.jmq.jmsserver.nstore;

import com.sun.messaging.jmq.io.SysMessageID;
import com.sun.messaging.jmq.jmsserver.GlobalProperties;
import com.sun.messaging.jmq.jmsserver.Globals;
import com.sun.messaging.jmq.jmsserver.multibroker.ConsumerUID;
import com.sun.messaging.jmq.jmsserver.multibroker.Interest;
import com.sun.messaging.jmq.jmsserver.util.BrokerException;
import com.sun.messaging.jmq.util.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RRQueueRouter extends QueueDestinationRouter {

    /**
     * Becomes true once any consumer with a selector is added; nothing in this class sets it back.
     */
    boolean hasSelectors = false;
    int lastIndex = 0;
    /**
     * Number of registered consumers, changed under this object's monitor; match reports a
     * consumer only while it is above zero.
     */
    int receiverCnt = 0;

    /**
     * Consumer UID to Interest for consumers ready to receive, in the order they became ready;
     * queueMessage offers new messages in that order.
     */
    private Map waitingInterests = Collections.synchronizedMap(new LinkedHashMap());
   

    /**
     * Keys under which a packet carries the sets of selectors already found to match or not match
     * it, so later checks can reuse the result.
     */
    private String MATCH_INTEREST_MAP = "MatchInterestMap";
    private String NOMATCH_INTEREST_MAP = "NoMatchInterestMap";
    /**
     * Consumer UID to a LinkedHashMap of message ID to packet, holding the messages currently
     * assigned to that consumer.
     */
    Map perInterestList = Collections.synchronizedMap(new HashMap());

    public static final int DEFAULT_BLOCK = 5;
    /**
     * Upper bound on messages handed to a consumer per sendWaitingMessages call, read once from
     * imq.queue.rr.messageblock with a default of 5.
     */
    private static int messageCount = 
    Globals.getConfig().getIntProperty("imq.queue.rr.messageblock",DEFAULT_BLOCK);

    public RRQueueRouter(Destination d) {
        super(d); 
        setweight = true;
    }

    public void purgeDestination()
    throws UnsupportedOperationException {
        synchronized(queuelock) {
            super.purgeDestination();
            // The consumers keep their maps, emptied, so messages are still assigned to them.
            synchronized(perInterestList) {
                // Iterating a synchronized map's view requires holding the map's own lock; each
                // consumer map is emptied under its own lock but stays registered.
                for (Iterator i = perInterestList.values().iterator(); i.hasNext(); ) {
                    LinkedHashMap lh = (LinkedHashMap)i.next();
                    synchronized(lh) { lh.clear(); }
                }
            }
        }
    }

    /**
     * Does nothing; consumers are set up in addInterest.
     */
    public void addLocalInterest(Interest i) throws BrokerException {

    
    }

    public void addInterest(Interest i)
    throws BrokerException {

        // A new consumer starts with an empty map, replacing any map already stored for the same
        // UID.
        perInterestList.put(i.getConsumerUID(), new LinkedHashMap());


        if (!hasSelectors) {
            if (i.getSelector() != null) {
                hasSelectors = true;
            } 
        }

        synchronized(this) {
            receiverCnt++;
        }
        waitingInterests.put(i.getConsumerUID(), i);
        // The new consumer is marked waiting and immediately offered up to one block from the
        // shared list.
        sendWaitingMessages(i, true, null);
    }

    protected void queueMessage(PacketReference pkt)
	throws BrokerException {
        Interest samatch = null;

        synchronized(queuelock) {
            synchronized(waitingInterests) {
            

                // Waiting consumers are tried in order: the first one without a selector takes the
                // message outright, and a selector consumer takes it only on a match. Null entries
                // are removed along the way.
                if (!waitingInterests.isEmpty()) {
                    Iterator itr = waitingInterests.values().iterator();
                    for (; itr.hasNext();) {
                        Interest i = (Interest) itr.next();
                        if (i == null) {
                            itr.remove();
                            continue;
                        }

                        if (i.getSelector() == null) {
                            samatch = i;
                            break;
                        }

                        // Fresh match and no-match sets are attached for each selector consumer
                        // tried, replacing those from the consumer tried before.
                        Set matched = Collections.synchronizedSet(new HashSet());
                        pkt.addAttachedData(MATCH_INTEREST_MAP, matched);
                        Set notmatch= Collections.synchronizedSet(new HashSet());
                        pkt.addAttachedData(NOMATCH_INTEREST_MAP, notmatch);
                        if (match(pkt, i)) {
                            samatch = i;
                            break;
                        }  else if (!i.isNoLocalSet()) {
                            // only want to remember non-match when real (not local)
                            notmatch.add(i.getSelector());
                        }
                    }
                } 
                /* no waiting interest matched: keep the message on the shared list */
                if (samatch == null) {
                    super.queueMessage(pkt);
                    return;
                }
            }
        }

        // This runs outside the locks; if the consumer's map is gone, the consumer was removed
        // meanwhile, so the message goes to the shared list instead.
        LinkedHashMap lh = (LinkedHashMap) perInterestList.get(samatch.getConsumerUID());
        if (lh == null) {
            logger.log(Logger.DEBUG, "B3100", "RRQueueRouter: interested removed during delivery" + samatch);
            super.queueMessage(pkt);
            waitingInterests.remove(samatch.getConsumerUID());

            return;
        }
        synchronized(lh) {
            lh.put(pkt.getSysMessageID(), pkt);
        }
        // Weight 1 records one message out to this consumer, which stops waiting until the
        // delivery callback adds it back.
        samatch.setWeight(1);
        waitingInterests.remove(samatch.getConsumerUID());
        queueResendMessage(pkt, samatch, null, true);
        // The message now lives only in the consumer's map; any copy on the shared list is
        // dropped.
        orderedlist.remove(pkt.getSysMessageID());
        
    }

    public void removeQueueInterest(ConsumerUID uid) throws BrokerException {
        synchronized(this) {
            // The consumer's queued tasks and waiting entry go first, so it is not offered the
            // messages it is about to give back.
            receiverCnt--;
        } 
        // Only this consumer's waiting forwarding tasks are dropped.
        super.clear(uid);

        waitingInterests.remove(uid);

        /* requeue messages that were sent to this consumer */
        requeueAndRemoveMessages(uid);
    }

    public void sendMessage(PacketReference pkt, Interest[] interests) throws BrokerException { 
        // The interests argument is ignored; queueMessage alone decides where the message goes.
        queueMessage(pkt);
    }

    public Interest match(PacketReference pkt) {
        synchronized(this) {
            if (receiverCnt > 0) {
                // The placeholder defaultInterest is returned for any packet while at least one
                // consumer is registered.
                return defaultInterest;
            } 
        } 
        return null;
    }

    /* put the messages held for a removed consumer back on the shared
     * list and offer them to the waiting interests
     */
    private void requeueAndRemoveMessages(ConsumerUID uid) {


        if (uid == null) {
            return;
        }

        LinkedHashMap lh = null;
        synchronized(queuelock) {
            // With the map removed, later acks and assignments for this consumer find no map.
            lh = (LinkedHashMap) perInterestList.get(uid);
            perInterestList.remove(uid);
        }

        if ((lh == null) || (lh.isEmpty())) {
            return;
        }
		// For an auto-acknowledge consumer with the redelivery optimization off, only the first
		// held packet is marked delivered; the flag drops to false after that one call, and any
		// failure is ignored.
		boolean redeliver = 	uid.isAutoAck() && 	
        !GlobalProperties.getGlobalProperties().REDELIVER_OPTIMIZATION;

        if (redeliver) {
            Iterator itr = null;
            synchronized(queuelock) {
                itr = (new ArrayList(lh.values())).iterator();
            } 
            while (itr.hasNext()) { 
                PacketReference pkt = (PacketReference) itr.next();
				if (redeliver) {
                    try {
                        pkt.delivered(uid);
                    } catch (IOException ex) {
                    } catch (BrokerException ex) { }
					redeliver = false;
				}
            }
        }
        LinkedHashMap lhs = lh;

        /* now add this back to the master list */
        lh = new LinkedHashMap(lhs);

        synchronized(queuelock) {
            lh.putAll(orderedlist);
            orderedlist.clear();
            orderedlist = lh;
        }

        LinkedHashSet lsh = null;

        synchronized(waitingInterests) {
            lsh = new LinkedHashSet(waitingInterests.values());
        }

        Iterator itr = lsh.iterator(); 

        while (itr.hasNext()) {
            Interest i = (Interest) itr.next();
            // Each waiting consumer is offered only the returned messages, in shared-list order,
            // up to one block each.
            sendWaitingMessages(i, true, lhs); 
        }
       
    }


    /* send waiting messages for an interest  */

    private void sendWaitingMessages(Interest i, boolean resend, LinkedHashMap newMessages) {

        if (i == null) {
            logger.log(Logger.DEBUG, "B3100", "bad interest in interest callback");
            return;
        }

        int curr = 0;

        // The weight starts at zero and ends as the number of messages handed over in this call,
        // at most messageCount.
        i.setWeight(0);

        List packets = new ArrayList();

        LinkedHashMap llh = null;
        synchronized(perInterestList) {
            // With no map for the consumer (already removed), the loop below does not run, and the
            // consumer is put back in waitingInterests.
            llh = (LinkedHashMap) perInterestList.get(i.getConsumerUID());
            if (llh == null) {
                if (DEBUG) {
                    logger.log(Logger.INFO, "Unable to find interest list for " + i.getConsumerUID());
                }
            }
        }
        synchronized(queuelock) {
            for (Iterator itr = orderedlist.values().iterator(); 
                    itr.hasNext() && curr < messageCount && llh != null; ) {
                PacketReference pkt = (PacketReference) itr.next();
                // Null or destroyed packets are dropped from the shared list as they are met.
                if (pkt == null || pkt.isDestroyed()) {
                    itr.remove();
                    continue;
                }

                /* if there was a set of messages provided only send those */
                if ((newMessages != null) && (!newMessages.containsKey(pkt.getSysMessageID()))) {
                    continue;
                }

                // A cached non-match skips the packet, and a cached match goes ahead; otherwise
                // match runs and its result is recorded, except that a non-match of a no-local
                // consumer is not stored. A match that throws skips the packet.
                if (i.getSelector() != null) {
                    Set matched = (Set)pkt.getAttachedData(MATCH_INTEREST_MAP);
                    Set notmatched = (Set)pkt.getAttachedData(NOMATCH_INTEREST_MAP);

                    if (matched == null) {
                        matched = Collections.synchronizedSet(new HashSet());
                        pkt.addAttachedData(MATCH_INTEREST_MAP, matched);
                    }
                    if (notmatched == null) {
                        notmatched = Collections.synchronizedSet(new HashSet());
                        pkt.addAttachedData(NOMATCH_INTEREST_MAP, notmatched);
                    }

                    if (!matched.contains(i.getSelector())) {
                       if (notmatched.contains(i.getSelector())) {
                            continue;
                        } else {
                            try {
                                if (!match(pkt, i)) {
                                // only want to remember non-match when real (not local)
                                
                                    if (!i.isNoLocalSet()) {
                                        notmatched.add(i.getSelector());
                                    }
                                    continue;
                                } else {
                                    matched.add(i.getSelector());
                                }
                            } catch (Exception ex) {
                                continue;
                            }
                        } 
                    }
                }

                // The packet moves from the shared list into this consumer's map and the outgoing
                // batch.
                itr.remove();

                synchronized(llh) {
                    llh.put(pkt.getSysMessageID(), pkt);
                }
                packets.add(pkt);
                ++curr; 
            }

            if (curr == 0) {
                /* nothing sent: keep the interest waiting for new messages */
                waitingInterests.put(i.getConsumerUID(), i);
                return;
            }

            waitingInterests.remove(i.getConsumerUID());
            i.setWeight(curr);


        }

        // Forwarding happens outside queuelock; only the last packet carries notify true, so a
        // block of three is sent as false, false, true.
        for (int j = 0; j < packets.size(); ++j) {
            PacketReference p1 = (PacketReference) packets.get(j);
			queueResendMessage(p1, i, null, j == (packets.size() -1));
        }
    }

    public void messageAcked(SysMessageID id, ConsumerUID uid) {
        // After the base removal, the message also leaves the consumer's map; if the consumer
        // still holds others, the oldest remaining one is marked delivered to it, and failures are
        // ignored.
        super.messageAcked(id,uid);
        if (uid == null) {
            return;
        }

        LinkedHashMap llh = null;
        synchronized(queuelock) {
            llh = (LinkedHashMap) perInterestList.get(uid);
        }
        if (llh == null) {
            return;
        }
        synchronized(llh) {
            llh.remove(id);
            if (llh.size() > 0) {
                PacketReference pkt = 
                (PacketReference) llh.values().iterator().next();
                try {
                    pkt.delivered(uid);
                } catch (IOException ex) {
                } catch (BrokerException ex) {
                }
            }
        }
    }

    private void sendMoreMessages(Interest i) {

        waitingInterests.put(i.getConsumerUID(), i);
        sendWaitingMessages(i, false, null);
    }

    public void messageDelivered(SysMessageID mid, Interest i) {
        // Each delivery callback marks the consumer waiting again and offers it the next block
        // from the whole shared list.
        sendMoreMessages(i);
    }
}
