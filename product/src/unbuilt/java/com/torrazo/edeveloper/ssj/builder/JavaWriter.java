/*
 * Generates the Java source of a web-service wrapper class as text, collecting every line in an
 * in-memory buffer and writing it to one file only when writeToFile runs. Callers write the class
 * prefix, then init, then one addOperation per operation, and finish with writeToFile. Each
 * generated operation builds a request object from its arguments, copies attachments and XML
 * headers out of the call context, executes the request, then copies returned attachments,
 * headers, modified arguments and the return value back. The OperationParam kind of each parameter
 * decides which conversion code is emitted, and _dontSendAttachments carries state from
 * writeOperation to writeAttachments within one operation.
 */
package com.torrazo.edeveloper.ssj.builder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedList;

public class JavaWriter
{
	/**
	 * Opened by the constructor; only writeToFile writes to it and then closes it.
	 */
	private FileOutputStream _outputFile;
	/**
	 * Holds all generated text; every write appends here, and nothing reaches disk before
	 * writeToFile.
	 */
	private StringBuffer _buffer = new StringBuffer();
	/**
	 * Supplies the package name, service name and attachment type that writeOutputParam and
	 * writeReturnedAttachments embed in the output.
	 */
	private ExtraDataReader _extraDataReader;
	private boolean _dontSendAttachments = false;
			
	/**
	 * Opens the output file at once, so an existing file is truncated even if nothing is written
	 * later.
	 */
	public JavaWriter (String javaFileName, ExtraDataReader extraDataReader) throws FileNotFoundException
	{
		try
		{
			_outputFile = new FileOutputStream(javaFileName);
			_extraDataReader = extraDataReader;
		}
		catch (FileNotFoundException e)
		{
			// Rethrows the same exception, so an unwritable path fails here, before any
			// generation.
			throw e;
		}
	}
	
	/**
	 * Inserts the implements clause just before the last "{" of the prefix, e.g. "public class Svc
	 * {" becomes "public class Svc implements org.systinet.wasp.webservice.Initializable {". A
	 * prefix with no "{" gives index -1 and insert throws. The _appName field declared here is set
	 * by the generated init and passed to every generated request.
	 */
	public void writePrefix (String clsPrefix) throws IOException
	{
		StringBuffer sbfClsPrefix = new StringBuffer(clsPrefix);
		sbfClsPrefix.insert(clsPrefix.lastIndexOf("{"), "implements org.systinet.wasp.webservice.Initializable ");		
		writeln(sbfClsPrefix.toString());
		writeln ("String _appName;");
	}
	
	/**
	 * Emits the init and destroy methods required by the Initializable interface added in
	 * writePrefix; init reads the application name from the service configuration into _appName.
	 */
	public void writeInit () throws IOException
	{
		writeln("public void init(org.systinet.wasp.webservice.ServiceInstance serviceInstance)");
		writeln("{");
		writeln("org.idoox.config.Configurable configurable = serviceInstance.getConfigurable();");
		writeln("com.torrazo.edeveloper.ssj.configurable.Conf config = (com.torrazo.edeveloper.ssj.configurable.Conf)configurable.narrow(com.torrazo.edeveloper.ssj.configurable.Conf.class);");
		writeln("com.torrazo.edeveloper.ssj.configurable.User user = config.getUser();");
		writeln("_appName = user.getApplicationName();");
		writeln("}");
		writeln("public void destroy()");
		writeln("{}");
	}
	
	/**
	 * Emission order matters because later generated code uses earlier locals: writeXmap declares
	 * map for ser and deser, writeInitMGrequestAPI declares request, and writeAttachments declares
	 * ctx, ctxData, index and attchmentBuf reused by the header and returned-attachment code.
	 */
	public void addOperation (Operation operation) throws Exception, ClassNotFoundException
	{		
		OperationParam param;		
		LinkedList operationParams = operation.getOperationParams();
		
		// Attachment operations get a signature rebuilt from their params; others reuse the
		// prototype text as is.
		if (operation.isOperationHasAttachment())
			writeOperation(operation);
		else
			writeOperation (operation.getOperationPrototype());
		
		// This try is closed, with its catch, by writeCloseOperation at the end.
		writeTryStatment();
		writeXmap();
		writeInitMGrequestAPI (operation.getProgramName());
		
		// input Parameters
		writeInitInputParams(); 		
		// The param named "response" is the return value, so it adds no request argument; the
		// others are added in list order.
		for (int i = 0; i < operationParams.size(); i++)
		{
			param = (OperationParam)operationParams.get(i);
			
			if (!param.getParamName().equals("response"))
				writeInputParam(param);
		}
		
		writeAttachments();
		writeHeaders();
		addRemoteAddr();
		writeExecuteAPI();
		writeReturnedAttachments();
		writeReturnedHeaders();
		
		//output parameters
		writeInitOutputParams();
		// Passes the position i in the full list, response included, as the index for
		// getModifiedArgument in the generated code.
		for (int i = 0; i < operationParams.size(); i++)
		{
			param = (OperationParam)operationParams.get(i);
			writeOutputParam(param, i);
		}
		writeCloseOperation();
	}
	
