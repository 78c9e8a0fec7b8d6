/*
 * Loads the shipped defaults, then lays the named file over them. Reads and updates are
 * synchronized on the instance, so no reader sees an update half applied. updateProperties checks
 * every key before it applies any of them. When it saves, it merges the new keys into the file's
 * current contents rather than dumping the running configuration, so the defaults are never copied
 * into the file.
 */
package com.sun.messaging.jmq.jmsserver.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;

/**
 * The broker's configuration: the defaults shipped in default.properties beside this class,
 * overridden by the properties file named on the command line.
 */
public class BrokerConfig {
    private Properties props = new Properties();
    private File file;

    public BrokerConfig(File file) throws IOException {
        this.file = file;
        InputStream is = BrokerConfig.class.getResourceAsStream("default.properties");
        props.load(is);
        is.close();
        // putAll lets a key in the file replace the default of the same name.
        if (file != null) props.putAll(load(file));
    }

    private static Properties load(File f) throws IOException {
        Properties p = new Properties();
        InputStream is = new FileInputStream(f);
        try {
            // The finally closes the file even when parsing fails.
            p.load(is);
        } finally {
            is.close();
        }
        return p;
    }

    public synchronized String getProperty(String name) {
        return props.getProperty(name);
    }

    public synchronized int getIntProperty(String name, int def) {
        try {
            // The value is trimmed, so " 7 " reads as 7; a missing key (null) and a non-number
            // both throw a RuntimeException and give def.
            return Integer.parseInt(props.getProperty(name).trim());
        } catch (RuntimeException ex) {
            return def;
        }
    }

    /**
     * Applies the properties to the running configuration and, when save is true, writes them to
     * the configuration file. A value that is not a number where the current one is a number is
     * refused, and then nothing is applied.
     */
    public synchronized void updateProperties(Properties p, boolean save)
        throws PropertyUpdateException, IOException {
        for (Iterator i = p.keySet().iterator(); i.hasNext(); ) {
            String key = (String)i.next();
            String value = p.getProperty(key);
            // Only keys whose current value is a number are checked; for example, a current
            // imq.jms.port of "7676" with a new value of "abc" is refused, while a key that is
            // missing now accepts any value.
            if (getIntProperty(key, Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                try {
                    Integer.parseInt(value.trim());
                } catch (RuntimeException ex) {
                    throw new PropertyUpdateException("Bad value " + value + " for " + key
                        + ": a number is needed");
                }
            }
        }
        // Reached only after every key has passed, so a refusal leaves the running configuration
        // untouched.
        props.putAll(p);
        if (save && file != null) {
            // Starts from what the file holds now, so keys that only the file set earlier are kept
            // when it is rewritten.
            Properties stored = file.exists() ? load(file) : new Properties();
            stored.putAll(p);
            // FileOutputStream truncates the file before store writes it; the finally closes it
            // even if the write fails.
            OutputStream os = new FileOutputStream(file);
            try {
                stored.store(os, null);
            } finally {
                os.close();
            }
        }
    }
}
