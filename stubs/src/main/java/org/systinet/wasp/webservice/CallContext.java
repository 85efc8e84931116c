/*
 * Stand-in for the SSJ server runtime and tools (a host product that no registry serves): the data of one call, shared by handlers and the service.
 */
package org.systinet.wasp.webservice;

import java.util.HashMap;
import java.util.Map;

public class CallContext {
    /** Key of the org.idoox.transport.server.ServerConnection of the call. */
    public static final String TRANSPORT_CONNECTION = "transport.connection";

    private final Map<Object, Object> contextData = new HashMap<>();

    public Map getContextData() {
        return contextData;
    }
}
