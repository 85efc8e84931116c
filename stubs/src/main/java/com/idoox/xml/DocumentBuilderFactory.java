/*
 * Stand-in for the SSJ server runtime and tools (a host product that no registry serves): its XML parser factory; newInstance() gives the JDK's.
 */
package com.idoox.xml;

public abstract class DocumentBuilderFactory extends javax.xml.parsers.DocumentBuilderFactory {
    protected DocumentBuilderFactory() {
    }
}
