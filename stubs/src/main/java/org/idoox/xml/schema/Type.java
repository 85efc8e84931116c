/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): a schema type.
 */
package org.idoox.xml.schema;

import javax.xml.namespace.QName;

public class Type {
    private final QName name;
    private final short kind;

    public Type(QName name, short kind) {
        this.name = name;
        this.kind = kind;
    }

    public QName getName() {
        return name;
    }

    public short getKind() {
        return kind;
    }
}