	private void writeOperation (String operationPrototype) throws IOException
	{
		// Keeps everything before the first "{" and appends the throws clause, e.g. "public int
		// add(int a, int b) {" becomes "public int add(int a, int b) throws Exception{".
		String prefix = operationPrototype.substring(0, operationPrototype.indexOf("{"));
		String operation;
		operation = prefix + "throws Exception" + "{";
		writeln(operation);	
		// This sets the flag that writeAttachments reads later, so it must run first. It is set
		// again for every operation written by this writer.
		_dontSendAttachments = operation.indexOf("MessageAttachment") != -1;
	}
	
	/**
	 * Rebuilds the header from the prototype and the params. Example: "public Foo get(String a,
	 * Att b) {" is cut at ")" and split on "(" into "public Foo get" and "String a, Att b", whose
	 * comma pieces are "String a" and " Att b". The last param in the list is taken as the return
	 * param.
	 */
	private void writeOperation (Operation operation) throws IOException
	{
		String operationPrototype = operation.getOperationPrototype();		
		operationPrototype = operationPrototype.substring(0, operationPrototype.indexOf(")"));
		String[] paramsPrototype = operationPrototype.split("\\(");
		String paramsValue[] = null;
		if (paramsPrototype.length > 1) 
			paramsValue = paramsPrototype[1].split(",");
		LinkedList operationParams = operation.getOperationParams();
		OperationParam returnParam = (OperationParam)operationParams.getLast();
		StringBuffer operationString = new StringBuffer();
		
		//decide whether return type must be changed.
		//when the returnParam paramIndex is 0, the declared return type is replaced by the return param's Java type.
		if (returnParam.getParamIndex() == 0)
		{
			// Relies on the header being exactly modifier, type and name separated by single
			// spaces; "public Foo get" with a return type Bar becomes "public Bar get(".
			String[] operationPrototypeParts = paramsPrototype[0].split(" ");
			operationPrototypeParts[1] = returnParam.getJavaType() + " ";
			operationString.append (operationPrototypeParts[0] + " " + operationPrototypeParts[1] + operationPrototypeParts[2] + "(");
		}
		else
			operationString.append (paramsPrototype[0] + "(");
		// index walks paramsValue only for params with index 0, which keep their prototype text in
		// order; params with a positive index are written from their Java type and name. The loop
		// stops before the last param, the return param.
		int index = 0;
		for (int i = 0; i < operationParams.size() - 1; i++)
		{
			OperationParam param = (OperationParam)operationParams.get(i);
			
			if (param.getParamIndex() > 0)
				operationString.append (param.getJavaType() + " " + param.getParamName() + ",");
			else
			{
				operationString.append (paramsValue[index] + ",");
				index++;
			}
		}
		// Drops the trailing comma; with no params the last char is "(" and stays.
		if (operationString.charAt(operationString.length() - 1) == ',')
			operationString.deleteCharAt(operationString.length() - 1);
		// Appends ") {" so the string overload finds a "{" to cut at.
		operationString.insert(operationString.length(), ") {");
		
		writeOperation(operationString.toString());
	}
	
	private void writeXmap() throws IOException
	{
		// map becomes a file URL to the mg.xmap resource beside the generated class, and both the
		// serializer and the deserializer are built from it.
		writeln("String className = this.getClass().getName();");
		writeln("String map = \"file://\";");
		writeln("map += this.getClass().getResource(\"mg.xmap\").getFile();");
	}
	
	private void writeInitInputParams() throws IOException
	{
		// These locals are shared by every input param; the 1024-byte buffer is the copy chunk for
		// attachment streams.
		writeln ("com.torrazo.edeveloper.ssj.serialization.XMLInstanceSerializer ser = new com.torrazo.edeveloper.ssj.serialization.XMLInstanceSerializer(map);");
		writeln ("java.io.ByteArrayOutputStream outputStream;");
		writeln ("java.io.InputStream attachmentInputStream;");
		writeln ("java.io.ByteArrayOutputStream attachmentOutputStream = new java.io.ByteArrayOutputStream();");
		writeln ("byte [] buffer = new byte [1024];");
		writeln ("int length;");
	}
	
