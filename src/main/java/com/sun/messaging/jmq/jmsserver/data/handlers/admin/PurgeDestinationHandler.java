/*
 * Handles an admin request to purge a destination. It reads the destination name and type from the
 * request's property table, logs the purge, and asks the message manager to purge that destination
 * with a filter that accepts every message reference. Any failure other than OutOfMemoryError
 * becomes an error status with a reason. Every other outcome ends with a reply sent through the
 * parent handler on the same connection.
 */
package com.sun.messaging.jmq.jmsserver.data.handlers.admin;

import com.sun.messaging.jmq.io.Packet;
import com.sun.messaging.jmq.io.PacketType;
import com.sun.messaging.jmq.io.Status;
import com.sun.messaging.jmq.jmsserver.Globals;
import com.sun.messaging.jmq.jmsserver.nstore.MessageManager;
import com.sun.messaging.jmq.jmsserver.nstore.PacketReference;
import com.sun.messaging.jmq.jmsserver.resources.BrokerResources;
import com.sun.messaging.jmq.jmsserver.service.imq.IMQConnection;
import com.sun.messaging.jmq.jmsserver.util.BrokerException;
import com.sun.messaging.jmq.jmsserver.util.MessageFilter;
import com.sun.messaging.jmq.util.log.Logger;

import java.util.Hashtable;

public class PurgeDestinationHandler extends AdminCmdHandler 
{
	/**
	 * One stateless filter instance is created per handler and reused by every purge request.
	 */
	private MessageFilter deleteAll = new DeleteAllMessages();

	public PurgeDestinationHandler(AdminDataHandler parent) 
	{
		super(parent);
	}

	class DeleteAllMessages implements MessageFilter
	{
		/**
		 * Matches unconditionally, so the purge call gets no per-message selection.
		 */
		public boolean matches( PacketReference ref )
		{
			return true;
		}
	}

	public boolean handle(IMQConnection con, Packet msg, Hashtable ht)
	{
    	if ( DEBUG )
	    {
		    logger.log( Logger.DEBUG,  this.getClass().getName() + ": " +
					    "Purging: " + ht);
    	}

		String destination = (String )ht.get("JMQDestination");
		Integer type = ((Integer )ht.get("JMQDestType"));
    	int status = Status.OK;
    	String reason = null;
		MessageManager mm =   Globals.getMessageManager();
		BrokerResources br = Globals.getBrokerResources();
		String sbdest = br.getKString("B1035");

		logger.log(Logger.INFO, "B1034",
						   destination, sbdest );
	      
    	try 
        {
          mm.purgeDestination( destination, type, deleteAll );
    	} 
		catch ( BrokerException ex)
		{
			status = Status.ERROR;
			reason = getMessageFromException(ex);
			logger.log(Logger.WARNING, "B2025",
					   ex );
		} 
		catch  ( OutOfMemoryError err) 
		{
			// Rethrown so the broader Throwable catch below cannot turn an out-of-memory condition
			// into an ordinary error reply.
			throw err;
		} 
		catch  ( Throwable err) 
		{
			status = Status.ERROR;
			// Non-broker failures get a localized reason built from the throwable's string form
			// rather than from getMessageFromException.
			reason = Globals.getBrokerResources().getString("B4117", err.toString());
			logger.log(Logger.WARNING, "B2025",
					   err );
		}

    	Packet reply = new Packet(con.useDirectBuffers());
		reply.setPacketType(PacketType.OBJECT_MESSAGE);  
    	setProperties(reply, 33, status, reason ); 

    	parent.sendReply(con, msg, reply);

		return true;
	}

}
