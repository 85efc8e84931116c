/*
 * Stand-in for the SSJ server runtime and tools (a host product that no registry serves): the XML Schema date value.
 */
package org.idoox.wasp.serialization.xsdbuiltin;

public class Date {
    private final java.util.Date date;

    public Date(java.util.Date date) {
        this.date = date;
    }

    public java.util.Date toJavaUtilDate() {
        return date;
    }
}
