/*
 * Stand-in for the SSJ server runtime and tools (a host product that no registry serves): a failure of the WSDL-to-Java tool.
 */
package org.idoox.wasp.tools.wsdl2java;

public class WSDL2JavaException extends Exception {
    private static final long serialVersionUID = 1L;

    public WSDL2JavaException(String message) {
        super(message);
    }

    public WSDL2JavaException(String message, Throwable cause) {
        super(message, cause);
    }
}
