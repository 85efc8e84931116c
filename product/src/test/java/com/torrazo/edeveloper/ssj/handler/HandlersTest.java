package com.torrazo.edeveloper.ssj.handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.systinet.wasp.soap.WaspSOAPMessage;
import org.systinet.wasp.webservice.Current;

import com.torrazo.edeveloper.ssj.utils.AttachmentHelper;

/** The tests play the SSJ server, which hands each handler the message of a call. */
class HandlersTest {

    private static final String HEADERS = "<EDEV_SOAP_HEADERS><h:Token xmlns:h=\"urn:h\">abc</h:Token>"
            + "<h:Lang xmlns:h=\"urn:h\">en</h:Lang></EDEV_SOAP_HEADERS>";

    private Map data;

    /** The message context the server gives a handler. */
    static final class Context implements SOAPMessageContext {
        private SOAPMessage message;
        private final Map<String, Object> properties = new HashMap<>();

        Context(SOAPMessage message) {
            this.message = message;
        }

        public SOAPMessage getMessage() { return message; }
        public void setMessage(SOAPMessage message) { this.message = message; }
        public String[] getRoles() { return new String[0]; }
        public void setProperty(String name, Object value) { properties.put(name, value); }
        public Object getProperty(String name) { return properties.get(name); }
        public void removeProperty(String name) { properties.remove(name); }
        public boolean containsProperty(String name) { return properties.containsKey(name); }
        public Iterator getPropertyNames() { return properties.keySet().iterator(); }
    }

    @BeforeEach
    void freshCall() {
        data = Current.getCallContext().getContextData();
        data.clear();
    }

    /** A message with two attachments and two header elements, as a peer sends it. */
    private static WaspSOAPMessage incoming() throws Exception {
        WaspSOAPMessage message = new WaspSOAPMessage();
        for (byte[] bytes : new byte[][] {{1, 2, 3}, {4}}) {
            AttachmentPart part = message.createAttachmentPart();
            part.setRawContentBytes(bytes, 0, bytes.length, "application/octet-stream");
            message.addAttachmentPart(part);
        }
        SOAPElement token = message.getSOAPHeader().addChildElement("Token", "h", "urn:h");
        token.addTextNode("abc");
        message.getSOAPHeader().addChildElement("Lang", "h", "urn:h").addTextNode("en");
        return message;
    }

    private static List<byte[]> attachments(SOAPMessage message) throws Exception {
        List<byte[]> list = new ArrayList<>();
        for (Iterator it = message.getAttachments(); it.hasNext();) {
            list.add(((AttachmentPart) it.next()).getRawContentBytes());
        }
        return list;
    }

