/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): an XML start tag read by a tokenizer.
 */
package org.idoox.xml;

public class Token {
    private String namespace;
    private String localName;

    public void set(String namespace, String localName) {
        this.namespace = namespace;
        this.localName = localName;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getLocalName() {
        return localName;
    }
}
