/*
 * Stand-in for the SSJ server runtime and tools (a host product that no registry serves): an unchecked wrapper of a checked exception.
 */
package org.idoox.util;

public class RuntimeWrappedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RuntimeWrappedException(Throwable cause) {
        super(cause);
    }
}
