/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): the deserializers of a type; the XML one is XMLDeserializer.
 */
package org.idoox.wasp.serialization;

public class DeserializationChain {
    public Object getNextDeserializerAs(String kind) {
        return new XMLDeserializer();
    }
}
