/*
 * Stand-in for the SSJ server runtime and tools (a host product that no registry serves): the Java-to-schema tool (created, not used, by the project).
 */
package org.idoox.wasp.tools.java2schema;

public class Java2Schema {
}