	/**
	 * Emits code adding exactly one request argument for this param, so argument positions follow
	 * the list order.
	 */
	private void writeInputParam (OperationParam param) throws IOException
	{
		writeEmptyLine();
		writeComment (param.getParamName());
		
		String paramName;
		
		if (param.isComplexType())
		{
			paramName = param.getParamName();
			
			// Non-attachment complex values are serialized to XML under the param's element name
			// and added as a UTF-8 string, or as null; holders serialize their getValue() result.
			if (param.isAttachment() == false)
			{
				writeln ("outputStream = new java.io.ByteArrayOutputStream();");
				
				if (param.isHolder())
					paramName = paramName + ".getValue()";
				writeln ("if (" + paramName + "!= null)");
				writeln ("{");
				writeln ("ser.serialize(outputStream, "+ paramName + "," + "new javax.xml.namespace.QName(\"" + param.getElement().getNamespaceURI() + "\",\"" + param.getElement().getLocalPart() + "\"));");
				writeAddArgumentToStringAPI ("outputStream");
				writeln ("}");
				writeln ("else");
				writeln ("request.addArgument(null);");
			}
			else
			{
				writeTryStatment();
				// The attachment stream is shared, so it is reset before each copy; the attachment
				// data is read to its end and added as one byte array.
				writeln ("attachmentOutputStream.reset();");
				writeln ("attachmentInputStream = (java.io.InputStream)" + paramName + ".getData();");
				writeln ("if (attachmentInputStream != null)");
				writeln ("{");
				writeln ("while ((length = attachmentInputStream.read(buffer)) != -1)");
				writeln ("{");
				writeln ("attachmentOutputStream.write(buffer, 0, length);");
				writeln ("attachmentOutputStream.flush();");
				writeCloseBracket();
				writeln ("attachmentOutputStream.close();");
				writeln ("request.addArgument(attachmentOutputStream.toByteArray());");
				writeCloseBracket();
				writeln ("else");				
				writeln ("request.addArgument(null);");
				writeCloseBracket();
				// A failed read adds null, so the position still receives an argument.
				writeln ("catch (Exception e) {request.addArgument(null);}");
			}
		}
		else if (param.isJavaLangType())
			writeAddArgumentAPI(param.getParamName());
		else if(param.isDateType())  
		{
			// The name suffix keeps each converted local unique per param; dates go through
			// toMagicDate as a Long, times through toMagicTime as an Integer.
			writeln("Long " + param.getParamName() + "MagicDate = com.torrazo.edeveloper.ssj.utils.DateTimeUtils.toMagicDate(" + param.getParamName() + ".toJavaUtilDate());");
			writeAddArgumentAPI (param.getParamName() + "MagicDate");
		}
		else if(param.isDateHolderType()){
			writeln("Long " + param.getParamName() + "MagicDate = com.torrazo.edeveloper.ssj.utils.DateTimeUtils.toMagicDate(" + param.getParamName() + ".value.toJavaUtilDate());");
			writeAddArgumentAPI (param.getParamName() + "MagicDate");					
		}else if(param.isTimeType()){
			writeln("Integer " + param.getParamName() + "MagicTime = com.torrazo.edeveloper.ssj.utils.DateTimeUtils.toMagicTime(" + param.getParamName() + ".toJavaUtilDate());");
			writeAddArgumentAPI (param.getParamName() + "MagicTime");	
		}else if(param.isTimeHolderType()){
			writeln("Integer " + param.getParamName() + "MagicTime = com.torrazo.edeveloper.ssj.utils.DateTimeUtils.toMagicTime(" + param.getParamName() + ".value.toJavaUtilDate());");
			writeAddArgumentAPI (param.getParamName() + "MagicTime");	
		}
		else if (param.isJavaPrimitiveHolderType())
		{
			paramName = param.getParamName();						
			String primitiveType = param.getJavaType(); //get primitive type
			// Strips the package and the last six characters, e.g.
			// "javax.xml.rpc.holders.IntHolder" gives "Int", lowercased to "int" for
			// getJavaLangType.
			primitiveType = primitiveType.substring(primitiveType.lastIndexOf('.') + 1, primitiveType.length() - 6);
			String javaLangType = param.getJavaLangType(primitiveType.toLowerCase());
			
			// BigInteger and byte[] holder values are added as they are; the others are wrapped,
			// e.g. "new java.lang.Integer(count.value)".
			if (javaLangType.equals("java.math.BigInteger") || javaLangType.equals("byte[]")) //pass the holder value as is.
				writeAddArgumentAPI (paramName + ".value");
			else
				writeAddArgumentAPI (new StringBuffer().append ("new ").append (javaLangType).append ("(").append (paramName + ".value").append (")").toString());
		}
		else
		{
			// Any other param is wrapped in a constructor of the type getJavaLangType(null)
			// returns.
			paramName = param.getParamName ();
			String javaLangType = param.getJavaLangType (null);
			writeAddArgumentAPI(new StringBuffer().append ("new ").append (javaLangType).append ("(").append (paramName).append (")").toString());
		}	
	}
	
