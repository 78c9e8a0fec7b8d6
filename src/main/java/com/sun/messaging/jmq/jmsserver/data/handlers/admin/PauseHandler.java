/*
 * Pauses the service named in JMQServiceName through the service manager and always answers with
 * an OBJECT_MESSAGE reply of admin type 35 that carries the status; any failure becomes ERROR with
 * a reason.
 */
package com.sun.messaging.jmq.jmsserver.data.handlers.admin;

import com.sun.messaging.jmq.io.Packet;
import com.sun.messaging.jmq.io.PacketType;
import com.sun.messaging.jmq.io.Status;
import com.sun.messaging.jmq.jmsserver.Globals;
import com.sun.messaging.jmq.jmsserver.service.imq.IMQConnection;
import com.sun.messaging.jmq.jmsserver.util.BrokerException;
import com.sun.messaging.jmq.util.log.Logger;

import java.util.Hashtable;

/**
 * Admin command that pauses the named service, or every service when no name is given.
 */
public class PauseHandler extends AdminCmdHandler
{
	public PauseHandler(AdminDataHandler parent)
	{
		super(parent);
	}

	/**
	 * Pauses (pause true) or resumes the named service, or every service when the name is null.
	 */
	public static void pauseService(boolean pause, String serviceName)
		throws BrokerException
	{
		Globals.getServiceManager().pauseService(serviceName, pause);
	}

	public boolean handle(IMQConnection con, Packet msg, Hashtable ht)
	{
		if ( DEBUG )
		{
			logger.log(Logger.DEBUG, this.getClass().getName() + ": " + "Pausing: " + ht);
		}

		// A request without JMQServiceName gives null, which pauses every service.
		String sname = (String )ht.get("JMQServiceName");
		int status = Status.OK;
		String reason = null;

		try {
			pauseService(true, sname);
		} catch (Exception ex) {
			status = Status.ERROR;
			reason = rb.getString("B4093", sname, ex.toString());
			logger.log(Logger.ERROR, reason, ex);
		}

		Packet reply = new Packet(con.useDirectBuffers());
		reply.setPacketType(PacketType.OBJECT_MESSAGE);
		setProperties(reply, 35, status, reason);

		parent.sendReply(con, msg, reply);

		// Always true, whether the pause worked or not.
		return true;
	}
}
