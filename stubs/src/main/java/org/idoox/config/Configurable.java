/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): a node of the
 * configuration. narrow(iface) gives an object of the interface whose getX/isX read the value X,
 * setX writes it and newX makes a new child; a value is an attribute, a child element or what a
 * setter stored.
 */
package org.idoox.config;

import java.beans.Introspector;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Configurable {
    private final Map<String, Object> values = new HashMap<>();

    public Configurable() {
    }

    /** The element's attributes and child elements become its values. */
    public Configurable(Element element) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            values.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                values.put(child.getNodeName(), new Configurable((Element) child));
            }
        }
    }

    public Object narrow(Class iface) {
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class[] {iface}, new Handler());
    }

    private final class Handler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) {
                return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? hashCode() : values.toString();
            }
            Class<?> type = method.getReturnType();
            if (name.startsWith("new")) {
                return new Configurable().narrow(type);
            }
            String key = Introspector.decapitalize(name.substring(name.startsWith("is") ? 2 : 3));
            if (name.startsWith("set")) {
                values.put(key, args[0]);
                return null;
            }
            Object value = values.get(key);
            if (value instanceof Configurable && type.isInterface()) {
                return ((Configurable) value).narrow(type);
            }
            return value;
        }
    }
}