	private void writeInitOutputParams() throws IOException
	{
		// Declares locals shared by every output param; later code only assigns them.
		writeln ("com.torrazo.edeveloper.ssj.serialization.XMLInstanceDeserializer deser = new com.torrazo.edeveloper.ssj.serialization.XMLInstanceDeserializer(map);");
		writeln ("Class[] objectTypes;");
		writeln ("Object[] returned;");
		writeln ("byte[] magicBlob;");
		writeln ("String str;");
		writeln ("java.io.ByteArrayInputStream inputStream;");
	}
	
	/**
	 * Only params reporting isHolder are handled, so the return value is emitted only if its param
	 * does. A void return just ends the request. Each branch that returns from the generated
	 * method emits endExecute before the return statement.
	 */
	private void writeOutputParam (OperationParam param, int paramIndex) throws Exception, ClassNotFoundException
	{
		if (param.isHolder() == false)
			return;
		if (param.getJavaType().equals("void"))
		{
			writeEndExecuteAPI();
			return ;
		}
		
		writeEmptyLine();
		writeComment (param.getParamName());
		
		boolean isReturnStatment = false;
		
		if (param.getParamName().equals("response"))
			isReturnStatment = true;
		
		if (param.isComplexType())
		{
			String className = param.getJavaType();
			
			//deserialize
			if (isReturnStatment)	//write return parameter statments
			{
				// Return bytes come from a binary value, a null, or a string turned into bytes
				// with the platform default charset.
				writeln ("if (request.getReturnValueType() == com.torrazo.api.Mgrequest.RQ_ATTR_BINARY) ");
				writeln ("magicBlob = (byte [])request.getReturnValue();");
				writeln ("else if (request.getReturnValueType() == com.torrazo.api.Mgrequest.RQ_ATTR_NULL) ");
				writeln ("magicBlob = null;");
				writeln ("else");
				writeln ("{");
				writeln ("str = (String)request.getReturnValue();");
				writeln ("magicBlob = str.getBytes();");
				writeln ("}");
				writeln ("if (magicBlob != null)");
				writeln ("inputStream = new java.io.ByteArrayInputStream(magicBlob);");
				writeln ("else");	
				writeln ("inputStream = null;");				
			}
			else if (param.isAttachment() == true)	//write attachment parameter statments
			{
				// Attachment out-values are read as a byte array with no type check.
				writeln ("magicBlob = (byte [])request.getModifiedArgument(" + paramIndex + ");");
				writeln ("inputStream = new java.io.ByteArrayInputStream(magicBlob);");				
			}
			else	//write parameter that was in and/or out type statments
			{
				writeln ("if (request.getModifiedArgumentsType(" + paramIndex + ") == com.torrazo.api.Mgrequest.RQ_ATTR_BINARY) ");
				writeln ("magicBlob = (byte [])request.getModifiedArgument(" + paramIndex + ");");
				writeln ("else if (request.getModifiedArgumentsType(" + paramIndex + ") == com.torrazo.api.Mgrequest.RQ_ATTR_NULL) ");
				writeln ("magicBlob = null;");
				writeln ("else");
				writeln ("{");
				writeln ("str = (String)request.getModifiedArgument(" + paramIndex + ");");
				writeln ("magicBlob = str.getBytes();");
				writeln ("}");
				
				writeln ("if (magicBlob != null)");
				writeln ("inputStream = new java.io.ByteArrayInputStream(magicBlob);");
				writeln ("else");			
				writeln ("inputStream = null;");
			}
			if (param.isAttachment())
			{
				if (isReturnStatment == false)
				{
					// Out-attachments receive the stream through setData on the holder; a returned
					// attachment gets a new instance of its class.
					writeln (param.getParamName() + ".setData(inputStream);");
				}
				else
				{
					writeEndExecuteAPI();
					writeln (className +  " ret" + param.getParamName() + " = new " + className + "();");
					writeln ("ret" + param.getParamName() + ".setData(inputStream);");
					writeln ("return ret" + param.getParamName() + ";");
				}
			}
			else
			{
				if (isReturnStatment == false)
				{
					// Loads the holder class from the compiled service classes under
					// java.io.tmpdir, built by appending the package path with '.' replaced by '\'
					// and then the service name and "/bin/". The first public setValue method's
					// parameter type becomes the class to deserialize into; without one, the
					// holder class itself is used.
					URL [] BinURL = new URL[1];
					String path = System.getProperty("java.io.tmpdir") + _extraDataReader.getPackageName().replace('.', '\\') + "/" + _extraDataReader.getServiceName() + "/bin/";
					BinURL[0] = new File(path).toURL();
					URLClassLoader loader = new URLClassLoader(BinURL);
					Class cls = loader.loadClass(className);
					Method[] methods = cls.getMethods();
					loader.close();
					for (int j = 0; j < methods.length; j++)
					{
						if (methods[j].getName().equals("setValue"))
						{
							cls = methods[j].getParameterTypes()[0];
							break;
						}	
					}
					// Class.getName gives "[L..." for arrays, so arrays are written as component
					// name plus "[]", e.g. "java.lang.String[]".
					if (cls.isArray())
					{
						Class arrCls = cls.getComponentType();
						className = arrCls.getName() + "[]"; 
					}
					else
						className = cls.getName();
				}
				
				writeln ("if (magicBlob != null)");
				writeln ("{");
				writeln ("objectTypes = new Class[] {" + className + ".class};");
				writeln ("returned = deser.deserialize (inputStream, objectTypes);");
				writeln (className + " ret" + param.getParamName() + " = (" + className + ")returned[0];");
												
				// An out holder gets the value through setValue; a return value ends the request
				// and is returned inside the null check.
				if (isReturnStatment == false)
				{					
					writeln (param.getParamName() + ".setValue(" + "ret" + param.getParamName() + ");");
				}
				else if (isReturnStatment == true)
				{
					writeEndExecuteAPI();
					writeln ("return ret" + param.getParamName() + ";");
				}
				writeln ("}");
				// A complex return whose blob is null falls through to end the request and return null.
				if (isReturnStatment == true)
				{
					writeEndExecuteAPI();
					writeln ("return null;");
				}
			}
		}
		else if (param.isJavaLangType())
		{
			String paramName = param.getParamName();						
			String javaLangType = param.getJavaType();
			
			// getReturnStatment reads a modified argument when given a position and the return
			// value when given -1.
			if (isReturnStatment == false)
			{
				writeln (getReturnStatment (javaLangType, paramName, paramIndex));
			}				
			else if (isReturnStatment == true)
			{
				writeln (getReturnStatment (javaLangType, paramName, -1));
				writeEndExecuteAPI();
				writeln ("return ret" + param.getParamName() + ";");
			}
		}
		else if (param.isJavaPrimitiveHolderType())
		{
			// A primitive holder used as the return value emits nothing here.
			if (isReturnStatment)
				return;
			String primitiveType = param.getJavaType(); //get primitive type
			primitiveType = primitiveType.substring(primitiveType.lastIndexOf('.') + 1, primitiveType.length() - 6).toLowerCase();
			String returnedClassName = param.getJavaLangType(primitiveType);
			writeln (getReturnStatment (returnedClassName, param.getParamName(), paramIndex));
			
			// These types are assigned directly; other wrappers are unboxed, e.g. "intValue()" for
			// "int".
			if (returnedClassName.equals("java.lang.String") || returnedClassName.equals("java.math.BigInteger") 
			 || returnedClassName.equals("byte[]"))
				writeln (param.getParamName() + ".value = ret" + param.getParamName() + ";");
			else
				writeln (param.getParamName() + ".value = ret" + param.getParamName() + "." + primitiveType + "Value();");
		}
		else if (param.isDateHolderType()||param.isDateType()){
			// Dates come back as a Long and are rebuilt with fromMagicDate; the paramIndex suffix
			// keeps local names unique across params.
			if (isReturnStatment ){
				writeln(getReturnStatment("java.lang.Long", param.getParamName(), -1));
				writeln("org.idoox.wasp.serialization.xsdbuiltin.Date retDateInternal = new org.idoox.wasp.serialization.xsdbuiltin.Date(com.torrazo.edeveloper.ssj.utils.DateTimeUtils.fromMagicDate(ret" + param.getParamName() + ".longValue()));");
				writeEndExecuteAPI();
				writeln("return retDateInternal;");
			}
			else {
				writeln(getReturnStatment("java.lang.Long", param.getParamName(), paramIndex));
				writeln("org.idoox.wasp.serialization.xsdbuiltin.Date paramDateInternal" +  String.valueOf(paramIndex) + " = new org.idoox.wasp.serialization.xsdbuiltin.Date(com.torrazo.edeveloper.ssj.utils.DateTimeUtils.fromMagicDate(ret" + param.getParamName() + ".longValue()));");
				writeln(param.getParamName() + ".value =" + "paramDateInternal" + String.valueOf(paramIndex) + ";");
			}
		}else if (param.isTimeHolderType()||param.isTimeType()){
			// Times come back as an Integer and are rebuilt with fromMagicTime.
			if (isReturnStatment ){
				writeln(getReturnStatment("java.lang.Integer", param.getParamName(), -1));
				writeln("org.idoox.wasp.serialization.xsdbuiltin.Time retDateInternal = new org.idoox.wasp.serialization.xsdbuiltin.Time(com.torrazo.edeveloper.ssj.utils.DateTimeUtils.fromMagicTime(ret" + param.getParamName() + "));");
				writeEndExecuteAPI();
				writeln("return retDateInternal;");
			}
			else {
				writeln(getReturnStatment("java.lang.Integer", param.getParamName(), paramIndex));
				writeln("org.idoox.wasp.serialization.xsdbuiltin.Time paramTimeInternal" + String.valueOf(paramIndex) + " = new org.idoox.wasp.serialization.xsdbuiltin.Time(com.torrazo.edeveloper.ssj.utils.DateTimeUtils.fromMagicTime(ret" + param.getParamName() +"));");
				writeln(param.getParamName() + ".value =" + "paramTimeInternal" + String.valueOf(paramIndex) + ";");
			}
		}  else
		{
			// A plain primitive return is read as its wrapper and unboxed, e.g. type "int" returns
			// retX.intValue().
			writeln(getReturnStatment (param.getJavaLangType(param.getJavaType()), param.getParamName(), -1));
			writeEndExecuteAPI();
			writeln ("return ret" + param.getParamName() + "." + param.getJavaType() + "Value();");
		}
	}
	
