/*
 * Registers the broker's IMQService instances by name, in the order added, and applies pause,
 * resume and stop across them.
 */
package com.sun.messaging.jmq.jmsserver.service;

import com.sun.messaging.jmq.jmsserver.Globals;
import com.sun.messaging.jmq.jmsserver.service.imq.IMQService;
import com.sun.messaging.jmq.jmsserver.util.BrokerException;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The broker's services by name.
 */
public class ServiceManager {
    /**
     * Insertion order is kept, so pauseService and stopAll visit services in the order they were
     * added.
     */
    private LinkedHashMap services = new LinkedHashMap();

    public synchronized void addService(IMQService s) {
        // A service with a name already present replaces the earlier one.
        services.put(s.getName(), s);
    }

    public synchronized Service getService(String name) {
        return (Service)services.get(name);
    }

    /**
     * Pauses or resumes the named service, or every service when the name is null.
     */
    public synchronized void pauseService(String name, boolean pause) throws BrokerException {
        // An unknown name fails before any service is touched, so nothing changes.
        if (name != null && !services.containsKey(name)) {
            throw new BrokerException(Globals.getBrokerResources().getKString("B4057", name));
        }
        for (Iterator i = services.values().iterator(); i.hasNext(); ) {
            IMQService s = (IMQService)i.next();
            if (name == null || name.equals(s.getName())) s.setPaused(pause);
        }
    }

    public synchronized void stopAll() {
        for (Iterator i = services.values().iterator(); i.hasNext(); ) {
            ((IMQService)i.next()).stop();
        }
    }
}
