/*
 * Handles an admin request to change a service's port and thread limits. The ServiceInfo body
 * names the service, which must exist in the service manager and be an IMQService; each failed
 * check sets an error status that skips the later steps. Values flagged as modified are passed to
 * updateService, with -1 for the rest, and the outcome is returned in a reply through the parent
 * handler.
 */
package com.sun.messaging.jmq.jmsserver.data.handlers.admin;

import com.sun.messaging.jmq.io.Packet;
import com.sun.messaging.jmq.io.PacketType;
import com.sun.messaging.jmq.io.Status;
import com.sun.messaging.jmq.jmsserver.Globals;
import com.sun.messaging.jmq.jmsserver.service.Service;
import com.sun.messaging.jmq.jmsserver.service.ServiceManager;
import com.sun.messaging.jmq.jmsserver.service.imq.IMQConnection;
import com.sun.messaging.jmq.jmsserver.service.imq.IMQService;
import com.sun.messaging.jmq.util.admin.ServiceInfo;
import com.sun.messaging.jmq.util.log.Logger;

import java.util.Hashtable;

public class UpdateServiceHandler extends AdminCmdHandler 
{
	public UpdateServiceHandler(AdminDataHandler parent)
	{
		super(parent);
	}

	public boolean handle(IMQConnection con, Packet msg, Hashtable ht)
	{
		if (DEBUG) 
		{
		    logger.log(Logger.DEBUG, this.getClass().getName() + ": " + ht);
		}

	    ServiceInfo info = (ServiceInfo)getBodyObject(msg);
		int status = Status.OK, port = -1;
		String reason = null;
		ServiceManager sm = Globals.getServiceManager();
		Service service = null;
		int minthreads = -1, maxthreads = -1;

	   	// The null check runs first, so getService is never called with a null name; the
	   	// assignment inside the condition keeps the found service for the steps below.
	   	if ((info.name == null) || (service = sm.getService(info.name)) == null ) 
		{
			status = Status.ERROR;
			reason =  rb.getString("B4057", 
						(info.name == null ? "<null>" : info.name ));
		}

		if (status == Status.OK) 
		{
	    	if ( !(service instanceof IMQService)) 
			{
				status = Status.ERROR;
				reason = "Internal Error: can updated non-standard Service";
			} 
			else 
			{
				try {
					IMQService svc = (IMQService)service;

		    		if (info.isModified(1)) 
               		{
						port = info.port;
	    	    	}
					if (info.isModified(2)) 
               		{
						minthreads = info.minThreads;
	    	    	}
					if (info.isModified(4)) 
               		{
						maxthreads = info.maxThreads;
	    	    	}

					// A flagged value of -1 cannot be told apart from an unflagged one, so it
					// counts as unchanged.
					if ((port == -1) && (minthreads == -1) && (maxthreads == -1)) 
					{
						status = Status.ERROR;
						reason = rb.getString("B4085", info.name);
					} 
					else 
					{
                		// For example, only flag 2 set with minThreads 5 gives updateService(-1,
                		// 5, -1).
                		svc.updateService(port, minthreads, maxthreads);
					}
				} 
				catch (Exception ex) 
				{
					logger.log(Logger.WARNING, "B2047",
						  service.getName(), ex);
					status = Status.ERROR;
					reason = getMessageFromException(ex);
				}
			}
		}
		
	    Packet reply = new Packet(con.useDirectBuffers());
		reply.setPacketType(PacketType.OBJECT_MESSAGE);  
    	setProperties(reply, 47, status, reason);

    	parent.sendReply(con, msg, reply);

		return true;
	}
}
