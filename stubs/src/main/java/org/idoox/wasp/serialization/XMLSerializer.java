/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): writes an object as the element of the current schema construct: a simple value as text (xsd:date and xsd:time in ISO form), a bean as one child element per property, an array as <item> children.
 */
package org.idoox.wasp.serialization;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamWriter;

import com.idoox.xml.XmlWriter;

public class XMLSerializer {

    public void serialize(XmlWriter writer, Object value, SerializationContext context, SerializationChain chain)
            throws Exception {
        QName name = context.getSchemaConstruct().getName();
        XMLStreamWriter out = writer.getWriter();
        if (name.getNamespaceURI().isEmpty()) {
            out.writeStartElement(name.getLocalPart());
        } else {
            out.writeStartElement("ns0", name.getLocalPart(), name.getNamespaceURI());
            out.writeNamespace("ns0", name.getNamespaceURI());
        }
        writeContent(out, value);
        out.writeEndElement();
    }

    private static void write(XMLStreamWriter out, String name, Object value) throws Exception {
        out.writeStartElement(name);
        writeContent(out, value);
        out.writeEndElement();
    }

    private static void writeContent(XMLStreamWriter out, Object value) throws Exception {
        Class<?> type = value.getClass();
        if (XMLDeserializer.isSimple(type)) {
            out.writeCharacters(XMLDeserializer.text(value));
        } else if (type.isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                Object item = Array.get(value, i);
                if (item != null) {
                    write(out, "item", item);
                }
            }
        } else {
            for (PropertyDescriptor property : Introspector.getBeanInfo(type, Object.class).getPropertyDescriptors()) {
                Object propertyValue = property.getReadMethod() == null ? null : property.getReadMethod().invoke(value);
                if (propertyValue != null) {
                    write(out, property.getName(), propertyValue);
                }
            }
        }
    }
}
