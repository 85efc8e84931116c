/*
 * Stand-in for the SSJ server runtime and tools (a host product that no registry serves): the address of a WSDL, schema or service.
 */
package org.idoox.transport.client;

public class Endpoint {
    private final String location;

    public Endpoint(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
