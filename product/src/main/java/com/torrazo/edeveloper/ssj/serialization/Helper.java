/*
 * Keeps one shared serialization repository, fetched from the runtime context when the class
 * loads, and builds a resolved Schema from an XML document at a given location. parseSchemas seeds
 * a new schema parser with the repository's namespace-to-location map. It then takes the document
 * root's first child element as a container and hands each element child of that container to the
 * parser. A failure at class load surfaces as RuntimeWrappedException, and a read or parse failure
 * as SchemaException.
 */
package com.torrazo.edeveloper.ssj.serialization;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.idoox.transport.client.Endpoint;
import org.idoox.util.RuntimeWrappedException;
import org.idoox.wasp.Context;
import org.idoox.wasp.serialization.SerializationRepository;
import org.idoox.xml.schema.Schema;
import org.idoox.xml.schema.SchemaException;
import org.idoox.xml.schema.SchemaFactory;
import org.idoox.xml.schema.SchemaParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helper class to hold a Wasp SerializationRepository to hold the XML namespaces and their locations.
 */
public class Helper {
	/**
	 * Public and static; XMLInstanceSerializer and XMLInstanceDeserializer create their contexts
	 * from it.
	 */
	public static SerializationRepository serializationRepository;
	
	static {
    	try {
    		serializationRepository = (SerializationRepository)Context.getInstance("org.idoox.wasp.serialization.SerializationRepository");
    	} catch (Exception ex) {
    		throw new RuntimeWrappedException(ex);
    	}		
	}

	public static Schema parseSchemas(String xmlSchema) throws SchemaException {
		SchemaFactory parserFactory=(SchemaFactory)Context.getInstance("org.idoox.xml.schema.SchemaFactory");
    	SchemaParser parser=parserFactory.newSchemaParser();
    	parser.setNamespaceLocationMap(serializationRepository.getNamespaceLocationMap(null /*inpurStream*/, null /*Catalog*/));
    	
    	// xmlSchema is the location (URI) of the schema document
    	if(xmlSchema!=null) {
    		try {
    			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    			dbf.setValidating(false);
    			dbf.setNamespaceAware(true);
    			DocumentBuilder db = dbf.newDocumentBuilder();
    			Document doc = db.parse(xmlSchema);
    			Element docElement=doc.getDocumentElement();
    			// use the first child element of the root as the container of the schemas
       			Node child = docElement.getFirstChild();
       			// If the root has no element child, docElement stays the root and the root's own
       			// children are parsed; for <a><b><x/><y/></b></a>, x and y reach the parser.
       			while (child != null) {
       				if (child instanceof Element) {
       					docElement = (Element)child;
       					break;
       				}
       				child = child.getNextSibling();
       			}
    			Endpoint endpoint =new Endpoint(xmlSchema);
    			
    			// go through the parsed XML
    			child = docElement.getFirstChild();
    			while (child != null) {
    				if (child instanceof Element) {
    					Element elm =  (Element)child;
    					parser.parse(elm, endpoint);
    				}
    				child = child.getNextSibling();
    			}   			
    		}
    		catch(Exception ex) {
    			// The new SchemaException carries the cause only as text, so the stack trace is
    			// printed here before it is lost.
    			ex.printStackTrace();
    			throw new SchemaException("The schema at " + xmlSchema + " can not be read: " + ex);
    		}
    	}
		
		// resolve runs once, after every element has been given to the parser, and getSchema
		// returns the combined result.
		parser.resolve();    	
		return parser.getSchema();
	}	
}
