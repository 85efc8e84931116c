/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): an encrypted key of a message.
 */
package org.systinet.wasp.security.ws.conf;

public interface EncryptedKeyConf {
    KeyInfoConf getKeyInfo();
}
