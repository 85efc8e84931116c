/*
 * Stand-in for org.apache.ws.util.helper.Saaj2StringConverter (not served by any registry): a small
 * working replacement that writes a SAAJ node as XML text with the JDK's transformer, indented
 * when an indent string is set.
 */
package org.apache.ws.util.helper;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class Saaj2StringConverter {
    private String indentString;

    public void setIndentString(String indentString) {
        this.indentString = indentString;
    }

    public String toString(javax.xml.soap.Node node) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        if (indentString != null) {
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(indentString.length()));
        }
        StringWriter text = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(text));
        return text.toString();
    }
}
