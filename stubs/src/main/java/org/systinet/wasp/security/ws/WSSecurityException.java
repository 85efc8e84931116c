/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): a WS-Security failure.
 */
package org.systinet.wasp.security.ws;

public class WSSecurityException extends Exception {
    private static final long serialVersionUID = 1L;

    public static final WSSecurityException SECURITY_TOKEN_UNAVAILABLE =
            new WSSecurityException("An error was discovered processing the security token: token unavailable");

    public WSSecurityException(String message) {
        super(message);
    }
}
