/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): a security token.
 */
package org.systinet.wasp.security.ws.conf;

public interface SecurityTokenConf {
    String getWsuId();

    void setWsuId(String wsuId);

    String getType();

    void setType(String type);
}
