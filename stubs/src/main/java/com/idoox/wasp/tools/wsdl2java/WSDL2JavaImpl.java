/*
 * Stand-in for the SSJ WSDL-to-Java tool (a host product that no registry serves). It reads the
 * WSDL with wsdl4j and writes, in the folder of the ifaces package: the port type's interface, the
 * classes its parts need (beans for elements of complex type, holders), and for the "java-impl"
 * backend a class <Service>Impl (first letter upper-cased) with one "public <type> <operation>(<type>
 * <part>, ...) {" line per operation and <Service>Impl.xmap holding the WSDL's schemas.
 */
package com.idoox.wasp.tools.wsdl2java;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.idoox.transport.client.Endpoint;
import org.idoox.wasp.tools.common.FileCompilerIO;
import org.idoox.wasp.tools.wsdl2java.WSDL2Java;
import org.idoox.wasp.tools.wsdl2java.WSDL2JavaException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class WSDL2JavaImpl implements WSDL2Java {
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";
    private static final Map<String, String> SIMPLE = new HashMap<>();
    private static final Map<String, String> HOLDERS = new HashMap<>();

    static {
        String[][] simple = {{"int", "int", "Int"}, {"long", "long", "Long"}, {"short", "short", "Short"},
            {"byte", "byte", "Byte"}, {"boolean", "boolean", "Boolean"}, {"float", "float", "Float"},
            {"double", "double", "Double"}, {"string", "java.lang.String", "String"},
            {"integer", "java.math.BigInteger", "BigInteger"}, {"base64Binary", "byte[]", "ByteArray"},
            {"date", "org.idoox.wasp.serialization.xsdbuiltin.Date", null},
            {"time", "org.idoox.wasp.serialization.xsdbuiltin.Time", null}};
        for (String[] type : simple) {
            SIMPLE.put(type[0], type[1]);
            if (type[2] != null) {
                HOLDERS.put(type[1], "javax.xml.rpc.holders." + type[2] + "Holder");
            }
        }
    }

    private FileCompilerIO compilerIO;
    private Endpoint endpoint;
    private String generatedPort;
    private String backends = "java";
    private String ifacesPackage = "";
    private boolean unwrap;
    private String username = "";
    private String password = "";

    private Definition definition;
    /** Simple class name to source of the classes the parts need. */
    private final Map<String, String> classes = new LinkedHashMap<>();

    public void setCompilerIO(FileCompilerIO compilerIO) {
        this.compilerIO = compilerIO;
    }

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public void setGeneratedPort(String portName) {
        this.generatedPort = portName;
    }

    public void setOutputBackends(String backends) {
        this.backends = backends;
    }

    public void setIfacesPackage(String packageName) {
        this.ifacesPackage = packageName;
    }

    public void setUnwrap(boolean unwrap) {
        this.unwrap = unwrap;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void process() throws WSDL2JavaException {
        definition = read();
        if (definition.getServices().isEmpty()) {
            throw new WSDL2JavaException("The WSDL has no service");
        }
        Service service = (Service) definition.getServices().values().iterator().next();
        Port port = generatedPort != null && !generatedPort.isEmpty() ? service.getPort(generatedPort)
                : (Port) service.getPorts().values().iterator().next();
        if (port == null) {
            throw new WSDL2JavaException("No port " + generatedPort + " in service " + service.getQName());
        }
        String serviceName = service.getQName().getLocalPart();
        String portTypeName = port.getBinding().getPortType().getQName().getLocalPart();
        String implName = Character.toUpperCase(serviceName.charAt(0)) + serviceName.substring(1) + "Impl";
        StringBuilder iface = new StringBuilder(header() + "public interface " + portTypeName + " {\n");
        StringBuilder impl = new StringBuilder(header() + "public class " + implName + " {\n");
        for (Object item : port.getBinding().getPortType().getOperations()) {
            Operation operation = (Operation) item;
            String[] signature = signature(operation);
            iface.append("    ").append(signature[0]).append(";\n\n");
            impl.append("    public ").append(signature[0]).append(" {\n");
            if (signature[1] != null) {
                impl.append("        return ").append(signature[1]).append(";\n");
            }
            impl.append("    }\n\n");
        }
        File folder = new File(compilerIO.getDirectory(), ifacesPackage.replace('.', File.separatorChar));
        folder.mkdirs();
        write(new File(folder, portTypeName + ".java"), iface.append("}\n").toString());
        for (Map.Entry<String, String> generated : classes.entrySet()) {
            write(new File(folder, generated.getKey() + ".java"), generated.getValue());
        }
        if ("java-impl".equals(backends)) {
            write(new File(folder, implName + ".java"), impl.append("}\n").toString());
            writeXmap(new File(folder, serviceName + "Impl.xmap"));
        }
    }

    private Definition read() throws WSDL2JavaException {
        String location = endpoint.getLocation();
        try {
            WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
            reader.setFeature("javax.wsdl.verbose", false);
            if (username == null || username.isEmpty()) {
                return reader.readWSDL(location);
            }
            URLConnection connection = new URL(location).openConnection();
            String credentials = username + ":" + password;
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            try (InputStream in = connection.getInputStream()) {
                return reader.readWSDL(location, new InputSource(in));
            }
        } catch (Exception e) {
            throw new WSDL2JavaException("Cannot read the WSDL " + location + ": " + e.getMessage(), e);
        }
    }

    private String header() {
        return ifacesPackage.isEmpty() ? "" : "package " + ifacesPackage + ";\n\n";
    }

    private String qualified(String simpleName) {
        return ifacesPackage.isEmpty() ? simpleName : ifacesPackage + "." + simpleName;
    }

    /** The method declaration and the value its generated body returns (null for void). */
    private String[] signature(Operation operation) throws WSDL2JavaException {
        List<Part> inputs = parts(operation.getInput() == null ? null : operation.getInput().getMessage());
        List<Part> outputs = parts(operation.getOutput() == null ? null : operation.getOutput().getMessage());
        Set<String> inputNames = new HashSet<>();
        Set<String> outputNames = new HashSet<>();
        inputs.forEach(part -> inputNames.add(part.getName()));
        outputs.forEach(part -> outputNames.add(part.getName()));
        List<Part> outOnly = new ArrayList<>();
        for (Part part : outputs) {
            if (!inputNames.contains(part.getName())) {
                outOnly.add(part);
            }
        }
        String returnType = "void";
        if (outOnly.size() == 1) {
            returnType = javaType(outOnly.remove(0));
        }
        List<String> parameters = new ArrayList<>();
        for (Part part : inputs) {
            String type = javaType(part);
            parameters.add((outputNames.contains(part.getName()) ? holder(type) : type) + " " + part.getName());
        }
        for (Part part : outOnly) {
            parameters.add(holder(javaType(part)) + " " + part.getName());
        }
        String value = returnType.equals("void") ? null : returnType.equals("boolean") ? "false"
                : SIMPLE.containsValue(returnType) && !returnType.contains(".") && !returnType.endsWith("]") ? "0" : "null";
        return new String[] {returnType + " " + operation.getName() + "(" + String.join(", ", parameters) + ")", value};
    }

    private static List<Part> parts(javax.wsdl.Message message) {
        List<Part> parts = new ArrayList<>();
        if (message != null) {
            for (Object part : message.getOrderedParts(null)) {
                parts.add((Part) part);
            }
        }
        return parts;
    }

    private String javaType(Part part) throws WSDL2JavaException {
        if (part.getTypeName() != null) {
            return simpleType(part.getTypeName());
        }
        QName elementName = part.getElementName();
        Element element = declaration("element", elementName);
        if (element == null) {
            throw new WSDL2JavaException("Part " + part.getName() + ": no element " + elementName + " in the schemas");
        }
        if (element.hasAttribute("type")) {
            QName type = qname(element, element.getAttribute("type"));
            if (XSD.equals(type.getNamespaceURI())) {
                return simpleType(type);
            }
            Element complexType = declaration("complexType", type);
            if (complexType == null) {
                throw new WSDL2JavaException("Part " + part.getName() + ": no complex type " + type);
            }
            return bean(type.getLocalPart(), complexType);
        }
        Element complexType = child(element, "complexType");
        if (complexType == null) {
            throw new WSDL2JavaException("Part " + part.getName() + ": element " + elementName + " has no type");
        }
        return bean(elementName.getLocalPart(), complexType);
    }

    private static String simpleType(QName type) throws WSDL2JavaException {
        String javaType = XSD.equals(type.getNamespaceURI()) ? SIMPLE.get(type.getLocalPart()) : null;
        if (javaType == null) {
            throw new WSDL2JavaException("Unsupported type " + type);
        }
        return javaType;
    }

    /** A bean class for a complex type made of a sequence of simple elements. */
    private String bean(String name, Element complexType) throws WSDL2JavaException {
        String className = capitalize(name);
        if (!classes.containsKey(className)) {
            Element sequence = child(complexType, "sequence");
            if (sequence == null) {
                throw new WSDL2JavaException("Complex type " + name + " is not a sequence");
            }
            StringBuilder fields = new StringBuilder();
            StringBuilder methods = new StringBuilder();
            for (Node node = sequence.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    Element member = (Element) node;
                    String field = member.getAttribute("name");
                    if (!member.hasAttribute("type")) {
                        throw new WSDL2JavaException("Member " + field + " of " + name + " has no simple type");
                    }
                    String type = simpleType(qname(member, member.getAttribute("type")));
                    fields.append("    private ").append(type).append(' ').append(field).append(";\n");
                    methods.append(accessors(type, field));
                }
            }
            classes.put(className, header() + "public class " + className + " {\n" + fields + "\n" + methods + "}\n");
        }
        return qualified(className);
    }

    private static String accessors(String type, String field) {
        String name = capitalize(field);
        return "    public " + type + " get" + name + "() {\n        return " + field + ";\n    }\n\n"
                + "    public void set" + name + "(" + type + " value) {\n        this." + field + " = value;\n    }\n\n";
    }

    /** The holder of an OUT or IN/OUT part: JAX-RPC's for simple types, a generated one else. */
    private String holder(String type) {
        if (HOLDERS.containsKey(type)) {
            return HOLDERS.get(type);
        }
        String simpleName = type.substring(type.lastIndexOf('.') + 1) + "Holder";
        if (!classes.containsKey(simpleName)) {
            String body = type.startsWith("org.idoox.")
                    ? "    public " + type + " value;\n\n"
                    : "    private " + type + " value;\n\n" + accessors(type, "value");
            classes.put(simpleName, header() + "public class " + simpleName + " implements javax.xml.rpc.holders.Holder {\n"
                    + "    public " + simpleName + "() {\n    }\n\n" + body + "}\n");
        }
        return qualified(simpleName);
    }

    private static String capitalize(String name) {
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private static QName qname(Element context, String prefixed) {
        int colon = prefixed.indexOf(':');
        String prefix = colon < 0 ? null : prefixed.substring(0, colon);
        String namespace = context.lookupNamespaceURI(prefix);
        return new QName(namespace == null ? "" : namespace, prefixed.substring(colon + 1));
    }

    private static Element child(Element parent, String localName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName.equals(node.getLocalName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private List<Element> schemas() {
        List<Element> schemas = new ArrayList<>();
        if (definition.getTypes() != null) {
            for (Object extension : definition.getTypes().getExtensibilityElements()) {
                if (extension instanceof Schema) {
                    schemas.add(((Schema) extension).getElement());
                }
            }
        }
        return schemas;
    }

    /** The top-level xsd declaration (element or complexType) of that name, or null. */
    private Element declaration(String kind, QName name) {
        for (Element schema : schemas()) {
            if (schema.getAttribute("targetNamespace").equals(name.getNamespaceURI())) {
                for (Node node = schema.getFirstChild(); node != null; node = node.getNextSibling()) {
                    if (node instanceof Element && kind.equals(node.getLocalName())
                            && name.getLocalPart().equals(((Element) node).getAttribute("name"))) {
                        return (Element) node;
                    }
                }
            }
        }
        return null;
    }

    private void writeXmap(File file) throws WSDL2JavaException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().newDocument();
            Element root = (Element) document.appendChild(document.createElement("xmap"));
            Element container = (Element) root.appendChild(document.createElement("schemas"));
            for (Element schema : schemas()) {
                Element copy = (Element) container.appendChild(document.importNode(schema, true));
                // keep the namespaces that the schema's QName values take from the WSDL
                NamedNodeMap declared = schema.getOwnerDocument().getDocumentElement().getAttributes();
                for (int i = 0; i < declared.getLength(); i++) {
                    Attr attribute = (Attr) declared.item(i);
                    if (attribute.getName().startsWith("xmlns") && !copy.hasAttribute(attribute.getName())) {
                        copy.setAttributeNS("http://www.w3.org/2000/xmlns/", attribute.getName(), attribute.getValue());
                    }
                }
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(file));
        } catch (Exception e) {
            throw new WSDL2JavaException("Cannot write " + file + ": " + e.getMessage(), e);
        }
    }

    private static void write(File file, String text) throws WSDL2JavaException {
        try {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new WSDL2JavaException("Cannot write " + file + ": " + e.getMessage(), e);
        }
    }
}
