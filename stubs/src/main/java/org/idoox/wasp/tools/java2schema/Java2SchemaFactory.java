/*
 * Stand-in for the SSJ server runtime and tools (a host product that no registry serves): the factory of the Java-to-schema tool.
 */
package org.idoox.wasp.tools.java2schema;

public final class Java2SchemaFactory {
    private Java2SchemaFactory() {
    }

    public static Java2Schema newJava2Schema() {
        return new Java2Schema();
    }
}
