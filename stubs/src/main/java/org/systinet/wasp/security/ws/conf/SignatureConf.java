/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): a signature of a message.
 */
package org.systinet.wasp.security.ws.conf;

public interface SignatureConf {
    KeyInfoConf getKeyInfo();
}
