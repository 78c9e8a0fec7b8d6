/*
 * Looks up broker message texts by key in one resource bundle and fills in arguments with
 * MessageFormat.
 */
package com.sun.messaging.jmq.jmsserver.resources;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The broker's messages, from the bundle BrokerResources.properties beside this class.
 */
public class BrokerResources {
    private ResourceBundle bundle =
        ResourceBundle.getBundle("com.sun.messaging.jmq.jmsserver.resources.BrokerResources");

    public ResourceBundle getBundle() {
        return bundle;
    }

    public String getString(String key, Object... args) {
        // ResourceBundle.getString throws MissingResourceException for an unknown key. With text
        // "Service {0} unknown" and argument "jms", the result is "Service jms unknown".
        return MessageFormat.format(bundle.getString(key), args);
    }

    /**
     * The text with its key in front.
     */
    public String getKString(String key, Object... args) {
        // For key K and text t the result is "[K]: t".
        return "[" + key + "]: " + getString(key, args);
    }
}