	/**
	 * Returns a declaration of "ret" plus paramName; -1 reads the return value, any other value
	 * reads that modified argument. For Float and Double return values it also writes two lines to
	 * the buffer itself, so callers must write the result right after calling.
	 */
	private String getReturnStatment (String javaLangType, String paramName, int paramIndex) throws IOException
	{
		if (javaLangType.equals("java.lang.Float"))
		{
			if (paramIndex == -1)
			{
				writeln("Object retObj = request.getReturnValue();");
				// Calling floatValue by reflection accepts any returned object that declares that
				// method, not only a Float.
				writeln("java.lang.reflect.Method m = retObj.getClass().getDeclaredMethod(\"floatValue\", null);");
				String result = "";
				result += javaLangType + " ret" + paramName + " = " + "(java.lang.Float) m.invoke(retObj, null);";
				return result;
			}
			return javaLangType + " ret" + paramName + " = new " + javaLangType + "(((java.lang.Float)request.getModifiedArgument(" + paramIndex + ")).floatValue());";
		} else
		if (javaLangType.equals("java.lang.Double"))
		{
			if (paramIndex == -1)
			{
				writeln("Object retObj = request.getReturnValue();");
				writeln("java.lang.reflect.Method m = retObj.getClass().getDeclaredMethod(\"doubleValue\", null);");
				String result = "";
				result += javaLangType + " ret" + paramName + " = " + "(java.lang.Double) m.invoke(retObj, null);";
				return result;
			}
			return javaLangType + " ret" + paramName + " = new " + javaLangType + "(((java.lang.Double)request.getModifiedArgument(" + paramIndex + ")).doubleValue());";
		} else
		if (javaLangType.equals("java.lang.Long"))
		{
			// Long, Integer and BigInteger go through NumericUtils conversion rather than a cast.
			if (paramIndex == -1)
				return javaLangType + " ret" + paramName + " = com.torrazo.edeveloper.ssj.utils.NumericUtils.ForceConversionToLong (request.getReturnValue());";
			return javaLangType + " ret" + paramName + " = com.torrazo.edeveloper.ssj.utils.NumericUtils.ForceConversionToLong (request.getModifiedArgument(" + paramIndex + "));";
		} else
		if (javaLangType.equals("java.lang.Integer"))
		{
			if (paramIndex == -1)
				return javaLangType + " ret" + paramName + " = com.torrazo.edeveloper.ssj.utils.NumericUtils.ForceConversionToInteger (request.getReturnValue());";
			return javaLangType + " ret" + paramName + " = com.torrazo.edeveloper.ssj.utils.NumericUtils.ForceConversionToInteger (request.getModifiedArgument(" + paramIndex + "));";
		} else
		if (javaLangType.equals("java.lang.Short"))
		{
			// Short values are read as Integer and narrowed with shortValue.
			if (paramIndex == -1)
				return javaLangType + " ret" + paramName + " = new " + javaLangType + "(((java.lang.Integer)request.getReturnValue()).shortValue());";
			return javaLangType + " ret" + paramName + " = new " + javaLangType + "(((java.lang.Integer)request.getModifiedArgument(" + paramIndex + ")).shortValue());";
		} else
		if (javaLangType.equals("java.lang.Boolean"))
		{
			if (paramIndex == -1)
				return javaLangType + " ret" + paramName + " = new " + javaLangType + "(((java.lang.Boolean)request.getReturnValue()).booleanValue());";
			return javaLangType + " ret" + paramName + " = new " + javaLangType + "(((java.lang.Boolean)request.getModifiedArgument(" + paramIndex + ")).booleanValue());";
		} else
		if (javaLangType.equals("java.math.BigInteger"))
		{
			if (paramIndex == -1)
				return javaLangType + " ret" + paramName + " = com.torrazo.edeveloper.ssj.utils.NumericUtils.ForceConversionToBigInteger (request.getReturnValue());";
			return javaLangType + " ret" + paramName + " = com.torrazo.edeveloper.ssj.utils.NumericUtils.ForceConversionToBigInteger (request.getModifiedArgument(" + paramIndex + "));";
		} else
		if (javaLangType.equals("java.lang.String")) 
		{
			if (paramIndex == -1)											
				return getStringReturnstatments (javaLangType, paramName);			
			return javaLangType + " ret" + paramName + " = (" + javaLangType + ")request.getModifiedArgument(" + paramIndex + ");";
		}
		// Types not matched above, such as byte[], use the byte-array statements for a return
		// value and a plain cast for a modified argument.
		if (paramIndex == -1)											
			return getByteArrayReturnstatments (javaLangType, paramName);			
		return javaLangType + " ret" + paramName + " = (" + javaLangType + ")request.getModifiedArgument(" + paramIndex + ");";		
	}
	
