/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): the security tokens given from outside the message.
 */
package org.systinet.wasp.security.ws.conf;

public interface ExternalSecurityTokensConf {
    SecurityTokenConf[] getSecurityTokens();

    void setSecurityTokens(SecurityTokenConf[] tokens);
}
