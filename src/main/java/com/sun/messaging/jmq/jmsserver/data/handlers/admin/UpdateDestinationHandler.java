/*
 * Handles an admin request to change a destination's limits. The request body is a
 * DestinationInfo, and only attributes whose modified flag is set are copied into the arguments
 * for the message manager's setDestinationInfo. That call is addressed by the name and type held
 * in the body. Any exception from the update becomes an error status with a reason in the reply
 * sent through the parent handler.
 */
package com.sun.messaging.jmq.jmsserver.data.handlers.admin;

import com.sun.messaging.jmq.io.Packet;
import com.sun.messaging.jmq.io.PacketType;
import com.sun.messaging.jmq.io.Status;
import com.sun.messaging.jmq.jmsserver.Globals;
import com.sun.messaging.jmq.jmsserver.nstore.MessageManager;
import com.sun.messaging.jmq.jmsserver.service.imq.IMQConnection;
import com.sun.messaging.jmq.util.SizeString;
import com.sun.messaging.jmq.util.admin.DestinationInfo;
import com.sun.messaging.jmq.util.log.Logger;

import java.util.Hashtable;

public class UpdateDestinationHandler extends AdminCmdHandler 
{
	public UpdateDestinationHandler(AdminDataHandler parent) 
	{
		super(parent);
	}

	public boolean handle(IMQConnection con, Packet msg, Hashtable ht)
	{
    	if ( DEBUG )
	    {
		    logger.log(Logger.DEBUG,  this.getClass().getName() + ": " + ht);
    	}

	    String dname = (String ) ht.get("JMQDestination");
	    DestinationInfo info = (DestinationInfo )getBodyObject(msg);
	    int msgCountLimit = -1;
	    SizeString msgByteLimit = null;
	    SizeString msgSizeLimit = null;

		// only attributes flagged as modified are changed; -1/null keeps the current value
		if (info.isModified(4)) {
			msgCountLimit =   info.maxMessages;
		}
		if (info.isModified(16)) {
	    	// Byte-valued limits are wrapped in SizeString objects set from the raw byte count.
	    	msgSizeLimit = new SizeString();
	    	msgSizeLimit.setBytes(info.maxMessageSize);
		}
		if (info.isModified(8)) {
	    	msgByteLimit = new SizeString();
	    	msgByteLimit.setBytes(info.maxMessageBytes);
		}

    	int status = Status.OK;
		String reason = null;

		try {
	        MessageManager mgr =   Globals.getMessageManager();
            // For example, with only flag 4 set and maxMessages 1000, the call receives 1000, null
            // and null; with only flag 16 set, it receives -1, null and a SizeString holding
            // maxMessageSize.
            mgr.setDestinationInfo(info.name, info.type,  msgCountLimit, 
				msgByteLimit, msgSizeLimit);
		} catch (Exception e) {
			reason = getMessageFromException(e);
			status = Status.ERROR;
		}

		Packet reply = new Packet(con.useDirectBuffers());
		reply.setPacketType(PacketType.OBJECT_MESSAGE);  
		setProperties(reply, 41, status, reason);

		parent.sendReply(con, msg, reply);

		return true;
	}
}
