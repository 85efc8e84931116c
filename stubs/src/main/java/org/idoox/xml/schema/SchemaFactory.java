/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): makes schema parsers.
 */
package org.idoox.xml.schema;

public class SchemaFactory {
    public SchemaParser newSchemaParser() {
        return new SchemaParser();
    }
}
