/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): the state of writing objects as XML.
 */
package org.idoox.wasp.serialization;

public class SerializationContext extends SchemaContext {
    public SerializationChain getSerializationChain(Class type) {
        return new SerializationChain();
    }

    public void releaseSerializationChain(SerializationChain chain) {
    }
}
