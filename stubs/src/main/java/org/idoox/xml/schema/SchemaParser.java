/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): reads xsd:schema elements: their named complex types and elements.
 */
package org.idoox.xml.schema;

import java.util.Map;

import javax.xml.namespace.QName;

import org.idoox.transport.client.Endpoint;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SchemaParser {
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";
    private final Schema schema = new Schema();
    private Map namespaceLocations;

    public void setNamespaceLocationMap(Map namespaceLocations) {
        this.namespaceLocations = namespaceLocations;
    }

    public void parse(Element element, Endpoint endpoint) throws SchemaException {
        if (!XSD.equals(element.getNamespaceURI()) || !"schema".equals(element.getLocalName())) {
            throw new SchemaException("Not a schema: " + element.getNodeName() + " in " + endpoint.getLocation());
        }
        String namespace = element.getAttribute("targetNamespace");
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && XSD.equals(child.getNamespaceURI())) {
                String name = ((Element) child).getAttribute("name");
                if (!name.isEmpty() && ("complexType".equals(child.getLocalName()) || "element".equals(child.getLocalName()))) {
                    String typeName = Character.toUpperCase(name.charAt(0)) + name.substring(1);
                    schema.types.putIfAbsent(typeName, new Type(new QName(namespace, name), (short) 0));
                }
            }
        }
    }

    public void resolve() throws SchemaException {
    }

    public Schema getSchema() {
        return schema;
    }
}
