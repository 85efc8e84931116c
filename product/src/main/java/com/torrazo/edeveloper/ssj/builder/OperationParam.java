package com.torrazo.edeveloper.ssj.builder;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;

import javax.xml.namespace.QName;

/**
 * This class represents a parameter in an operation in the WSDL file and contains all the data of this parameter.
 */
public class OperationParam { 
	//~ Static fields/initializers /////////////////////////////////////////////
	
	//The java types correspondents to the WSDL primitive types list.
	public static final String[] javaTypes = {"java.lang.Boolean", "java.lang.Byte", "java.lang.Short", "java.lang.Integer",
		"java.lang.Long", "java.lang.Character", "java.lang.Float", "java.lang.Double", "java.math.BigInteger", "byte[]",
		"java.lang.String", "java.lang.StringBuffer"};

	//list of simple types
	public static final String[] primitiveTypes = {"boolean", "byte", "short", "int", "long", "char", "float", "double", "biginteger", "bytearray"};
	/**
	 * getJavaLangType pairs primitiveTypes[i] with javaTypes[i] for the first ten entries, for
	 * example "int" with java.lang.Integer. The last two javaTypes entries have no primitive name.
	 */
	public static final int COMPLEX = 0;
	public static final int PRIMITIVE = 1;
	public static final int JAVA_TYPE = 2;
	public static final int PRIMITIVE_HOLDER = 3;
	public static final int DATE = 4;
	public static final int DATE_HOLDER = 5;
	public static final int TIME = 6;
	public static final int TIME_HOLDER = 7;
	public static final String IN_PARAM = "IN";
	public static final String OUT_PARAM = "OUT";
	public static final String INOUT_PARAM = "IN/OUT";
	
	//~ Instance fields ////////////////////////////////////////////////////////

	private String _paramName;//The parameter name
	private String _type;//the type of the parameter (java type/ qualified name)
	private QName  _elem;//if the parameter is complex type, this is QName of this type
	private String _direction;
	/**
	 * Stays COMPLEX until setJavaType classifies the type.
	 */
	private long _objectType = COMPLEX;
	/**
	 * -1 marks a parameter that is not an attachment. The Index tag in the extra XML sets it.
	 */
	private int _index = -1;
	
	//~ Constructors ///////////////////////////////////////////////////////////
	
	/**
	 * This constructor called in case of an attachment
	 */
	public OperationParam() {
	}

	/**
	 * This constructor called from the wsdlParser for creating an OperationParam
	 *  - a parameter in an operation
	 * @param paramName the name of the parameter.
	 * @param typename the java type of the parameter.
	 * @param elem the QName of the complex type if the parameter is complex type.
	 * @param paramDir the direction of the Operation (IN, OUT, IN/OUT)
	 */ 
	public OperationParam(String paramName, String typename, QName elem, 
				String paramDir) {
		_direction = paramDir;
		_elem = elem;
		_type = typename;
		_paramName = paramName;	
	}

	public String getParamName() {
		return _paramName;
	}

	public String getJavaType() {
		return _type;
	}
	
	public QName getElement() {
		return _elem;
	}
	
	public boolean isAttachment() {
		return (_index != -1);
	}

	//the parameter is holder if his Direction is not IN (it is OUT or IN/OUT)
	public boolean isHolder() {
		// _direction must be set first. An attachment without a Direction tag leaves it null.
		return (!_direction.equals(IN_PARAM));		// we don't need to put the holder only if the direction is IN
	}
	
	public boolean isComplexType() {
		return (_objectType == COMPLEX);
	}
	
	public boolean isJavaPrimitiveType() {
		return (_objectType == PRIMITIVE);
	}
	
	public boolean isJavaLangType() {
		return (_objectType == JAVA_TYPE);
	}
	
	public boolean isJavaPrimitiveHolderType(){
		return (_objectType == PRIMITIVE_HOLDER);
	}
	
	public boolean isDateType() {
		return (_objectType == DATE);		
	}
	
	public boolean isDateHolderType() {
		return (_objectType == DATE_HOLDER);		
	}
	
	public boolean isTimeType() {
		return (_objectType == TIME);		
	}
	
	public boolean isTimeHolderType() {
		return (_objectType == TIME_HOLDER);		
	}

	public void setJavaType(String javaType, ExtraDataReader extraDataReader) {
		_type = javaType;
		setObjectType(_type, extraDataReader);
	}

