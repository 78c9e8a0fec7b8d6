/*
 * Keeps a queue destination's pending messages and hands them to consumers through one background
 * task processor. Messages not yet handed out wait in orderedlist in arrival order. The messages
 * map holds, for each message ID, either a placeholder object (queued only) or the consumer UID it
 * was assigned to. Subclasses choose a consumer through match. The queueing methods record that
 * choice and post a QEntry to queue_thread, which updates each packet's interest and forwards it
 * through rmsg. Packets report acknowledgements back here, and messageAcked then removes the
 * message from both maps.
 */
package com.sun.messaging.jmq.jmsserver.nstore;

import com.sun.messaging.jmq.io.SysMessageID;
import com.sun.messaging.jmq.jmsserver.Globals;
import com.sun.messaging.jmq.jmsserver.multibroker.ConsumerUID;
import com.sun.messaging.jmq.jmsserver.multibroker.Interest;
import com.sun.messaging.jmq.jmsserver.service.ConnectionUID;
import com.sun.messaging.jmq.jmsserver.util.BrokerException;
import com.sun.messaging.jmq.jmsserver.util.ThreadedListProcessor;
import com.sun.messaging.jmq.jmsserver.util.ThreadedTask;
import com.sun.messaging.jmq.util.SizeString;
import com.sun.messaging.jmq.util.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Each queued packet registers this router as its acknowledgement listener, so acks for it arrive
 * at messageAcked.
 */
