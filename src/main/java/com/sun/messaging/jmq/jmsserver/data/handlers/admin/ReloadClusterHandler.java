/*
 * Handles an admin request to reload the cluster by calling the message manager's reloadCluster,
 * then sends a reply through the parent handler.
 */
package com.sun.messaging.jmq.jmsserver.data.handlers.admin;

import com.sun.messaging.jmq.io.Packet;
import com.sun.messaging.jmq.io.PacketType;
import com.sun.messaging.jmq.io.Status;
import com.sun.messaging.jmq.jmsserver.Globals;
import com.sun.messaging.jmq.jmsserver.service.imq.IMQConnection;
import com.sun.messaging.jmq.util.log.Logger;

import java.util.Hashtable;

public class ReloadClusterHandler extends AdminCmdHandler 
{
	public ReloadClusterHandler(AdminDataHandler parent) 
	{
		super(parent);
	}

	public boolean handle(IMQConnection con, Packet msg, Hashtable ht)
	{
    	int status = Status.OK;
    	String reason = null;

		if (DEBUG) 
		{
		    logger.log(Logger.DEBUG, getClass().getName() + ": " + ht);
		}

		// No exception handling surrounds this call, so any reply that is sent always has status
		// OK; an exception here propagates and no reply is sent.
		Globals.getMessageManager().reloadCluster();

		Packet reply = new Packet(con.useDirectBuffers());
		reply.setPacketType(PacketType.OBJECT_MESSAGE);  
    	setProperties(reply, 59, status, reason);

    	parent.sendReply(con, msg, reply);

		return true;
	}
}
