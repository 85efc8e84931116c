/*
 * Moves attachments and extra SOAP header elements between the WASP call context's data map and
 * the SOAP message. On output, each AttachmentHelper stored under "magic1", "magic2", … becomes an
 * attachment, and the children of an EDEV_SOAP_HEADERS document held in "XML_HEADERS" are copied
 * into the SOAP header. On input the reverse happens: each attachment's bytes are wrapped in a new
 * AttachmentHelper under the same numbered keys, the count goes in "magic_attachments_size", and
 * the header children are serialized back into an EDEV_SOAP_HEADERS string under "XML_HEADERS".
 * The two directions meet only through that map, reached via Current.getCallContext(), so the key
 * names and wrapper element must match on both sides. Failures surface as a JAXRPCException.
 */
package com.torrazo.edeveloper.ssj.handler;

import com.torrazo.edeveloper.ssj.utils.AttachmentHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPHeader;

import org.apache.ws.util.SaajUtils;
import org.apache.ws.util.helper.Saaj2StringConverter;
import org.systinet.wasp.handler.WaspGenericHandler;
import org.systinet.wasp.soap.WaspSOAPMessage;
import org.systinet.wasp.webservice.CallContext;
import org.systinet.wasp.webservice.Current;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ClientHandler extends WaspGenericHandler {
	@Override
	public boolean handleOutput(MessageContext context) {
		try {
			// add Attachments.
			CallContext ctx = Current.getCallContext();
			Map ctxData = ctx.getContextData();
			int index = 1;
			AttachmentHelper attachHlp;
			SOAPMessageContext messageContext = (SOAPMessageContext) context;
			// Keys are tried as magic1, magic2, … and the loop stops at the first missing one, so
			// with magic1 and magic3 set only magic1 is attached. A value that is not an
			// AttachmentHelper makes the cast throw, and that ends as a JAXRPCException.
			while( (attachHlp = (AttachmentHelper) ctxData.get(new String("magic" + index))) != null) {
				// assign the message variable.
				WaspSOAPMessage msg = (WaspSOAPMessage)messageContext.getMessage();
				String attType = attachHlp.getType();
				// The attachment type is set on the whole message on every pass, so the last
				// helper's type wins; a type other than dime or mime leaves the message's current
				// setting.
				if(attType.equalsIgnoreCase("dime"))
					msg.setAttachmentType("application/dime");
				else if(attType.equalsIgnoreCase("mime"))
					msg.setAttachmentType("multipart/related");
				// create the attachment.
				AttachmentPart ap2 = msg.createAttachmentPart();

				// Every attachment gets the content type image/jpeg, whatever the helper's type
				// is.
				ap2.setContent(attachHlp.getInputputStream(), "image/jpeg");
				// save attachment.
				msg.addAttachmentPart(ap2);
				
				index++;
			}
			// add XML headers.
			SOAPHeader header = messageContext.getMessage().getSOAPPart().getEnvelope().getHeader();
			// Headers are only added when the envelope already has a header element; otherwise
			// XML_HEADERS is ignored.
			if (header != null) {
				String xmlHeader = (String) ctxData.get("XML_HEADERS");
				if ((xmlHeader != null) && (xmlHeader.length() != 0)) {
					DocumentBuilderFactory factory1 = DocumentBuilderFactory.newInstance();
					factory1.setNamespaceAware(true);

					// Parsing the xml header to get the DOM document.
					DocumentBuilder parser = factory1.newDocumentBuilder();
					// external entities are not resolved.
					parser.setEntityResolver(new EntityResolver() {
						public InputSource resolveEntity(String publicId, String systemId) {
							// Every external entity resolves to empty text, so the parser reads no
							// external DTD or entity content named in the header string.
							return new InputSource(new StringReader(""));
						}
					});
					InputStream inXmlHeader = new ByteArrayInputStream(xmlHeader.getBytes());
					Document doc = parser.parse(inXmlHeader);

					// getElementsByTagName searches the whole document including the root, so the
					// first EDEV_SOAP_HEADERS element found anywhere is used.
					Node node = doc.getElementsByTagName("EDEV_SOAP_HEADERS").item(0);
					if (node == null)
						throw new Exception( "The root element of the 'headers variable' must be 'EDEV_SOAP_HEADERS'");
					
					node = node.getFirstChild();

					// Running over all elements and adding to SOAP headers.
					while (node != null) {
						// Only element children are copied, so whitespace text and comments
						// between them are skipped, and a null conversion result is dropped.
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							SOAPElement se = SaajUtils.toSOAPElement((Element) node);
							if (se != null) header.addChildElement(se);
						}
						node = node.getNextSibling();
					}
					// xml header action > END.
				}
			}
			return true;
		} catch (JAXRPCException e) {
			// Stack traces are printed here, unlike in handleInput; a JAXRPCException is rethrown
			// as it is and any other exception is wrapped in one.
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new JAXRPCException(e);
		}
	}

	@Override
	public boolean handleInput(MessageContext context) {
		try {
			SOAPMessageContext messageContext = (SOAPMessageContext) context;
			Iterator iter = messageContext.getMessage().getAttachments();
			int size;
			int index = 1;

			Map ctxData = null;

			// retrieve the attachments.
			CallContext ctx = Current.getCallContext();
			ctxData = ctx.getContextData();
			// The earlier value is dropped first, so after this method the key reflects only this
			// message's header children.
			ctxData.remove("XML_HEADERS");

			while(iter.hasNext()) {
				AttachmentPart obj = (AttachmentPart)iter.next();

				size = obj.getSize();
				InputStream input = (InputStream)obj.getContent();

				// The whole attachment is copied into a byte array of getSize() bytes and wrapped
				// with a null type.
				byte[] attch = new byte[size];

				input.readNBytes(attch, 0, size);
				AttachmentHelper attachHlp = new AttachmentHelper(null, attch);
				ctxData.put(new String("magic" + index), attachHlp);
				index++;
			}

			// With two attachments they land under magic1 and magic2 and index ends at 3, so
			// magic_attachments_size becomes "2"; with none, the key is not written.
			if(index > 1)
				ctxData.put(new String("magic_attachments_size"), new String(String.valueOf(index-1)));

			// XML headers action
			SOAPHeader header = messageContext.getMessage().getSOAPPart().getEnvelope().getHeader();
			if (header != null) {
				// Each header child is serialized without indentation and appended inside an
				// EDEV_SOAP_HEADERS wrapper, the same element handleOutput looks for.
				String XmlHeader = "<EDEV_SOAP_HEADERS>";
				boolean isExist = false;

				Iterator it = header.getChildElements();
				while (it.hasNext()) {
					isExist = true;
					Saaj2StringConverter s2c = new Saaj2StringConverter();
					s2c.setIndentString(null);
					String headerNode = s2c.toString((javax.xml.soap.Node) it.next());
					// Newlines next to angle brackets are removed, e.g. "<a>\n<b/>\n</a>" becomes
					// "<a><b/></a>"; newlines elsewhere in text stay.
					XmlHeader += headerNode.replaceAll("\n<", "<").replaceAll("<\n", "<").replaceAll("\n>", ">").replaceAll(">\n", ">");
				}
				XmlHeader += "</EDEV_SOAP_HEADERS>";

				// set the XML headers in the context.
				if (XmlHeader != null && isExist) ctxData.put("XML_HEADERS", XmlHeader);
			}

			return true;
		} catch (JAXRPCException e) {
			throw e;
		} catch (Exception e) {
			throw new JAXRPCException(e);
		}
	}
}
