/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): a validator of the security of incoming messages.
 */
package org.systinet.wasp.security.ws;

import org.systinet.wasp.security.ws.conf.MessageConf;

public interface IncomingValidator {
    void validate(MessageConf messageConf) throws WSSecurityException;
}
