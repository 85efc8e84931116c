/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): the WS-Security configuration of a call.
 */
package org.systinet.wasp.security.ws.conf;

public interface WSSEConf {
    ExternalSecurityTokensConf newExternalSecurityTokens();

    ExternalSecurityTokensConf getExternalSecurityTokens();

    void setExternalSecurityTokens(ExternalSecurityTokensConf tokens);

    Boolean getDisableCertCheck();

    void setDisableCertCheck(Boolean disable);

    Boolean getIgnoreTimestampHeaderExpiration();

    void setIgnoreTimestampHeaderExpiration(Boolean ignore);
}
