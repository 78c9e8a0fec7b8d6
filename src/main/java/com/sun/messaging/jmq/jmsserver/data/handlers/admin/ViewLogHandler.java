/*
 * Answers a view-log request with a reply whose status is Status.NOT_IMPLEMENTED and whose reason
 * is null, sent through the parent handler.
 */
package com.sun.messaging.jmq.jmsserver.data.handlers.admin;

import com.sun.messaging.jmq.io.Packet;
import com.sun.messaging.jmq.io.PacketType;
import com.sun.messaging.jmq.io.Status;
import com.sun.messaging.jmq.jmsserver.service.imq.IMQConnection;
import com.sun.messaging.jmq.util.log.Logger;

import java.util.Hashtable;

public class ViewLogHandler extends AdminCmdHandler 
{
	public ViewLogHandler(AdminDataHandler parent) 
	{
		super(parent);
	}

	public boolean handle(IMQConnection con, Packet msg, Hashtable ht)
	{
		if ( DEBUG ) 
		{
		    logger.log(Logger.DEBUG, this.getClass().getName() + ": " + ht);
		}

		String logFile = (String)ht.get("logFile");
		Integer offset = (Integer)ht.get("offset");
		Integer length = (Integer)ht.get("length");

		//Send back a failure response to ViewLog. 
    	Packet reply = new Packet(con.useDirectBuffers());
		// This reply is a bytes message, unlike the object-message replies of the sibling admin
		// handlers.
		reply.setPacketType(PacketType.BYTES_MESSAGE);  
		setProperties(reply, 45, Status.NOT_IMPLEMENTED, null );
		parent.sendReply(con, msg, reply);

		return true;
	}
}
