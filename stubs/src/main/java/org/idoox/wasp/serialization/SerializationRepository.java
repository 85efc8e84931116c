/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): makes serialization contexts.
 */
package org.idoox.wasp.serialization;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class SerializationRepository {
    public Map getNamespaceLocationMap(InputStream config, Object catalog) {
        return new HashMap();
    }

    public SerializationContext createSerializationContext(InputStream config, Object catalog) {
        return new SerializationContext();
    }

    public DeserializationContext createDeserializationContext(InputStream config, Object catalog) {
        return new DeserializationContext();
    }
}
