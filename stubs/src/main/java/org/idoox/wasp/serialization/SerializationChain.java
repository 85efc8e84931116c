/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): the serializers of a type; the XML one is XMLSerializer.
 */
package org.idoox.wasp.serialization;

public class SerializationChain {
    public Object getNextSerializerAs(String kind) {
        return new XMLSerializer();
    }
}
