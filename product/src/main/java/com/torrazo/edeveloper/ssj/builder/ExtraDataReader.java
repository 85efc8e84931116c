/*
 * Reads the extra XML configuration from a byte array in a single SAX pass during construction, so
 * every value is ready once the constructor returns. ExtraDataHandler calls setTagValue with each
 * element's text to fill the service, deployment and SOAP settings. It also fills the operations
 * map with attachment parameters while parsing. After construction the getters only return what
 * parsing stored.
 */
package com.torrazo.edeveloper.ssj.builder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ExtraDataReader {
	//~ Instance fields ////////////////////////////////////////////////////////

	private String _packageName;
	private String _serviceName;
	private String _applicationName;
	private String _jarLocation;
	private boolean _deploy;
	private String _ssjAddress;
	private String _ssjAdminUser;
	private String _ssjAdminPassword;
	private String _soapProtocol;
	private String _bindingEncoding;
	private String _attachmentsType;
	/**
	 * Maps an OPERATION element's first attribute to a HashMap of attachment OperationParams keyed
	 * by Integer index; the handler fills it and the getter returns this same map.
	 */
	private HashMap _operationsList = new HashMap();

	//~ Constructors //////////////////////////////////////////////////////////

	/**
	 * Parse the given extra XML data and keep its values.
	 */
	public ExtraDataReader(byte[] extraDataArg)
	               throws MgSSJException, SAXException {
		try {
			initParser(extraDataArg);
		} catch (IOException fnfExc) {
			// Only an IOException is wrapped here; a SAXException from malformed XML passes to the
			// caller unchanged.
			throw new MgSSJException("The extra XML file not found");
		}
	}

	//~ Methods ///////////////////////////////////////////////////////////////

	/**
	 * Call the parser and the hand made handler (ExtraDataHandler)
	 * to parse the extra XML file.
	 */
	private void initParser(byte[] extraDataArg)
	          throws  IOException,  SAXException {
		XMLReader saxParser = XMLReaderFactory.createXMLReader();
		// do not resolve external entities
		saxParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		ContentHandler extraXMLHandler = new ExtraDataHandler(this);

		saxParser.setContentHandler(extraXMLHandler);
		// The handler calls back setTagValue on this object during parse, so fields are assigned
		// while the constructor is still running.
		saxParser.parse(new InputSource(new ByteArrayInputStream(extraDataArg)));
	}

	public String getApplicationName() {
		return _applicationName;
	}

	public String getAttachmentsType() {
		return _attachmentsType;
	}

	public String getBindingEncoding() {
		return _bindingEncoding;
	}

	public boolean isDeploy() {
		return _deploy;
	}

	public String getJarLocation() {
		return _jarLocation;
	}

	public HashMap getOperationsList() {
		return _operationsList;
	}

	public String getPackageName() {
		return _packageName;
	}

	public String getServiceName() {
		return _serviceName;
	}

	public String getSoapProtocol() {
		return _soapProtocol;
	}

	public String getSsjAddress() {
		return _ssjAddress;
	}

	public String getSsjUser() {
		return _ssjAdminUser;
	}

	public String getSsjPassword() {
		return _ssjAdminPassword;
	}

	/**
	 * Save the text,extracted from the XML file,in the
	 * correct variable according to the start and end
	 * tags.
	 * @param tag start and end tag
	 * @param value the text between the start and end tag
	 */
	public void setTagValue(String tag, String value) {
		// The handler may call this several times for one element as text arrives in pieces, each
		// time with the text gathered so far, so the last call stores the whole value. A tag
		// matching no name changes nothing.
		if (tag.equals("Namespace")) {
			_packageName = value;
		}

		if (tag.equals("ServiceName")) {
			_serviceName = value;			
		} else if (tag.equals("ApplicationName")) {
			_applicationName = value;			
		} else if (tag.equals("JarLocation")) {
			_jarLocation = value;			
		} else if (tag.equals("SSJAddress")) {
			_ssjAddress = value;			
		} else if (tag.equals("SSJAdminUser")) {
			_ssjAdminUser = value;			
		} else if (tag.equals("SSJAdminPassword")) {
			_ssjAdminPassword = value;			
		} else if (tag.equals("Deploy")) {
			// The match is exact and case-sensitive: "0" or "false" give false, while "1", "yes"
			// or "False" all give true.
			if (value.equals("0") || value.equals("false")) {
				value = "false";
			} else
				value = "true";

			_deploy = Boolean.valueOf(value).booleanValue();
		} else if (tag.equals("SoapProtocol")) {
			_soapProtocol = value;			
		} else if (tag.equals("BindingEncoding")) {
			_bindingEncoding = value;			
		} else if (tag.equals("AttachmentsType")) {
			_attachmentsType = value;
		}
	}
}
