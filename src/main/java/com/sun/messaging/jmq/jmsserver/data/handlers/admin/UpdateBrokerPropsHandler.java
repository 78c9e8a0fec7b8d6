/*
 * Handles an admin request to change broker configuration. The request body is read as a
 * Properties object and handed to the broker config for update. The reply status tells whether the
 * update was rejected, failed on I/O, or succeeded.
 */
package com.sun.messaging.jmq.jmsserver.data.handlers.admin;

import com.sun.messaging.jmq.io.Packet;
import com.sun.messaging.jmq.io.PacketType;
import com.sun.messaging.jmq.io.Status;
import com.sun.messaging.jmq.jmsserver.Globals;
import com.sun.messaging.jmq.jmsserver.service.imq.IMQConnection;
import com.sun.messaging.jmq.util.log.Logger;

import java.util.Hashtable;
import java.util.Properties;

public class UpdateBrokerPropsHandler extends AdminCmdHandler 
{
	public UpdateBrokerPropsHandler(AdminDataHandler parent)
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

		// A body that is not a Properties object throws ClassCastException here, before any reply
		// is built.
		Properties props = (Properties )getBodyObject(msg);
		com.sun.messaging.jmq.jmsserver.config.BrokerConfig cfg = Globals.getConfig();
		try {
			cfg.updateProperties(props, true);
		} catch (com.sun.messaging.jmq.jmsserver.config.PropertyUpdateException ex) {
			// A rejected property update is reported as a bad request, separate from the generic
			// error status used for I/O failures.
			status = Status.BAD_REQUEST;
			reason = ex.getMessage();
			logger.log(Logger.ERROR, reason);
		} catch (java.io.IOException ex) {
			status = Status.ERROR;
			reason = ex.toString();
			logger.log(Logger.ERROR, reason);
		}

		Packet reply = new Packet(con.useDirectBuffers());
		reply.setPacketType(PacketType.OBJECT_MESSAGE);  
    	setProperties(reply, 57, status, reason);

    	parent.sendReply(con, msg, reply);

		return true;
	}
}