	public void setDirection(String direction) {
		_direction = direction;
	}

	/**
	 * This method returns the java type of the parameter
	 * @param type the type according to the WSDL file.
	 */
	public String getJavaLangType(String type) {
		int i =0;
		if (type == null) {
			type = _type;
		}
		//find the index  of the param in the types list.
		while (i < primitiveTypes.length && type.compareTo(primitiveTypes[i]) != 0) {
			i++;
		}
		// For "int", i stops at 3 and gives java.lang.Integer. Any name not in primitiveTypes runs
		// i to 10 and gives java.lang.String.
		return javaTypes[i];
	}
	
	public int getParamIndex() {
		return _index;
	}
	
	/**
	 * Init Operation Param object data from the extra xml file
	 * @param tag start and end tag
	 * @param value the text between the start and end tag
	 */
	public void setTagValue(String tag, String value, ExtraDataReader extraReader) {
		if (tag.equals("Name")) { 
			_paramName = value;			
		}else if (tag.equals("Index")) { 
			// Index must be a decimal integer. Otherwise parseInt throws and the parse stops.
			_index = Integer.parseInt(value);			
		}else if (tag.equals("Direction")) { 
			_direction = value;
			// IN and OUT get the request and response attachment types. Any other direction, such
			// as IN/OUT, keeps the general type.
			String type = "org.idoox.wasp.types.MessageAttachment";
			if (value.equals(IN_PARAM)) {
				type = "org.idoox.wasp.types.RequestMessageAttachment";
			}else if (value.equals(OUT_PARAM)) { 
				type = "org.idoox.wasp.types.ResponseMessageAttachment";
			}
			// For attachment types this reaches the class lookup in setObjectType. That lookup
			// needs the reader's package and service names, so they should come before Direction
			// in the XML. Otherwise the type stays COMPLEX.
			setJavaType(type, extraReader);
		}		
	}
	
	/**
	 * find the param type in the java types list.
	 * @param className the type according to the WSDL file.
	 */
	private void setObjectType(String className, ExtraDataReader extraReader) {
		//find the index  of the param in the types list.
		for (int i=0; i < primitiveTypes.length; i++) {
			// Primitive names are checked before javaTypes. Both checks are exact and
			// case-sensitive.
			if (className.compareTo(primitiveTypes[i]) == 0) {
				_objectType = PRIMITIVE;
				return;
			}
		}
		//find the index  of the param in the types list.
		for (int i=0; i < javaTypes.length; i++) {
			if (className.compareTo(javaTypes[i]) == 0) {
				_objectType = JAVA_TYPE;
				return;
			}
		}
		// Prefix checks: for example, "javax.xml.rpc.holders.IntHolder" is PRIMITIVE_HOLDER.
		if (className.startsWith("javax.xml.rpc.holders")) {
			_objectType = PRIMITIVE_HOLDER;
		} else if(className.startsWith("org.idoox.wasp.serialization.xsdbuiltin.Date")) {
			_objectType = DATE;
		} else if(className.startsWith("org.idoox.wasp.serialization.xsdbuiltin.Time")) {
			_objectType = TIME;
		} else {
			// we have a custom holder class - we need to find out what type it hold (Time / Date)
			try {
				// Dots in the package become separators. For example, package "a.b" and service
				// "S" give tmpdir + "/a/b/S/bin/".
				String jarsDir = System.getProperty("java.io.tmpdir") + File.separator +
					extraReader.getPackageName().replace('.', File.separatorChar) + "/" + extraReader.getServiceName() + "/bin/";

				URL url[] = new URL[1];
				url[0] = (new File(jarsDir)).toURL();

				URLClassLoader loader = new URLClassLoader(url);

				Class hold = loader.loadClass(className);
				// The holder class must declare a field named value, and that field's type decides
				// between DATE_HOLDER and TIME_HOLDER. Any failure, such as a missing class, a
				// missing field or a null name, is caught and leaves the type COMPLEX.
				Field field = hold.getDeclaredField("value");

				// If the custom holder class is holding one of Wasp's Date/Time class
				if  (field.getType().getName().startsWith("org.idoox.wasp.serialization.xsdbuiltin.Date")) 
						_objectType = DATE_HOLDER;
				else if(field.getType().getName().startsWith("org.idoox.wasp.serialization.xsdbuiltin.Time")) 
						_objectType = TIME_HOLDER;
				loader.close();
			} catch (Exception excp) {}
		}
	}
}
