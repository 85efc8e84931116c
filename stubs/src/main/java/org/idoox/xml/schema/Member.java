/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): a named schema construct (an element) and its type.
 */
package org.idoox.xml.schema;

import javax.xml.namespace.QName;

public class Member {
    private final QName name;
    private final Type type;

    public Member(QName name, Type type) {
        this.name = name;
        this.type = type;
    }

    public QName getName() {
        return name;
    }

    public Type getType() {
        return type;
    }
}