public abstract class QueueDestinationRouter extends DestinationRouter 
implements AcknowledgeListener {

    public static LinkedHashSet DEBUG_LIST = new LinkedHashSet();
	public static final int SINGLE_PROCESS_MAX = 25;
	public static boolean DEBUG = false;

    protected boolean setweight = false;

    private static int count = 0;

    /**
     * Placeholder stored in messages for a message that is queued but not assigned;
     * queueResendMessages tells it apart from an assignment by checking whether the value's class
     * is exactly ConsumerUID.
     */
    private static Object emptyObject = new Object();

    /**
     * Message ID to PacketReference in insertion order; getMessages reports pending messages in
     * this order.
     */
    protected transient LinkedHashMap orderedlist = null;

    /**
     * Message ID to either emptyObject or the assigned ConsumerUID; any entry here stops
     * queueMessage from putting the message on orderedlist again.
     */
    protected transient HashMap messages = null;

    protected transient Object queuelock = new Object();

	protected QRunnable queue_thread = null;	

    /**
     * Consumer UID 0 wrapped as a placeholder interest, returned by destRouteMessage before any
     * real consumer is chosen.
     */
    public static final ConsumerUID defaultConsumerUID = new ConsumerUID(0L);

    public static final Interest defaultInterest =
        new Interest(defaultConsumerUID);

    public static final Interest[] defaultInterests =
        new Interest[] { defaultInterest };



    public QueueDestinationRouter(Destination d) {
        super(d);
        orderedlist = new LinkedHashMap();
        messages = new HashMap();
		queue_thread = new QRunnable("QueueProcessor[" + d.toString()+ "]");
    }

    public abstract void addLocalInterest(Interest intstate) 
    throws BrokerException;

    public abstract void addInterest(Interest interest)
    throws BrokerException;


    public void removeInterest(ConsumerUID uid)
    throws BrokerException {
        // The notification goes out before the subclass drops the consumer's queued state.
        DestinationRouter.notify(uid);
        removeQueueInterest(uid);
    }

    public abstract void removeQueueInterest(ConsumerUID uid)
    throws BrokerException; 

    /**
     * Drops the forwarding tasks, not yet started, of that consumer.
     */
    public void clear(ConsumerUID uid) {
		// Entries posted with an interest array instead of a single interest have intr null, so
		// they are never removed here.
		queue_thread.clear(t -> ((QRunnable.QEntry)t).intr != null
			&& uid.equals(((QRunnable.QEntry)t).intr.getConsumerUID()));
    }

    public void purgeDestination() 
    throws UnsupportedOperationException {
        // Both maps are cleared under one lock so a message cannot stay in one map and not the
        // other; tasks already posted to queue_thread are left as they are.
        synchronized(queuelock) {
            messages.clear();
            orderedlist.clear();
        }

    }

    public void setMessageCntLimit(int i)
    throws UnsupportedOperationException {
        countLimit = i;
    }

    public void setMessageMemLimit(SizeString s)
    throws UnsupportedOperationException {
        memoryLimit = s;
    }

    public List getMessages() 
    throws UnsupportedOperationException {
        synchronized(queuelock) {
            // The copy is taken under the lock, so callers can iterate it while messages are
            // queued or acked.
            return new ArrayList(orderedlist.values());
        }
    }

    public int getMessageCount() 
    throws UnsupportedOperationException {
        synchronized(queuelock) {
            return orderedlist.size();
        }
    }

    public long getMessageSize()
    throws UnsupportedOperationException {
        throw new UnsupportedOperationException(Globals.getBrokerResources().getString("B4117", "The memory size of messages can not be set on this destination"));
    }

    public Interest[] destRouteMessage(PacketReference ref, ConnectionUID sessionid)
    throws BrokerException {
        // Always the same shared default interest; the real consumer is picked later by match.
        return defaultInterests;
    }

    public void sendMessage(PacketReference pkt,  Interest[] interests)
    throws BrokerException {

        Interest lmatch = null;

        // match runs under the lock so the choice stays current until the message is queued; a
        // null result is passed on in the array, and queueSendMessage then tries the match again.
        synchronized(queuelock) {
            lmatch = match(pkt);
            queueSendMessage(pkt, new Interest[] { lmatch });
        } 
    }

    protected void queueSendMessage(PacketReference pkt, Interest[] interests) 
    throws BrokerException {
        Interest lmatch = null; 
        // Only the first interest selects the consumer; a null or empty array counts as no
        // consumer.
        if ((interests != null) && (interests.length >= 1)) {
            lmatch = interests[0];
        }

        synchronized(queuelock) {
            if (lmatch != null) {
                // queueMessage stores the placeholder, and the next line overwrites it with the
                // consumer's UID.
                queueMessage(pkt);
                messages.put(pkt.getSysMessageID(), lmatch.getConsumerUID());
				// The whole array goes on the task, so process forwards with the interest-array
				// form of forwardMsg.
				queue_thread.add(pkt, interests); 

            } else {
                // On a successful retry the method recurses once with a non-null first interest
                // and takes the branch above; with no consumer the message just waits in
                // orderedlist.
                lmatch = match(pkt);
				if (lmatch != null) {
                    queueSendMessage(pkt, new Interest[] { lmatch });  
				} else {
                	queueMessage(pkt);
				}
            }
        } 
    }

    public abstract Interest match(PacketReference pkt)
    throws BrokerException;

    protected boolean match(PacketReference pkt, Interest lmatch) 
    throws BrokerException {
        // An interest without a selector matches every packet; otherwise the interest manager
        // evaluates the selector against the consumer's connection.
        if (lmatch.getSelector() == null) {
            return true;
        }

        return imanager.matchInterest(lmatch, pkt, getConnectionUID(lmatch.getConsumerUID()));
    }

    protected void queueMessage(PacketReference pl) 
    throws BrokerException {
        if (DEBUG) {
            logger.log(Logger.DEBUGHIGH, "QueueDestinationRouter {0}, queueing Message {1}", 
                getName(), pl.getSysMessageID().toString());
        }
        synchronized(queuelock) {
            SysMessageID id = pl.getSysMessageID(); 
            // A message already known, queued or assigned, is not added again, so it keeps its
            // original position; the listener below is still registered on every call.
            if (messages.get(id) == null) {
                orderedlist.put(id, pl);
                messages.put(id, emptyObject);
            } 
        }
        pl.addAcknowledgementListener(this);

    }

    /**
     * Assigns one packet to a consumer and posts a single-packet task; id is used only in debug
     * output. With a null interest, only the listener is registered, and the message's map entry
     * is left as it was.
     */
    protected void queueResendMessage(PacketReference pl, Interest i, ConsumerUID id, boolean notify) {
        if (pl == null) {
            return;
        }

        if (DEBUG) {
            String[] args = new String[4];
            args[0] = getName();

            if (pl == null) {
                args[1] = "null";
            } else {
                args[1] = pl.toString();
            }

            if (i == null) {
                args[2] = "null";
            } else {
                args[2] = i.toString();
            }

            if (id == null) {
                args[3] = "null";
                logger.log(Logger.DEBUGHIGH, "QueueDestination {0}, (re)sending Message {1} to {2} old id was {3}",
                    args);
            } else {
                args[3] = id.toString();
                logger.log(Logger.DEBUGHIGH, "QueueDestination {0}, (re)sending Message {1} to {2} old id was {3}",
                    args);
            }
        }
        synchronized(queuelock) {
            SysMessageID mid = pl.getSysMessageID();
            if (i != null) messages.put(mid, i.getConsumerUID());
            pl.addAcknowledgementListener(this);
            if (i == null) {
                return;
            }

			// notify reaches forwardMsg as its sendready flag.
			queue_thread.add(pl, i, notify);
        } 
    }

    /**
     * Reassigns a batch of packets to one consumer and forwards them in tasks of at most
     * SINGLE_PROCESS_MAX packets. With a null interest, the packets only get the listener, but the
     * batching below still runs.
     */
    protected void queueResendMessages(List pls, Interest i, boolean notify, boolean checksent) {
        ConsumerUID iuid = (i == null ? null : i.getConsumerUID());

        for (int j = 0; j < pls.size(); ++j) {
            PacketReference pl = (PacketReference) pls.get(j);

            pl.addAcknowledgementListener(this);
            if (i != null) {
                ConsumerUID assignedUID = null;

                SysMessageID mid = pl.getSysMessageID();
                synchronized(queuelock) {
                    Object o = messages.get(mid);
                    // A packet with no entry is logged and gets no assignment recorded, yet it
                    // stays in pls and is still forwarded below.
                    if (o == null) {
                        logger.log(Logger.ERROR, "B3100", "QueueDestinationROuter:  unable to find " + mid + " in messages ");
                        continue;
                    }
                    if (o.getClass() == ConsumerUID.class) {
                        assignedUID = (ConsumerUID) o;
                    }
                }

                // Only the first packet is checked: if it had an assignment and was already sent
                // to this consumer, it is marked delivered, and any failure is ignored.
                if (checksent && (j == 0)) { // only need to check once
                    if ((iuid != null) && (assignedUID != null)) {
                        if (pl.getIsSent(iuid)) {
                            try {
                                pl.delivered(iuid);
                            } catch (IOException ex) {
                            } catch (BrokerException ex) {
                            }
                        }
                    }
                }
                // The sent callback is cleared before the new consumer is recorded as the owner.
                pl.setSentMessageCB(null);
                synchronized(queuelock) {
                    messages.put(mid, iuid);
                }
            }
        }

        // send only SINGLE_PROCESS_MAX messages at a time
        if (pls.size() < SINGLE_PROCESS_MAX) {
            queue_thread.add(pls, i, notify);
        } else {
            // Example with 60 packets: packet 0 goes alone as a single-packet task, followed by
            // sublists [1,25), [25,50) and [50,60). With exactly 25 packets, the tasks are packet
            // 0 and [1,25). The sublists are views backed by pls.
            int start_index  = 1;
            int end_index  = SINGLE_PROCESS_MAX;

            queue_thread.add(pls.get(0), i, notify);
            while ((start_index < pls.size()) && (end_index <= pls.size())) {
                List  wholeList = pls.subList(start_index, end_index);
                start_index = end_index;
                end_index += SINGLE_PROCESS_MAX;
                if (end_index > pls.size()) {
                    end_index = pls.size();
                }
                queue_thread.add(wholeList, i, notify);
            }
		}
    }

    public void messageAcked(SysMessageID mid, ConsumerUID uid) {
        if (DEBUG) {
            String[] args = new String[3];
            args[0] = getName();
            args[1] = mid.toString();
            args[2] = uid.toString();
            logger.log(Logger.DEBUGHIGH, "QueueDestination {0}, acking Message {1} to {2}",
                   args);
                     
        }
        synchronized(queuelock) {
            // Removes the message from both maps, whichever consumer acked it; uid is used only
            // for logging.
            orderedlist.remove(mid);
            messages.remove(mid);
        }
    }
   
    /**
     * No-op here; RRQueueRouter overrides it to feed the consumer its next block.
     */
    public synchronized void messageDelivered(SysMessageID mid, Interest ri) {
    }
  
	/**
	 * add and process share the processor's monitor, so posting a task waits while another task is
	 * being forwarded.
	 */
	class QRunnable extends ThreadedListProcessor {
		public QRunnable(String name) {
			super(name);
		}
		/**
		 * One task: ref holds either one PacketReference or a List of them, and the add that built
		 * it sets either intr with notify, or interests.
		 */
		class QEntry implements ThreadedTask {
			Object ref = null;
			Interest intr = null;
			boolean notify = false;
			Interest[] interests = null;

			public String toString() {
				return ref.getClass() + ":" + intr + ":" + notify;
			}
		}

		public synchronized void add(Object pkt, Interest i, boolean notify) {
			QEntry e = new QEntry();
			e.ref = pkt;
			e.intr = i;
			e.notify = notify;

			add(e);
		}

		public synchronized void add(PacketReference pkt, Interest[] is) {
			QEntry e = new QEntry();
			e.ref = pkt; 
			e.interests = is; 

			add(e);
		}

		protected synchronized boolean startThreading(ThreadedTask t) {
			QEntry e = (QEntry) t;
			
			// True only for entries that carry a List of packets.
			return (e.ref instanceof List);
		}

		protected synchronized void process(ThreadedTask o) {
				QEntry e = (QEntry) o;

				// For a list, every packet's interest is updated first, then the whole list goes
				// to forwardMsgs in one call.
				if (e.ref instanceof List) {
					updateList((List)e.ref, e.intr);
					rmsg.forwardMsgs((List)e.ref, e.intr, e.notify);
				} else {
        			/*
         		 * Update interest list in packet 
         		 */
        			if (e.ref instanceof PacketReference && e.intr != null) {
        				updateMessage((PacketReference)e.ref, e.intr);
						rmsg.forwardMsg((PacketReference)e.ref, e.intr, e.notify);
        			} else if (e.ref instanceof PacketReference && e.interests != null) {
						rmsg.forwardMsg((PacketReference)e.ref, e.interests);
        			}
				}
		}

		protected void updateMessage(PacketReference pkt, Interest i) {
			try {
				pkt.update(i);
			} catch (Exception e) {
				logger.logStack(Logger.ERROR,
				"B3100", "updating interest in updateMessage( "
				+pkt +"," +i+")", e);
			}
		}

		/**
		 * A packet whose update fails is logged and the loop goes on, so the others are still
		 * updated and the whole list is forwarded afterwards.
		 */
		protected void updateList(List pkts, Interest i) {
			for (int m =0; m< pkts.size(); ++m) {
				PacketReference pkt = (PacketReference) pkts.get(m);
				try {
					pkt.update(i);
				} catch (Exception e) {
					logger.logStack(Logger.ERROR,
					"B3100", "updating interest in updateList( "
					+pkt +"," +i+")", e);
				}
			}
		}
	}
}
