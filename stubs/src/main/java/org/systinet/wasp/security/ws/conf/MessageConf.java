/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): the security found in a message; the server hands it in.
 */
package org.systinet.wasp.security.ws.conf;

public interface MessageConf {
    SignatureConf[] getSignatures();

    EncryptedKeyConf[] getEncryptedKeys();

    SecurityTokenConf[] getSecurityTokens();
}