	/**
	 * Builds the statements as one line; binary data becomes a String with the default charset and
	 * a null return value becomes an empty string.
	 */
	private String getStringReturnstatments (String classType, String paramName)
	{
		String result = classType + " ret" + paramName + " = null;";
		result += "if (request.getReturnValueType() == com.torrazo.api.Mgrequest.RQ_ATTR_BINARY) ";
		result += "ret" + paramName + " = new String((byte [])request.getReturnValue());";
		result += "else if (request.getReturnValueType() == com.torrazo.api.Mgrequest.RQ_ATTR_NULL) ";
		result += "ret" + paramName + " = new String(\"\");";
		result += "else";
		result += "{";
		result += "ret" + paramName + " = (String)request.getReturnValue();";
		result += "}";
		return result;
	}
	/**
	 * Binary values are cast to bytes and string values converted with getBytes.
	 */
	private String getByteArrayReturnstatments (String classType, String paramName)
	{
		String result = classType + " ret" + paramName + " = null;";
		result += "if (request.getReturnValueType() == com.torrazo.api.Mgrequest.RQ_ATTR_BINARY) ";
		result += "ret" + paramName + " = (byte [])request.getReturnValue();";
		result += "else if (request.getReturnValueType() == com.torrazo.api.Mgrequest.RQ_ATTR_NULL) ";
		result += "ret" + paramName + " = (byte [])request.getReturnValue();";
		result += "else";
		result += "{";
		result += "ret" + paramName + " = ((String)request.getReturnValue()).getBytes();";
		result += "}";
		return result;
	}
	private void writeInitMGrequestAPI (String programName) throws IOException
	{
		writeln("com.torrazo.api.Mgrequest request = null;");		
		
		// The program name is embedded as a string literal, and the flags named WAIT, RET_VAL,
		// HTTP and WEBS are combined with bitwise OR.
		String str = "request = new com.torrazo.api.Mgrequest (_appName, " + "\"" + programName + "\"" + ", com.torrazo.api.Mgrequest.RQ_USE_DEFAULT_PRIORITY, com.torrazo.api.Mgrequest.RQ_REQ_FLAG_WAIT | com.torrazo.api.Mgrequest.RQ_REQ_FLAG_RET_VAL | com.torrazo.api.Mgrequest.RQ_REQ_FLAG_HTTP | com.torrazo.api.Mgrequest.RQ_REQ_FLAG_WEBS, \"\", \"\", null, 0 ,0);";
		writeln(str);
	}
	
