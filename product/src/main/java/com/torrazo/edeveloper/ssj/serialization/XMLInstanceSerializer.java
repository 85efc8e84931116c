package com.torrazo.edeveloper.ssj.serialization;

import com.idoox.xml.XmlWriter;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.xml.namespace.QName;

import org.idoox.util.RuntimeWrappedException;
import org.idoox.wasp.Context;
import org.idoox.wasp.serialization.SchemaContext;
import org.idoox.wasp.serialization.SerializationChain;
import org.idoox.wasp.serialization.SerializationContext;
import org.idoox.wasp.serialization.XMLSerializer;
import org.idoox.wasp.tools.java2schema.Java2Schema;
import org.idoox.wasp.tools.java2schema.Java2SchemaFactory;
import org.idoox.xml.TokenWriterFactory;
import org.idoox.xml.schema.Member;
import org.idoox.xml.schema.Schema;
import org.idoox.xml.schema.SchemaException;
import org.idoox.xml.schema.Type;

/**
 * XML serializer to serialize Java object as an XML 'instance' (which complies with a given schema).
 * The object should be well known to the XML schema definition. 
 */
public class XMLInstanceSerializer {
	private static TokenWriterFactory tokenWriterFactory;
	private static Java2Schema java2Schema;

    private final static QName anyType = new QName("http://www.w3.org/2001/XMLSchema", "anyType");
	private Schema schema;
	private SerializationContext context;
	static {
		init();
	}

	
	private static void init()  {
		if (tokenWriterFactory == null || java2Schema == null) {
			try {
				tokenWriterFactory = (TokenWriterFactory)Context.getInstance("org.idoox.xml.TokenWriterFactory");
				java2Schema = Java2SchemaFactory.newJava2Schema();
			} catch (Exception ex) {
				throw new RuntimeWrappedException(ex);
			}
		}
	}
	
	public XMLInstanceSerializer(String xmlSchema) throws SchemaException {
		schema = Helper.parseSchemas(xmlSchema);
		context = Helper.serializationRepository.createSerializationContext(null /*input stream*/, null /*catalog*/);
		context.setSchema(schema, true);
	}

	/**
	 * Serialize the java object as XML document.
	 * 
	 * @param outputStream the output stream that will hold the XML document serialized from the object.
	 * @param o the Java object to be serialized
	 * @param name the qualified name of the wrapping XML document
	 */
	 
	public void serialize(OutputStream outputStream, Object o, QName name) throws Exception {
		XmlWriter tokenWriter = (XmlWriter)tokenWriterFactory.getTokenWriter(outputStream);
		SchemaContext.State oldContext = context.putSchemaConstruct(new Member(name, new Type(anyType, (short) 39)));
		SerializationChain chain = context.getSerializationChain(o.getClass());
		
		XMLSerializer serializer = (XMLSerializer)chain.getNextSerializerAs("systinet:xmlser/1.0");
	    serializer.serialize(tokenWriter, o, context, chain);		
	    context.releaseSerializationChain(chain);
		context.leave(oldContext);
		tokenWriter.flush();
		tokenWriterFactory.releaseTokenWriter(tokenWriter);
	}
	
	/**
	 * Serialize the java object as XML document.
	 * 
	 * @param o the Java object to be serialized
	 * @param localName the local name of the wrapping XML element
	 * @return the XML document serialized from the object
	 */
	public String serialize(Object o, String localName) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
		serialize(bos, o, new QName(localName));
		return bos.toString("UTF-8");
	}

	/**
	 * Serialize the java object as XML document.
	 * 
	 * @param o the Java object to be serialized
	 * @param qname the qualified name of the wrapping XML document
	 * @return the XML document serialized from the object
	 */
	public String serialize(Object o, QName qname) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
		serialize(bos, o, qname);
		return bos.toString("UTF-8");
	}
}
