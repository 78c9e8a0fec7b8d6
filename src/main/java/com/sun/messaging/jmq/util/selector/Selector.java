/*
 * Wraps a JMS selector compiled by the artemis-selector parser and evaluates it against a
 * message's properties and header map. match adapts the two maps to the library's Filterable
 * interface. Parse and evaluation errors both surface as SelectorFormatException.
 */
package com.sun.messaging.jmq.util.selector;

import org.apache.activemq.artemis.api.core.SimpleString;
import org.apache.activemq.artemis.selector.filter.BooleanExpression;
import org.apache.activemq.artemis.selector.filter.FilterException;
import org.apache.activemq.artemis.selector.filter.Filterable;
import org.apache.activemq.artemis.selector.impl.SelectorParser;

import java.util.Map;

/**
 * A compiled JMS message selector; parsing and evaluation are done by the artemis-selector
 * library. Names starting with "JMS" are looked up in the header map, others in the properties.
 */
public class Selector {
    private String pattern;
    private BooleanExpression expr;

    private Selector(String pattern, BooleanExpression expr) {
        this.pattern = pattern;
        this.expr = expr;
    }

    public static Selector compile(String pattern) throws SelectorFormatException {
        try {
            // Parsing happens here, so a bad selector is reported when it is compiled, not when it
            // is first matched. Runtime exceptions from the parser are wrapped as well.
            return new Selector(pattern, SelectorParser.parse(pattern));
        } catch (FilterException | RuntimeException ex) {
            throw new SelectorFormatException("Bad selector \"" + pattern + "\": " + ex.getMessage(), ex);
        }
    }

    public boolean match(final Map props, final Map headers) throws SelectorFormatException {
        Filterable f = new Filterable() {
            public <T> T getBodyAs(Class<T> type) {
                // The message body is not offered to the expression.
                return null;
            }

            public Object getProperty(SimpleString name) {
                String n = name.toString();
                // A name such as "JMSPriority" is read from headers and "color" from props. A
                // missing map or key gives null.
                return n.startsWith("JMS") ? (headers == null ? null : headers.get(n))
                    : (props == null ? null : props.get(n));
            }

            public Object getLocalConnectionId() {
                return null;
            }
        };
        try {
            // Type or evaluation errors raised by the library are rethrown as
            // SelectorFormatException.
            return expr.matches(f);
        } catch (FilterException ex) {
            throw new SelectorFormatException(ex.getMessage(), ex);
        }
    }

    public String toString() {
        return pattern;
    }
}
