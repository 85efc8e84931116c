/*
 * Stand-in for the SSJ server runtime and tools (a host product that no registry serves): the factory of the WSDL-to-Java tool.
 */
package org.idoox.wasp.tools.wsdl2java;

public final class WSDL2JavaFactory {
    private WSDL2JavaFactory() {
    }

    public static WSDL2Java newWSDL2Java() {
        return new com.idoox.wasp.tools.wsdl2java.WSDL2JavaImpl();
    }
}
