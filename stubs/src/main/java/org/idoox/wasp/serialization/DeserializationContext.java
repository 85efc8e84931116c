/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): the state of reading objects from XML.
 */
package org.idoox.wasp.serialization;

public class DeserializationContext extends SchemaContext {
    private ClassLoader classLoader;

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public DeserializationChain getDeserializationChain(Class type) {
        return new DeserializationChain();
    }

    public void releaseDeserializationChain(DeserializationChain chain) {
    }
}
