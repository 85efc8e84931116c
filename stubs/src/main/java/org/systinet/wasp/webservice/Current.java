/*
 * Stand-in for the SSJ server runtime and tools (a host product that no registry serves): the call context of the request the current thread serves.
 */
package org.systinet.wasp.webservice;

public final class Current {
    private static final ThreadLocal<CallContext> CONTEXT = ThreadLocal.withInitial(CallContext::new);

    private Current() {
    }

    public static CallContext getCallContext() {
        return CONTEXT.get();
    }
}
