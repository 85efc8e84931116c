/*
 * Stand-in for the SSJ server runtime and tools (a host product that no registry serves): the XML Schema time value.
 */
package org.idoox.wasp.serialization.xsdbuiltin;

public class Time {
    private final java.util.Date time;

    public Time(java.util.Date time) {
        this.time = time;
    }

    public java.util.Date toJavaUtilDate() {
        return time;
    }
}
