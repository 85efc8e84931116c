/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): an XML writer on the JDK's StAX writer.
 */
package com.idoox.xml;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

public class XmlWriter {
    private final XMLStreamWriter writer;

    public XmlWriter(OutputStream out) throws Exception {
        writer = XMLOutputFactory.newFactory().createXMLStreamWriter(out, "UTF-8");
    }

    public XMLStreamWriter getWriter() {
        return writer;
    }

    public void flush() throws Exception {
        writer.flush();
    }
}
