/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): makes runtime
 * configuration nodes.
 */
package org.idoox.config;

public final class Configurator {
    private Configurator() {
    }

    public static Configurable newRuntimeConfigurable() {
        return new Configurable();
    }
}
