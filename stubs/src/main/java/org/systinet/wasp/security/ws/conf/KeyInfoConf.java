/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): the key information of a signature or an encrypted key.
 */
package org.systinet.wasp.security.ws.conf;

public interface KeyInfoConf {
    String getSecurityTokenId();
}
