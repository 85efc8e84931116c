/*
 * Stand-in for the SSJ server runtime and tools (a host product that no registry serves): the WSDL-to-Java tool.
 */
package org.idoox.wasp.tools.wsdl2java;

import org.idoox.transport.client.Endpoint;
import org.idoox.wasp.tools.common.FileCompilerIO;

public interface WSDL2Java {
    void setCompilerIO(FileCompilerIO compilerIO);

    void setEndpoint(Endpoint endpoint);

    void setGeneratedPort(String portName);

    /** "java" writes the client classes, "java-impl" the service implementation too. */
    void setOutputBackends(String backends);

    void setIfacesPackage(String packageName);

    void setUnwrap(boolean unwrap);

    void process() throws WSDL2JavaException;
}
