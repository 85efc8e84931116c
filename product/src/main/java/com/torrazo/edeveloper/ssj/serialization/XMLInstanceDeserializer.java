package com.torrazo.edeveloper.ssj.serialization;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.namespace.QName;

import org.idoox.util.RuntimeWrappedException;
import org.idoox.wasp.Context;
import org.idoox.wasp.serialization.DeserializationChain;
import org.idoox.wasp.serialization.DeserializationContext;
import org.idoox.wasp.serialization.SchemaContext;
import org.idoox.wasp.serialization.XMLDeserializer;
import org.idoox.xml.Token;
import org.idoox.xml.Tokenizer;
import org.idoox.xml.TokenizerFactory;
import org.idoox.xml.schema.Member;
import org.idoox.xml.schema.Schema;
import org.idoox.xml.schema.Type;

/**
 * XML deserializer to deserialize 'XML instance' (which complies with a given schema) as a Java object.
 * The object should be well known to the XML schema.
 */
public class XMLInstanceDeserializer {
	private static TokenizerFactory tokenizerFactory;
	private DeserializationContext deserializationContext;
	private Schema schema;
	private static QName anyType= new QName ("http://www.w3.org/2001/XMLSchema", "anyType");
	
	static {
		try {
			tokenizerFactory = (TokenizerFactory)Context.getInstance("org.idoox.xml.TokenizerFactory");
		} catch (Exception ex) {
			throw new RuntimeWrappedException(ex);
		}
	}
	
	public XMLInstanceDeserializer(String xmlSchema) throws Exception {
		this(xmlSchema, ClassLoader.getSystemClassLoader());
	}
	
	/*
	 * @param xmlSchema - XML schema that declare the XML document allowed for deserialization 
	 */
	public XMLInstanceDeserializer(String xmlSchema, ClassLoader classLoader) throws Exception {
		this.schema = Helper.parseSchemas(xmlSchema);		
		this.deserializationContext = Helper.serializationRepository.createDeserializationContext(null /*input stream*/, null /*catalog*/);
		this.deserializationContext.setClassLoader(classLoader); 
		this.deserializationContext.setSchema(schema, true);
	}
	
	/**
	 * Deserialize a XML document which is accepted by the predefined schema.
	 * 
	 * @param xmlDocument a XML document that complies with the given schema
	 * @param classes an array that describe the XML document. Each array item should hold a class that an XML equivalent
	 * @return Object[] an array of objects, each an instance of a Java class that describe a specific XML valid element
	 */
	public Object[] deserialize(String xmlDocument, Class[] classes) throws Exception {
		return deserialize(new ByteArrayInputStream(xmlDocument.getBytes("UTF-8")), classes);
	}
	
	/**
	 * Deserialize a XML document which is accepted by the predefined schema.
	 * 
	 * @param xmlDocument a XML document that complies with the given schema
	 * @param cls class equivalent to a top XML element found in the XML document (should be a single top element)
	 * @return Object an instance of a Java class that describe a specific XML element
	 */
	public Object deserialize(String xmlDocument, Class cls) throws Exception {
			Class[] cls1 = {cls};
			return deserialize(new ByteArrayInputStream(xmlDocument.getBytes("UTF-8")), cls1)[0];
	}
	
	/**
	 * Deserialize a XML document which is accepted by the predefined schema.
	 * 
	 * @param inputStream a stream to hold the XML document that complies with the given schema
	 * @param classes an array that describe the XML document. Each array item should hold a class that an XML equivalent
	 * @return Object[] an array of objects, each an instance of a Java class that describe a specific XML valid element
	 */
	public Object[] deserialize(InputStream inputStream, Class[] classes) throws Exception {
		Tokenizer tokenizer = tokenizerFactory.getTokenizer(inputStream);
		return deserialize(tokenizer, classes);
	}

	private Object[] deserialize(Tokenizer tokenizer, Class[] classes) throws Exception {
		tokenizer.next();
		Object[] objects = new Object[classes.length];
		
		Token token = new Token(); 
        if (tokenizer.currentState() != 2) { 
			System.err.println("Error: Unknown position!");
		}
		for (int i=0; i < classes.length; ++i) {
			tokenizer.readToken(token);
			
			Type schemaType = null;
			if (classes[i] != null) schemaType =  deserializationContext.getSchema().getSchemaType(classes[i].getName());
			if (schemaType == null) schemaType = deserializationContext.getSchemaType(anyType);
			
			SchemaContext.State oldContext = deserializationContext.putSchemaConstruct(new Member(new QName(token.getNamespace(), token.getLocalName()), schemaType));
			DeserializationChain deserializationChain = deserializationContext.getDeserializationChain(classes[i]);
			XMLDeserializer deserializer = (XMLDeserializer)deserializationChain.getNextDeserializerAs("systinet:xmlser/1.0");
			Class cls = (classes[i] != null ? classes[i] : Object.class);
			objects[i] = deserializer.deserialize(tokenizer, token, cls, deserializationContext, deserializationChain);
			deserializationContext.releaseDeserializationChain(deserializationChain);
			deserializationContext.leave(oldContext);
			tokenizer.next();
		}
		tokenizerFactory.releaseTokenizer(tokenizer);
		return objects;
	}
}
