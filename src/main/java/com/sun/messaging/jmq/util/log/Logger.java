/*
 * Writes log lines to standard output and, once setLogFile has been called, also appends them to a
 * file. A message is first looked up as a bundle key and then formatted with its arguments. write
 * drops anything below the fixed INFO threshold and labels each line by its highest level band.
 * The level constants are single bits.
 */
package com.sun.messaging.jmq.util.log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Broker logger. Levels are bits; messages below INFO are not written. A message that is a key
 * of the resource bundle is replaced by its text, with the key in front, and formatted with the
 * arguments. Output goes to standard output and, if set, a log file.
 */
public class Logger {
    public static final int DEBUGHIGH = 1;
    public static final int DEBUGMED = 2;
    public static final int DEBUG = 4;
    public static final int INFO = 8;
    public static final int WARNING = 16;
    public static final int ERROR = 32;

    private ResourceBundle rb;
    /**
     * Fixed at INFO, so DEBUG, DEBUGMED and DEBUGHIGH messages are never written.
     */
    private final int level = INFO;
    private PrintWriter file = null;

    public Logger(ResourceBundle rb) {
        this.rb = rb;
    }

    public synchronized void setLogFile(String name) throws IOException {
        // Opens in append mode with auto-flush, so each println reaches the file at once.
        file = new PrintWriter(new FileWriter(name, true), true);
    }

    public void log(int level, String msg, Object... args) {
        write(level, format(msg, args), null);
    }

    public void logStack(int level, String msg, Throwable t) {
        write(level, format(msg, null), t);
    }

    public void logStack(int level, String msg, Object arg, Throwable t) {
        write(level, format(msg, new Object[] { arg }), t);
    }

    private String format(String msg, Object[] args) {
        String text = msg;
        try {
            // For a known key, the text becomes "[key]: " followed by the bundle text.
            text = "[" + msg + "]: " + rb.getString(msg);
        } catch (MissingResourceException ex) {
            // Text that is not a key and has no arguments is returned unformatted. With arguments,
            // it still goes through MessageFormat.
            if (args == null || args.length == 0) return msg;
        }
        try {
            return MessageFormat.format(text, args);
        } catch (IllegalArgumentException ex) {
            // When the pattern is invalid, the arguments are appended after the text, separated by
            // spaces.
            StringBuffer sb = new StringBuffer(text);
            for (int i = 0; i < args.length; i++) sb.append(" ").append(args[i]);
            return sb.toString();
        }
    }

    private synchronized void write(int level, String text, Throwable t) {
        // For example, DEBUG (4) is below INFO (8) and is dropped.
        if (level < this.level) return;
        // Labels come from thresholds, not exact bits: a level of 48 is labelled ERROR and 20 is
        // labelled WARNING.
        String name = level >= ERROR ? "ERROR" : level >= WARNING ? "WARNING"
            : level >= INFO ? "INFO" : "DEBUG";
        String line = "[" + new Date() + "] " + name + " " + text;
        if (t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            line += "\n" + sw;
        }
        System.out.println(line);
        // The same line, including any stack trace, goes to both outputs.
        if (file != null) file.println(line);
    }
}
