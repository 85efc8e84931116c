/*
 * Stand-in for the SSJ server runtime and tools (a host product that no registry serves): a service told of its start and end.
 */
package org.systinet.wasp.webservice;

public interface Initializable {
    void init(ServiceInstance serviceInstance);

    void destroy();
}