	/**
	 * Reads byte arrays stored in the context under "magic1", "magic2" and so on until the first
	 * missing key, so with magic1 and magic3 only magic1 is read. Each entry is removed even when
	 * the flag suppresses sending it.
	 */
	private void writeAttachments() throws IOException
	{
		writeln("org.systinet.wasp.webservice.CallContext ctx = org.systinet.wasp.webservice.Current.getCallContext();");
		writeln("java.util.Map ctxData = ctx.getContextData();");
		writeln("int index = 1;");
		writeln("byte[] attchmentBuf;");
		writeln("while ((attchmentBuf = (byte[])ctxData.get(new String(\"magic\" + index))) != null)");
		writeln("{");
		if (!_dontSendAttachments)
			writeln("request.addAttachment(attchmentBuf);");
		writeln("Object o = ctxData.remove(new String(\"magic\" + index));");
		writeln("index++;");
		writeln("}");
	}
	
	private void writeHeaders() throws IOException
	{
		// Moves the XML_HEADERS string from the context into the request, removing it from the
		// context.
		writeln ("String xmlHeaders = (String)ctxData.get(\"XML_HEADERS\");");
		writeln ("if (xmlHeaders != null)");
		writeln ("{");
		writeln ("ctxData.remove(\"XML_HEADERS\");");
		writeln ("request.addHeaders(xmlHeaders);");
		writeln ("}");
	}
	
