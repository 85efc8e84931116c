/*
 * Stand-in for the SSJ server runtime and tools (a host product that no registry serves): the connection of the client that sent a request; the server hands it in.
 */
package org.idoox.transport.server;

public interface ServerConnection {
    String getClientAddress();
}
