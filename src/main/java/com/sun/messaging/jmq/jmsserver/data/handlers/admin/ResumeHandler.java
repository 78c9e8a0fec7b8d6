/*
 * Handles an admin resume request. The JMQPauseTarget property selects what is resumed and
 * defaults to a service. For a service it calls PauseHandler's static pauseService with false as
 * the first argument. Exceptions raised while resuming become an error status with a localized
 * reason and are logged, and the reply is then sent through the parent handler.
 */
package com.sun.messaging.jmq.jmsserver.data.handlers.admin;

import com.sun.messaging.jmq.io.Packet;
import com.sun.messaging.jmq.io.PacketType;
import com.sun.messaging.jmq.io.Status;
import com.sun.messaging.jmq.jmsserver.service.imq.IMQConnection;
import com.sun.messaging.jmq.util.DestType;
import com.sun.messaging.jmq.util.log.Logger;

import java.util.Hashtable;

public class ResumeHandler extends AdminCmdHandler
{
	public ResumeHandler(AdminDataHandler parent)
	{
		super(parent);
	}

	public boolean handle(IMQConnection con, Packet msg, Hashtable ht)
	{
    	if ( DEBUG )
	    {
		    logger.log(Logger.DEBUG,  this.getClass().getName() + ": " + "Resuming: "+ht);
    	}
        logger.log(Logger.INFO,"XXX Resuming "+ht);

        String resumeTarget = (String )ht.get("JMQPauseTarget");
		String sname = (String )ht.get("JMQServiceName");
		String dname = (String )ht.get("JMQDestination");
		Integer dtype = ((Integer )ht.get("JMQDestType"));

		int status = Status.OK;
		String reason = null;

	    // Checked only when assertions are enabled: at most one of the service name and the
	    // destination name may be present.
	    assert ((sname == null) || (dname == null)); 

		// without an explicit target a service is resumed
		if (resumeTarget == null) {
			resumeTarget = "JMQServiceName";
		}
		try {
			// A target matching neither name falls through both branches and still produces an OK
			// reply.
			if ("JMQServiceName".equals(resumeTarget)) {
				PauseHandler.pauseService(false, sname);
			} else if ("JMQDestination".equals(resumeTarget)) {
				if (dname == null) {
					logger.log(Logger.INFO, "Resuming ALL DESTINATIONS NOT IMPLEMENTED");
				} else {
					logger.log(Logger.INFO, "Resuming DESTINATION " + dname +
						" of type " + DestType.toString(dtype.intValue()) +
						" NOT IMPLEMENTED");
				}
			}
		} catch (Exception ex) {
			status = Status.ERROR;
			reason = rb.getString("B4093", sname, ex.toString());
			logger.log(Logger.ERROR, reason, ex);
		}

		Packet reply = new Packet(con.useDirectBuffers());
		reply.setPacketType(PacketType.OBJECT_MESSAGE);
    	setProperties(reply, 37, status, reason);

    	parent.sendReply(con, msg, reply);

		return true;
	}
}