	private void writeReturnedHeaders() throws IOException
	{
		// Reuses xmlHeaders declared by writeHeaders, so it must be emitted after it and after
		// execute.
		writeln ("xmlHeaders = request.getHeaders();");
		writeln ("if (xmlHeaders != null)");
		writeln ("{");
		writeln ("ctxData.put(\"XML_HEADERS\", xmlHeaders);");
		writeln ("}");
	}
	private void writeExecuteAPI() throws IOException
	{
		writeln("boolean successful = request.execute();");
	}
	
	private void writeReturnedAttachments() throws IOException
	{
		writeln("ctx = org.systinet.wasp.webservice.Current.getCallContext();");
		writeln("ctxData = ctx.getContextData();");
		// Records the attachment type from _extraDataReader as a string literal in the generated
		// code.
		writeln("ctxData.put(new String(\"attType\") ,\"" + _extraDataReader.getAttachmentsType() + "\");");
		writeln("index = 1;");
		// Returned attachments are stored under keys numbered again from 1.
		writeln("while ((attchmentBuf = (byte[])request.getNextAttachment()) != null)");
		writeln("{");
		writeln("ctxData.put(new String(\"magic\" + index) , attchmentBuf);");
		writeln("index++;");
		writeln("}");
	}
	
	private void addRemoteAddr() throws IOException
	{
		// Passes the client address of the current transport connection to the request.
		writeln("org.idoox.transport.server.ServerConnection sc = (org.idoox.transport.server.ServerConnection)org.systinet.wasp.webservice.Current.getCallContext().getContextData().get(org.systinet.wasp.webservice.CallContext.TRANSPORT_CONNECTION);");
		writeln("String clientAddress = sc.getClientAddress();");
		writeln("request.setRemoteAddr(clientAddress);");
	}
	
	private void writeEndExecuteAPI () throws IOException
	{
		writeln("request.endExecute();");
	}
	private void writeAddArgumentToStringAPI (String paramName) throws IOException
	{
		writeln("request.addArgument(" + paramName + ".toString(\"UTF-8\"));");
	}
	private void writeAddArgumentAPI (String paramName) throws IOException
	{
		writeln("request.addArgument(" + paramName + ");");
	}
	public void writeToFile () throws IOException
	{
		// Converts with the platform default charset and closes the stream, so a second call fails
		// and later writes stay in the buffer.
		_outputFile.write(_buffer.toString().getBytes());
		_outputFile.close();
	}
	
	private void writeTryStatment () throws IOException
	{
		writeln("try {");
	}
	
	public void writeCloseBracket () throws IOException
	{
		writeln("}");
	}
	
	private void writeCloseOperation () throws IOException
	{
		writeCloseBracket(); //close try
        // The generated method declares throws Exception, so the rethrow compiles; the stack trace
        // is printed first.
        writeln("catch (Exception e) {e.printStackTrace();throw e;}");
        writeCloseBracket(); //close method
	}
	
	private void write (String str) throws IOException
	{
		// Only appends to the buffer; see writeToFile.
		_buffer.append(str);
	}
	
	public void writeln (String str) throws IOException
	{
		write (str + "\n");
	}
	
	public void writeEmptyLine () throws IOException
	{
		writeln ("");
	}
	
	public void writeComment (String comment) throws IOException
	{
		writeln ("// " + comment);
	}
	
	public void print ()
	{
		// Prints the buffer to standard output without affecting the file.
		System.out.println (_buffer);
	}	
}
