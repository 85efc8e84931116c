/*
 * Stand-in for the SSJ server runtime and tools (a host product that no registry serves): a deployed service instance and its configuration; the server hands it in.
 */
package org.systinet.wasp.webservice;

import org.idoox.config.Configurable;

public class ServiceInstance {
    private final Configurable configurable;

    public ServiceInstance(Configurable configurable) {
        this.configurable = configurable;
    }

    public Configurable getConfigurable() {
        return configurable;
    }
}
