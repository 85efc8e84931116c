/*
 * Stand-in for the SSJ server runtime and tools (a host product that no registry serves): the registry of runtime components, looked up by class name.
 */
package org.idoox.wasp;

public final class Context {
    private Context() {
    }

    public static Object getInstance(String name) {
        try {
            return Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new org.idoox.util.RuntimeWrappedException(e);
        }
    }
}
