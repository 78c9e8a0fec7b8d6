/*
 * Handles an admin request to purge a durable subscription's interest. The subscription is named
 * by the durable name and client ID from the request properties, and the outcome is sent back in a
 * reply through the parent handler.
 */
package com.sun.messaging.jmq.jmsserver.data.handlers.admin;

import com.sun.messaging.jmq.io.Packet;
import com.sun.messaging.jmq.io.PacketType;
import com.sun.messaging.jmq.io.Status;
import com.sun.messaging.jmq.jmsserver.Globals;
import com.sun.messaging.jmq.jmsserver.nstore.MessageManager;
import com.sun.messaging.jmq.jmsserver.service.imq.IMQConnection;
import com.sun.messaging.jmq.jmsserver.util.BrokerException;
import com.sun.messaging.jmq.util.log.Logger;

import java.util.Hashtable;

public class PurgeDurableHandler extends AdminCmdHandler 
{
	public PurgeDurableHandler(AdminDataHandler parent) 
	{
		super(parent);
	}

	public boolean handle(IMQConnection con, Packet msg, Hashtable ht)
	{
    	if ( DEBUG )
	    {
		    logger.log(Logger.DEBUG,  this.getClass().getName() + ": " + "PurgeDurable: "+ht);
    	}
    	String durable = (String )ht.get("JMQDurableName");
    	String clientID = (String )ht.get("JMQClientID");
    	int status = Status.OK;
		String reason = null;
		try
		{
            MessageManager mgr = Globals.getMessageManager();
			// Only BrokerException is caught here, so any other exception leaves the method before
			// a reply is built or sent.
			mgr.purgeDurableInterest(durable, clientID);
		}
		catch (BrokerException ex)
		{
			// A failure here is not logged; only the reply carries the reason.
			reason = getMessageFromException(ex);
			status = Status.ERROR;
		} 

		Packet reply = new Packet(con.useDirectBuffers());
		reply.setPacketType(PacketType.OBJECT_MESSAGE);  
        setProperties(reply, 67, status, reason); 

		parent.sendReply(con, msg, reply);

		return true;
	}
}
