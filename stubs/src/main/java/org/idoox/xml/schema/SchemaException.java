/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): an invalid schema.
 */
package org.idoox.xml.schema;

public class SchemaException extends Exception {
    private static final long serialVersionUID = 1L;

    public SchemaException(String message) {
        super(message);
    }
}
