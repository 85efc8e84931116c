/*
 * Moves SOAP attachments and headers between the server-side message and the call context's data
 * map. On input, each attachment's bytes go in the map under magic1, magic2 and so on, in the
 * message's order, and all header child elements are joined into one EDEV_SOAP_HEADERS-wrapped
 * string stored under XML_HEADERS. On output, the same keys are read back: attachments are added
 * until the first missing magicN key, and the XML_HEADERS string is parsed and its element
 * children appended to the response header. The two methods share state only through that map.
 */
package com.torrazo.edeveloper.ssj.handler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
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
import javax.xml.soap.SOAPHeaderElement;

import org.apache.ws.util.SaajUtils;
import org.apache.ws.util.helper.Saaj2StringConverter;
import org.systinet.wasp.handler.WaspGenericHandler;
import org.systinet.wasp.soap.WaspSOAPMessage;
import org.systinet.wasp.webservice.CallContext;
import org.systinet.wasp.webservice.Current;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This handler refer to SOAP message on the server side only.
 * This handler is used to pass the headers and attachments through the CallContext. 
 * The attachments are passed as byte[] type.
 * The headers are passed as XML served by the attribute 'XML_HEADERS'.
 */
public class ServerHandler extends WaspGenericHandler {
    
    /**
     * Returns true so processing continues; any failure that is not already a JAXRPCException,
     * such as an I/O error while reading an attachment, is rethrown wrapped in one.
     */
    public boolean handleInput(MessageContext context) {
        try {
        	// read the attachments into the call context
            SOAPMessageContext sctx = (SOAPMessageContext)context;
			CallContext ctx = Current.getCallContext(); 
			Map mp = ctx.getContextData();
			Iterator itr=sctx.getMessage().getAttachments();
		    // Numbering starts at 1 so the first attachment lands under magic1, which is where
		    // handleOutput starts its lookup.
		    int i=1;
			while(itr.hasNext())
    		{
    			AttachmentPart ap = (AttachmentPart)itr.next();
    			int size = ap.getSize();
    			InputStream is=(InputStream)ap.getContent();
    			// The buffer is sized from getSize(), so the reported attachment size sets how
    			// many bytes are requested from the stream.
    			byte[] b = new byte[size];
    			is.readNBytes(b, 0, size);
    			String key = new String("magic"+i++);
    				
    			mp.put(key, b);
    		} // while
		    
		    // Collect the headers.
		    SOAPHeader header = sctx.getMessage().getSOAPPart().getEnvelope().getHeader();
		    if (header != null) {
			    String xmlHeaders = "<EDEV_SOAP_HEADERS>";
				int sz = 0;
				Iterator itr2 = header.getChildElements();
				while (itr2.hasNext()) {
				    // sz marks that at least one header element was seen; a header that is present
				    // but has no children stores no XML_HEADERS entry.
				    sz = 1;
				    SOAPHeaderElement headerElement = (SOAPHeaderElement)itr2.next();
				    Saaj2StringConverter converter = new Saaj2StringConverter();
					xmlHeaders+=converter.toString(headerElement);
				}
				xmlHeaders += "</EDEV_SOAP_HEADERS>";
			  	if (xmlHeaders != null && sz != 0) mp.put("XML_HEADERS", xmlHeaders);
		    } // if (header != null)
    	}     
    	catch(JAXRPCException jaxEx) {
    		throw jaxEx;
    	}
    	catch(Exception ex){
    		throw new JAXRPCException(ex);
    	}
        return true;
    }
      
    /**
     * Keys are probed as magic1, magic2 and so on until one is missing, so with magic1 and magic3
     * set, only magic1 is sent.
     */
    public boolean handleOutput(MessageContext context) {

    	try {
    		CallContext ctx = Current.getCallContext();
    		SOAPMessageContext sctx = (SOAPMessageContext)context;
    		WaspSOAPMessage soapMessage = (WaspSOAPMessage)sctx.getMessage();
    		Map mp=ctx.getContextData();
    		int i=1;
    		byte[] att = null;		
    		String attType = (String)mp.get("attType");
    		while ((att = (byte[])mp.get(new String("magic"+i))) != null) {
   				// The check sits inside the loop, so DIME is set only when attType equals dime
   				// (ignoring case) and at least one attachment exists.
   				if (attType != null && attType.equalsIgnoreCase("dime")) {
    				soapMessage.setAttachmentType("application/dime"); // set the attachment's type to DIME.
    			}
   				// add the attachment
    			AttachmentPart handlerAttachmentPart = soapMessage.createAttachmentPart();
    			ByteArrayInputStream bis = new ByteArrayInputStream(att);
    			// Every attachment gets the content type image/jpeg, whatever its bytes hold.
    			handlerAttachmentPart.setContent(bis, "image/jpeg");
   				soapMessage.addAttachmentPart(handlerAttachmentPart);
	    		++i;
    		}  // while (attachments)
    		    		
    		// Add the headers (if exist).
	        SOAPHeader header = soapMessage.getSOAPPart().getEnvelope().getHeader();
	        // XML_HEADERS is used only when the outgoing envelope already has a header; otherwise
	        // it is ignored.
	        if (header != null) {
		        String headers = (String)mp.get("XML_HEADERS");
		        if (headers != null && headers.length() != 0) {
			       	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();	
			        dbf.setNamespaceAware(true);
			    	DocumentBuilder builder = dbf.newDocumentBuilder();
			    	    			
			    	Document doc = builder.parse(new ByteArrayInputStream(headers.getBytes()));
			    	// The root of the headers document.
			    	Node elm = doc.getElementsByTagName("EDEV_SOAP_HEADERS").item(0);
			    	// The required root matches the wrapper handleInput builds; a string without
			    	// it fails the call through the outer JAXRPCException wrap.
			    	if (elm == null) throw new Exception("The root element of the 'headers variable' must be 'EDEV_SOAP_HEADERS'"); 
			    	Node currNode = elm.getFirstChild();  
			    	while (currNode != null) {
    					// Text and other non-element nodes between headers are skipped, and
    					// elements that SaajUtils turns into null are dropped.
    					if (currNode.getNodeType() == Node.ELEMENT_NODE) {
    						SOAPElement newHeader = SaajUtils.toSOAPElement((Element)currNode);
    						if (newHeader != null) header.addChildElement(newHeader);
    					}
    					currNode = currNode.getNextSibling();
			    	}
		        }
	        } // if (header != null)
	        
    		return true;   	
	    }     	
	    catch(JAXRPCException jaxEx) {
	    	throw jaxEx;
	    }
	    catch(Exception ex) {
	    	throw new JAXRPCException(ex);
	    }
	}
}
