/*
 * Stand-in for the SSJ server runtime (a host product that no registry serves): its SOAP message, a SAAJ message (the SAAJ implementation from Maven Central) that also carries the attachment type (MIME or DIME).
 * As in that runtime, the content of any attachment part is a stream of the part's bytes.
 */
package org.systinet.wasp.soap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import com.sun.xml.messaging.saaj.soap.AttachmentPartImpl;

public class WaspSOAPMessage extends SOAPMessage {
    private final SOAPMessage message;
    private String attachmentType = "multipart/related";

    public WaspSOAPMessage() throws SOAPException {
        message = MessageFactory.newInstance().createMessage();
    }

    public void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    @Override
    public String getContentDescription() {
        return message.getContentDescription();
    }

    @Override
    public void setContentDescription(String description) {
        message.setContentDescription(description);
    }

    @Override
    public SOAPPart getSOAPPart() {
        return message.getSOAPPart();
    }

    @Override
    public SOAPHeader getSOAPHeader() throws SOAPException {
        return message.getSOAPHeader();
    }

    @Override
    public SOAPBody getSOAPBody() throws SOAPException {
        return message.getSOAPBody();
    }

    @Override
    public void removeAllAttachments() {
        message.removeAllAttachments();
    }

    @Override
    public int countAttachments() {
        return message.countAttachments();
    }

    @Override
    public Iterator getAttachments() {
        return message.getAttachments();
    }

    @Override
    public Iterator getAttachments(MimeHeaders headers) {
        return message.getAttachments(headers);
    }

    @Override
    public void removeAttachments(MimeHeaders headers) {
        message.removeAttachments(headers);
    }

    @Override
    public AttachmentPart getAttachment(SOAPElement element) throws SOAPException {
        return message.getAttachment(element);
    }

    @Override
    public void addAttachmentPart(AttachmentPart part) {
        message.addAttachmentPart(part);
    }

    @Override
    public AttachmentPart createAttachmentPart() {
        return new AttachmentPartImpl() {
            /** Content given as a stream is kept as the raw bytes of the part, whatever its MIME type. */
            @Override
            public void setContent(Object content, String contentType) {
                if (!(content instanceof InputStream)) {
                    super.setContent(content, contentType);
                    return;
                }
                try {
                    setRawContent((InputStream) content, contentType);
                } catch (SOAPException e) {
                    throw new IllegalArgumentException(e);
                }
            }

            // Unlike the stock SAAJ part, which gives a String for text/plain and a Source for XML
            // types, this part gives the raw stream of its bytes from getRawContent() for every
            // content type, including content that was set as a String or a Source.
            @Override
            public Object getContent() throws SOAPException {
                return getRawContent();
            }
        };
    }

    @Override
    public MimeHeaders getMimeHeaders() {
        return message.getMimeHeaders();
    }

    @Override
    public void saveChanges() throws SOAPException {
        message.saveChanges();
    }

    @Override
    public boolean saveRequired() {
        return message.saveRequired();
    }

    @Override
    public void writeTo(OutputStream out) throws SOAPException, IOException {
        message.writeTo(out);
    }
}
