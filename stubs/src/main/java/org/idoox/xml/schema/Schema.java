/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): the parsed schemas: their named types, found by type name or by the simple name of a Java class.
 */
package org.idoox.xml.schema;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class Schema {
    final Map<String, Type> types = new HashMap<>();

    /** The type named as the class is (its simple name), or null. */
    public Type getSchemaType(String className) {
        return types.get(className.substring(className.lastIndexOf('.') + 1));
    }

    public Type getSchemaType(QName name) {
        Type type = types.get(name.getLocalPart());
        return type != null && type.getName().equals(name) ? type : null;
    }
}
