/*
 * Stand-in for the SSJ server runtime and tools (a host product that no registry serves): the folder that WSDL2Java writes its files into.
 */
package org.idoox.wasp.tools.common;

import java.io.File;

public class FileCompilerIO {
    private final File directory;

    public FileCompilerIO(String directory) {
        this.directory = new File(directory);
    }

    public File getDirectory() {
        return directory;
    }
}