    private static String headerText(SOAPMessage message) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Iterator it = message.getSOAPHeader().getChildElements(); it.hasNext();) {
            SOAPElement element = (SOAPElement) it.next();
            text.append(element.getElementName().getURI()).append(' ').append(element.getLocalName()).append('=')
                    .append(element.getValue()).append(';');
        }
        return text.toString();
    }

    @Test
    void serverHandlerPutsTheRequestsAttachmentsAndHeadersInTheCallContext() throws Exception {
        assertTrue(new ServerHandler().handleInput(new Context(incoming())));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) data.get("magic1"));
        assertArrayEquals(new byte[] {4}, (byte[]) data.get("magic2"));
        String headers = (String) data.get("XML_HEADERS");
        assertTrue(headers.startsWith("<EDEV_SOAP_HEADERS><h:Token xmlns:h=\"urn:h\">abc</h:Token>"), headers);
        assertTrue(headers.endsWith("</EDEV_SOAP_HEADERS>"), headers);
    }

    @Test
    void serverHandlerAddsTheContextsAttachmentsAndHeadersToTheResponse() throws Exception {
        data.put("magic1", new byte[] {7, 7});
        data.put("magic2", new byte[] {8});
        data.put("attType", "dime");
        data.put("XML_HEADERS", HEADERS);
        WaspSOAPMessage response = new WaspSOAPMessage();
        assertTrue(new ServerHandler().handleOutput(new Context(response)));
        assertEquals("application/dime", response.getAttachmentType());
        List<byte[]> sent = attachments(response);
        assertEquals(2, sent.size());
        assertArrayEquals(new byte[] {7, 7}, sent.get(0));
        assertEquals("urn:h Token=abc;urn:h Lang=en;", headerText(response));

        data.put("XML_HEADERS", "<OTHER><a/></OTHER>");
        assertThrows(JAXRPCException.class, () -> new ServerHandler().handleOutput(new Context(new WaspSOAPMessage())));
    }

    @Test
    void clientHandlerSendsAttachmentHelpersAndHeaders() throws Exception {
        data.put("magic1", new AttachmentHelper("mime", new byte[] {5, 6}));
        data.put("magic2", new AttachmentHelper("dime", new byte[] {9}));
        data.put("XML_HEADERS", HEADERS);
        WaspSOAPMessage request = new WaspSOAPMessage();
        assertTrue(new ClientHandler().handleOutput(new Context(request)));
        assertEquals("application/dime", request.getAttachmentType());
        List<byte[]> sent = attachments(request);
        assertArrayEquals(new byte[] {5, 6}, sent.get(0));
        assertArrayEquals(new byte[] {9}, sent.get(1));
        assertEquals("urn:h Token=abc;urn:h Lang=en;", headerText(request));

        data.put("XML_HEADERS", "<OTHER/>");
        assertThrows(JAXRPCException.class, () -> new ClientHandler().handleOutput(new Context(new WaspSOAPMessage())));
    }

    @Test
    void attachmentsTravelFromEitherHandlerToTheOther() throws Exception {
        byte[] notJpeg = {'n', 'o', 't', 0, 'j', 'p', 'g'};
        data.put("magic1", new AttachmentHelper("mime", notJpeg));
        data.put("magic2", new AttachmentHelper("mime", new byte[] {3}));
        WaspSOAPMessage request = new WaspSOAPMessage();
        new ClientHandler().handleOutput(new Context(request));
        data.clear();
        assertTrue(new ServerHandler().handleInput(new Context(request)));
        assertArrayEquals(notJpeg, (byte[]) data.get("magic1"));
        assertArrayEquals(new byte[] {3}, (byte[]) data.get("magic2"));

        WaspSOAPMessage response = new WaspSOAPMessage();
        new ServerHandler().handleOutput(new Context(response));
        data.clear();
        assertTrue(new ClientHandler().handleInput(new Context(response)));
        assertArrayEquals(notJpeg, ((AttachmentHelper) data.get("magic1")).getData());
        assertArrayEquals(new byte[] {3}, ((AttachmentHelper) data.get("magic2")).getData());
    }

    @Test
    void clientHandlerReadsTheResponsesAttachmentsAndHeaders() throws Exception {
        data.put("XML_HEADERS", "<EDEV_SOAP_HEADERS><old/></EDEV_SOAP_HEADERS>");
        assertTrue(new ClientHandler().handleInput(new Context(incoming())));
        assertArrayEquals(new byte[] {1, 2, 3}, ((AttachmentHelper) data.get("magic1")).getData());
        assertArrayEquals(new byte[] {4}, ((AttachmentHelper) data.get("magic2")).getData());
        assertEquals("2", data.get("magic_attachments_size"));
        assertEquals("<EDEV_SOAP_HEADERS><h:Token xmlns:h=\"urn:h\">abc</h:Token><h:Lang xmlns:h=\"urn:h\">en</h:Lang>"
                + "</EDEV_SOAP_HEADERS>", data.get("XML_HEADERS"));

        data.clear();
        assertTrue(new ClientHandler().handleInput(new Context(new WaspSOAPMessage())));
        assertTrue(data.get("magic_attachments_size") == null && data.get("XML_HEADERS") == null);
    }
}
