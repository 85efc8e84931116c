/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): a tokenizer on the JDK's StAX reader.
 */
package com.idoox.xml;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.idoox.xml.Token;
import org.idoox.xml.Tokenizer;

public class ReaderTokenizer implements Tokenizer {
    private final XMLStreamReader reader;
    private int state;

    public ReaderTokenizer(InputStream in) throws Exception {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        reader = factory.createXMLStreamReader(in);
    }

    public XMLStreamReader getReader() {
        return reader;
    }

    @Override
    public int next() throws Exception {
        while (reader.hasNext()) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                return state = START_TOKEN;
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                return state = END_TOKEN;
            }
        }
        return state = END_DOCUMENT;
    }

    @Override
    public int currentState() {
        return state;
    }

    @Override
    public void readToken(Token token) {
        token.set(reader.getNamespaceURI() == null ? "" : reader.getNamespaceURI(), reader.getLocalName());
    }
}
