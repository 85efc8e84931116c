/*
 * Generates the Java source of a web service class as text. Callers write a class prefix, the
 * init/destroy pair and one method per Operation, all appended to an in-memory buffer that
 * writeToFile finally flushes to the file opened in the constructor. Each generated method packs
 * its parameters into a com.torrazo.api.Mgrequest and forwards call-context attachments, XML
 * headers and the client address. It then executes the request and copies returned attachments,
 * headers, holder outputs and the return value back. The helper writers must run in the order
 * addOperation calls them, because later snippets use generated locals (map, request, ctxData,
 * index, xmlHeaders) declared by earlier ones.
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

public class JavaWriter {
    //
    // Class members:
    //
    private FileOutputStream _outputFile;
    /**
     * Holds all generated source. Nothing reaches the file until writeToFile, and print shows the
     * same text.
     */
    private StringBuffer _buffer = new StringBuffer();
    /**
     * Supplies the package and service names used to find compiled holder classes, and the
     * attachment type recorded in each generated method.
     */
    private ExtraDataReader _extraDataReader;
    /**
     * Per-operation flag: it is written by writeOperation(String) and read by writeAttachments
     * later in the same addOperation call.
     */
    private boolean _dontSendAttachments = false;

    //
    // Constructors:
    //
    public JavaWriter(String fileName, ExtraDataReader extraDataReader) throws FileNotFoundException {
        // Opening the stream creates or truncates the file right away, even if writeToFile is
        // never called.
        _outputFile = new FileOutputStream(fileName);
        _extraDataReader = extraDataReader;
    }

    //
    // Class methods:
    //
    public void writePrefix(String prefix) throws IOException {
        // The interface clause goes just before the last "{" of the prefix, so the prefix must end
        // with the class header's opening brace. With no "{", lastIndexOf returns -1 and insert
        // throws StringIndexOutOfBoundsException.
        StringBuffer pre = new StringBuffer(prefix);
        pre.insert(pre.lastIndexOf("{"), "implements org.systinet.wasp.webservice.Initializable ");
        writeln(pre.toString());
        // _appName is a field of the generated class; the generated init fills it, and every
        // generated Mgrequest passes it.
        writeln("String _appName;");
    }

    /**
     * Emits the two methods that the Initializable interface added by writePrefix requires. init
     * reads the application name from the service configuration, and destroy is empty.
     */
    public void writeInit() throws IOException {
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
     * Emits one complete service method. Generated locals declared by one step are used by later
     * ones, so the steps can't be reordered. The body is one try block opened here and closed,
     * with its catch, by writeCloseOperation.
     */
    public void addOperation(Operation operation) throws Exception, ClassNotFoundException {
        OperationParam curParam;
        LinkedList params = operation.getOperationParams(); 
        
        // Operations with attachments get their signature rebuilt from the parameter list. Others
        // keep their prototype and only gain the throws clause.
        if (operation.isOperationHasAttachment() == true)
        	writeOperation(operation);
        else
        	writeOperation(operation.getOperationPrototype()); 
        writeTryStatment();
        writeXmap();        
        writeInitMGrequestAPI(operation.getProgramName());
        
        writeInitInputParams();
        
        int i;
        // The parameter named "response" carries the return value, so it is not sent as an
        // argument. All others are added in list order, which fixes the argument positions read
        // back later.
        for (i = 0; i < params.size(); ++i)
        {
            curParam = (OperationParam)params.get(i);
            if (!curParam.getParamName().equals("response"))
                writeInputParam(curParam);
        }
        
        // Attachments, headers and the client address are set on the request only after all
        // arguments, and are read back only after execute.
        writeAttachments();
        writeHeaders();
        addRemoteAddr();
        writeExecuteAPI();
        writeReturnedAttachments();
        writeReturnedHeaders();
		writeInitOutputParams();
        
        // Output positions use i over the full list, response included, so index i refers to the
        // i-th entry of getOperationParams.
        for (i = 0; i < params.size(); ++i)
               writeOutputParam((OperationParam)params.get(i), i);
        writeCloseOperation();
    }
    private void writeOperation(String operationPrototype) throws IOException
    {
        // Everything from the first "{" is replaced, so "public int f(int a) {" becomes "public
        // int f(int a) throws Exception{". A prototype without "{" makes substring throw.
        String tempPrototype = operationPrototype.substring(0, operationPrototype.indexOf("{"));
        operationPrototype = tempPrototype + 
        						"throws Exception" + 
        						"{";
        writeln(operationPrototype);
        // Set for each operation: one whose prototype mentions MessageAttachment drains incoming
        // attachments without adding them to the request.
        _dontSendAttachments = operationPrototype.indexOf("MessageAttachment") != -1;
    } 
    
    private void writeOperation(Operation operation) throws IOException
    {
        String origPrototype = operation.getOperationPrototype();
        // Only the text up to the first ")" is used. Before "(" is the head (modifiers, return
        // type, name); after it are the original parameter declarations, split at commas.
        String tempPrototype = origPrototype.substring(0, origPrototype.indexOf(")"));
        String[] dividedPrototype = tempPrototype.split("\\(");
        String[] parameterPart = null;
        if (dividedPrototype.length > 1)
        	parameterPart = dividedPrototype[1].split(",");
        
        LinkedList params = operation.getOperationParams(); 
        // The last parameter in the list is taken as the response.
        OperationParam response = (OperationParam)params.getLast();
        StringBuffer finalResponse = new StringBuffer(); 
        
        // With response index 0, the head must split on single spaces into exactly modifier, type
        // and name, and the type is replaced by the response's Java type. Example: head "public
        // byte[] op" with response type Foo gives "public Foo op(". Otherwise the head is kept as
        // it is.
        if (response.getParamIndex() == 0)
        {
	        String[] responsePart = dividedPrototype[0].split(" ");
	        responsePart[1] = response.getJavaType() + " ";
	        finalResponse.append(responsePart[0] + " " +  
	        						responsePart[1] + 
	        						responsePart[2] +
	        								"(");
        }
        else
        	finalResponse.append(dividedPrototype[0] + "(");
        
		// Every parameter but the last is written. One with a positive index is declared from its
		// Java type and name; any other takes the next original declaration, with j counting only
		// those. They must therefore appear in the same order in the prototype and the list.
		// Example: original "(String a, X b)", a with index 0 and b with index 2 and Java type
		// Att, give "(String a,Att b) {".
		for (int i = 0, j=0; i < params.size() - 1; ++i)
		{
			OperationParam param = (OperationParam)params.get(i);
			if (param.getParamIndex() > 0)
				finalResponse.append(param.getJavaType() + " " + 
									param.getParamName() + ",");
			else
			{							
				finalResponse.append(parameterPart[j] + ",");
				j++;
			}
		}
		// Drops the trailing comma, if any parameter was written. The space kept before "{" lets
		// writeOperation(String) append "throws Exception" as a separate word.
		if (finalResponse.charAt(finalResponse.length()-1) == ',')
			finalResponse.deleteCharAt(finalResponse.length()-1);
		finalResponse.insert(finalResponse.length(),
							") {");
		
		// The rebuilt prototype goes to writeOperation(String), which adds the throws clause and
		// sets _dontSendAttachments.
		writeOperation(finalResponse.toString());
    }
    
    private void writeXmap() throws IOException
    {
        writeln("String className = this.getClass().getName();");
        writeln("String map = \"file://\";");
        writeln("map += this.getClass().getResource(\"mg.xmap\").getFile();");
    }
    
    private void writeInitInputParams() throws IOException
    {
        // One serializer and one set of stream variables are shared by all input parameters of the
        // method. The 1024-byte buffer is the copy chunk for attachment data.
        writeln("com.torrazo.edeveloper.ssj.serialization.XMLInstanceSerializer ser = new com.torrazo.edeveloper.ssj.serialization.XMLInstanceSerializer(map);");
        writeln("java.io.ByteArrayOutputStream outputStream;");
        writeln("java.io.InputStream attachmentInputStream;");
        writeln("java.io.ByteArrayOutputStream attachmentOutputStream = new java.io.ByteArrayOutputStream();");
        writeln("byte [] buffer = new byte [1024];");
        writeln("int length;");
    }
    
    /**
     * Emits the code that adds one argument to request for this parameter. Branches that test for
     * null still call addArgument, with null, so the parameter keeps its position.
     */
    private void writeInputParam(OperationParam param) throws IOException
    {
        writeEmptyLine();
        writeComment(param.getParamName());
        if (param.isComplexType())
        {
            String paramName = param.getParamName();
            // Attachment data is copied from its InputStream into attachmentOutputStream and sent
            // as bytes. The stream is reset first because it is reused across parameters. A null
            // stream or any exception sends null instead.
            if (param.isAttachment())
            {
                writeTryStatment();
                writeln("attachmentOutputStream.reset();");
                writeln("attachmentInputStream = (java.io.InputStream)" + paramName + ".getData();");
                writeln("if (attachmentInputStream != null)");
                writeln("{");
                writeln("while ((length = attachmentInputStream.read(buffer)) != -1)");
                writeln("{");
                writeln("attachmentOutputStream.write(buffer, 0, length);");
                writeln("attachmentOutputStream.flush();");
                writeCloseBracket();
                writeln("attachmentOutputStream.close();");
                writeln("request.addArgument(attachmentOutputStream.toByteArray());");
                writeCloseBracket();			                
                writeln("else");
                writeln("request.addArgument(null);");
                writeCloseBracket();
                writeln("catch (Exception e) {request.addArgument(null);}");
            }
            else
            {
	            // Other complex values are serialized to XML under the element's namespace and
	            // local part and sent as a UTF-8 string. For a holder, the wrapped value from
	            // getValue() is serialized.
	            writeln("outputStream = new java.io.ByteArrayOutputStream();");
	            if (param.isHolder())
	                paramName += ".getValue()";
	            writeln("if (" + paramName + "!= null)");
	            writeln("{");
	            writeln("ser.serialize(outputStream, " + paramName + "," +
	                    "new javax.xml.namespace.QName(\"" + param.getElement().getNamespaceURI() + "\",\"" + 
	                    param.getElement().getLocalPart() + "\"));");
	            writeAddArgumentToStringAPI("outputStream");
	            writeln("}");
	            writeln("else");
	            writeln("request.addArgument(null);");
            }
        }
        else if (param.isJavaLangType())
        	writeAddArgumentAPI(param.getParamName());
        else if (param.isDateType())
        {
        	String paramName = param.getParamName();
        	writeln("if (" + paramName + "!= null)");
        	writeln("{");
        	// Dates are sent as the Long produced by DateTimeUtils.toMagicDate, in a local named
        	// after the parameter so several dates can coexist in one method.
        	writeln("Long " + param.getParamName() + "MagicDate = " + 
            		"com.torrazo.edeveloper.ssj.utils.DateTimeUtils.toMagicDate("+ 
            		param.getParamName() + ".toJavaUtilDate());");
        	writeAddArgumentAPI(param.getParamName() + "MagicDate");
        	writeln("}");
        	writeln("else");
        	writeln("request.addArgument(null);");
        }
        else if (param.isDateHolderType())
        {
        	// The holder variant converts .value directly and emits no null test around it.
        	writeln("Long " + param.getParamName() + "MagicDate = " + 
            		"com.torrazo.edeveloper.ssj.utils.DateTimeUtils.toMagicDate("+ 
            		param.getParamName() + ".value.toJavaUtilDate());");
        	writeAddArgumentAPI(param.getParamName() + "MagicDate");
        }
        else if (param.isTimeType())
        {
            // Times follow the same pattern through toMagicTime, as an Integer.
            writeln("Integer " + param.getParamName() + "MagicTime = " + 
            		"com.torrazo.edeveloper.ssj.utils.DateTimeUtils.toMagicTime("+ 
            		param.getParamName() + ".toJavaUtilDate());");
            writeAddArgumentAPI(param.getParamName() + "MagicTime");
        }
        else if (param.isTimeHolderType())
        {
            writeln("Integer " + param.getParamName() + "MagicTime = " + 
            		"com.torrazo.edeveloper.ssj.utils.DateTimeUtils.toMagicTime("+ 
            		param.getParamName() + ".value.toJavaUtilDate());");
            writeAddArgumentAPI(param.getParamName() + "MagicTime");
        }
        else if (param.isJavaPrimitiveHolderType())
        {
        	// The wrapper type comes from the holder class name: drop the package and the last six
        	// characters, then lowercase. Example: "x.IntHolder" gives "IntHolder", then "Int",
        	// then "int", which is passed to getJavaLangType.
        	String javaType = 
        		param.getJavaType().substring(param.getJavaType().lastIndexOf('.') + 1, param.getJavaType().length() - 6);
        	javaType = param.getJavaLangType(javaType.toLowerCase());
        	// BigInteger and byte[] values are passed unchanged; every other type is boxed with
        	// new <type>(value).
        	if (javaType.equals("java.math.BigInteger") || 
        		javaType.equals("byte[]"))
        		writeAddArgumentAPI(param.getParamName() + ".value");
        	else
        		writeAddArgumentAPI("new " + javaType + "(" + param.getParamName() + ".value)");
        }
        else //SOAP primitives that are not holders
        {
            // Plain primitives are boxed with the type that getJavaLangType(null) returns.
            String javaType = 
            	param.getJavaLangType(null);
            writeAddArgumentAPI("new " + javaType + "(" + param.getParamName() + ")");
        }
    }
    
    private void writeInitOutputParams() throws IOException
    {
        // Declares the deserializer over the same map, plus the temporaries shared by all output
        // parameters. It must come after the execute step and before the first writeOutputParam.
        writeln("com.torrazo.edeveloper.ssj.serialization.XMLInstanceDeserializer deser = new com.torrazo.edeveloper.ssj.serialization.XMLInstanceDeserializer(map);");
        writeln("Class[] objectTypes;");
        writeln("Object[] returned;");
        writeln("byte[] magicBlob;");
        writeln("String str;");
        writeln("java.io.ByteArrayInputStream inputStream;");
    }
    
    /**
     * Emits the code that copies one result back. Non-holder parameters are skipped; holders
     * receive the modified argument at position index; and "response" produces the return
     * statement, with request.endExecute() emitted before each return. A void type only ends the
     * request.
     */
    private void writeOutputParam(OperationParam param, int index) throws Exception, ClassNotFoundException
    {
        if (param.isHolder() == false)
        	return;
    	if (param.getJavaType().equals("void"))
        {
    		writeEndExecuteAPI();
            return;
        }
        
        writeEmptyLine();
        writeComment(param.getParamName());
        
        boolean response = false;
        if (param.getParamName().equals("response"))
            response = true;
        
        if (param.isComplexType())
        {
            String type = param.getJavaType();
            // Binary results are used as they are, null stays null, and text is re-encoded as
            // UTF-16 bytes. inputStream is null when there is no data.
            if (response)
            {
                writeln("if (request.getReturnValueType() == com.torrazo.api.Mgrequest.RQ_ATTR_BINARY) ");
                writeln("magicBlob = (byte [])request.getReturnValue();");
                writeln("else if (request.getReturnValueType() == com.torrazo.api.Mgrequest.RQ_ATTR_NULL) ");
                writeln("magicBlob = null;");
                writeln("else");
                writeln("{");
                writeln("str = (String)request.getReturnValue();");
                writeln("magicBlob = str.getBytes(\"UTF-16\");");
                writeln("}");
                writeln("if (magicBlob != null)");
                writeln("inputStream = new java.io.ByteArrayInputStream(magicBlob);");
                writeln("else");
                writeln("inputStream = null;");
            }
            else if (param.isAttachment())
            {
                // Attachment outputs are read as bytes, with no type check.
                writeln("magicBlob = (byte [])request.getModifiedArgument(" + index + ");");
                writeln("inputStream = new java.io.ByteArrayInputStream(magicBlob);");
            }
            else
            {
                writeln("if (request.getModifiedArgumentsType(" + index + ") == com.torrazo.api.Mgrequest.RQ_ATTR_BINARY) ");
                writeln("magicBlob = (byte [])request.getModifiedArgument(" + index + ");");
                writeln("else if (request.getModifiedArgumentsType(" + index + ") == com.torrazo.api.Mgrequest.RQ_ATTR_NULL) ");
                writeln("magicBlob = null;");
                writeln("else");
                writeln("{");
                writeln("str = (String)request.getModifiedArgument(" + index + ");");
                writeln("magicBlob = str.getBytes(\"UTF-16\");");
                writeln("}");
                writeln("if (magicBlob != null)");
                writeln("inputStream = new java.io.ByteArrayInputStream(magicBlob);");
                writeln("else");
                writeln("inputStream = null;");
            }
            
            // Attachments receive the stream itself. A response attachment is a new instance of
            // the declared type carrying that stream.
            if (param.isAttachment())
            {
                if (!response)
                    writeln(param.getParamName() + ".setData(inputStream);");
                else
                {
                	writeEndExecuteAPI();
                    writeln(type + " ret" + param.getParamName() + " = new " + type + "();");
                    writeln("ret" + param.getParamName() + ".setData(inputStream);");
                    writeln("return ret" + param.getParamName() + ";");
                }
            }
            else
            {
	            if (!response)
	            {
	                // Load the compiled holder class and use the parameter type of its setValue()
	            	String url = 	System.getProperty("java.io.tmpdir") + File.separator +
	            					_extraDataReader.getPackageName().replace('.', File.separatorChar) + "/" +  
	            					_extraDataReader.getServiceName() + "/bin/";
	            	// Holder classes must already be compiled under <tmpdir>/<package
	            	// path>/<service>/bin/. Otherwise loadClass throws ClassNotFoundException.
	            	URL[] urlPath = {new File(url).toURL()}; 
	            	URLClassLoader classLoader = new URLClassLoader(urlPath);        
	                Class innerClass = classLoader.loadClass(type);	            
	                Method[] m = innerClass.getMethods();		        
	                classLoader.close();
	                // The parameter type of the first setValue returned by getMethods becomes the
	                // deserialization type. If there is no setValue, the holder class itself is
	                // kept.
	                for (int i = 0; i < m.length; ++i)
	                {
	                	if (m[i].getName().equals("setValue"))
	                	{
	                		innerClass = m[i].getParameterTypes()[0];
	                		break;
	                	}			        	
	                }
	                // Class.getName gives a JVM descriptor for arrays, which is not valid source.
	                // An array is therefore written as its component name plus "[]", e.g. String[]
	                // becomes "java.lang.String[]".
	                if (innerClass.isArray())
	                {
	                	innerClass = innerClass.getComponentType();
	                	type = innerClass.getName() + "[]";
	                }
	                else
	                    type = innerClass.getName();
	            }
	            
	            // The generated code deserializes only when data came back. For a response, it
	            // ends the request and returns inside this block.
	            writeln("if (magicBlob != null)");
	            writeln("{");
	            writeln("objectTypes = new Class[] {" + type + ".class};");
	            writeln("returned = deser.deserialize (inputStream, objectTypes);");
	            writeln(type + " ret" + param.getParamName() + " = (" + 
	                    type + ")returned[0];");		            
	            if (!response)
	                writeln(param.getParamName() + ".setValue(" + "ret" + param.getParamName() + ");");
	            else if (response)
	            {
	            	writeEndExecuteAPI();
	                writeln("return ret" + param.getParamName() + ";");
	            }
	            writeln("}");
	            
	            // In the generated method, this is reached only when magicBlob was null: the
	            // request is ended and null is returned.
	            if (response)
	            {
	            	writeEndExecuteAPI();
	                writeln("return null;");
	            }
            }
        }
        else if (param.isJavaLangType())
        {
            // Index -1 makes getReturnStatment read the return value instead of a modified
            // argument.
            String javaType = param.getJavaType();
            if (!response)
                writeln(getReturnStatment(javaType, param.getParamName(), index));
            else
            {
                writeln(getReturnStatment(javaType, param.getParamName(), -1));
                writeEndExecuteAPI();
                writeln("return ret" + param.getParamName() + ";");
            }
        }
        else if (param.isJavaPrimitiveHolderType())
        {
            if (!response)
            {
                // Uses the same name derivation as writeInputParam: "IntHolder" gives "int", so
                // the value is unboxed with intValue().
                String primitiveType = param.getJavaType().substring(param.getJavaType().lastIndexOf('.') + 1, param.getJavaType().length() - 6).toLowerCase();
                String javaType = param.getJavaLangType(primitiveType);
                writeln(getReturnStatment(javaType, param.getParamName(), index));
                // String, BigInteger and byte[] are assigned directly; other wrappers are unboxed
                // with <primitive>Value().
                if (javaType.equals("java.lang.String") || 
                		javaType.equals("java.math.BigInteger") || 
                		javaType.equals("byte[]"))
                    writeln(param.getParamName() + ".value = " + "ret" + param.getParamName() + ";");
                else
                    writeln(param.getParamName() + ".value = " + "ret" + param.getParamName() + "." + primitiveType + "Value();");
            }
        }
        else if (param.isDateHolderType() || param.isDateType())
        {
            if (!response)
            {
            	writeln(getReturnStatment("java.lang.Long", param.getParamName(), index));
            	// The index suffix keeps the local names distinct when a method has several date
            	// holders.
            	writeln("org.idoox.wasp.serialization.xsdbuiltin.Date paramDateInternal" + String.valueOf(index) + " = " +
            			"new org.idoox.wasp.serialization.xsdbuiltin.Date(com.torrazo.edeveloper.ssj.utils.DateTimeUtils." +
            			"fromMagicDate(ret" + param.getParamName() + ".longValue()));");
                writeln(param.getParamName() + ".value =" + "paramDateInternal" + String.valueOf(index) + ";");
            }
            else
            {
            	// The response date is read from the return value, converted back through
            	// fromMagicDate, and returned after the request is ended.
            	writeln(getReturnStatment("java.lang.Long", param.getParamName(), -1));
        		writeln("org.idoox.wasp.serialization.xsdbuiltin.Date retDateInternal = " +
        				"new org.idoox.wasp.serialization.xsdbuiltin.Date(com.torrazo.edeveloper.ssj." +
        				"utils.DateTimeUtils.fromMagicDate(ret" + param.getParamName() + ".longValue()));");
        		writeEndExecuteAPI();
        		writeln("return retDateInternal;");
            }
        }
        else if (param.isTimeHolderType() || param.isTimeType())
        {
            if (!response)
            {
            	writeln(getReturnStatment("java.lang.Integer", param.getParamName(), index));
            	// Times come back as an Integer, are converted by fromMagicTime into an xsdbuiltin
            	// Time, and are named with the index suffix like dates.
            	writeln(	"org.idoox.wasp.serialization.xsdbuiltin.Time paramTimeInternal" + String.valueOf(index) + 
            			" = new org.idoox.wasp.serialization.xsdbuiltin.Time(com.torrazo.edeveloper.ssj." +
            			"utils.DateTimeUtils.fromMagicTime(ret" + param.getParamName() + "));");
                writeln(param.getParamName() + ".value =" + "paramTimeInternal" + String.valueOf(index) + ";");
            }
            else
            {
        		writeln(getReturnStatment("java.lang.Integer", param.getParamName(), -1));
        		writeln("org.idoox.wasp.serialization.xsdbuiltin.Time retDateInternal = " +
        				"new org.idoox.wasp.serialization.xsdbuiltin.Time(com.torrazo.edeveloper.ssj." +
        				"utils.DateTimeUtils.fromMagicTime(ret" + param.getParamName() + "));");
        		writeEndExecuteAPI();
        		writeln("return retDateInternal;");
            }
        }
        else //primitive types
        {
            // For a primitive response, the wrapper comes from getJavaLangType and is then
            // unboxed; e.g. type "int" returns ret<name>.intValue().
            String javaType = param.getJavaLangType(param.getJavaType());
            writeln(getReturnStatment(javaType, param.getParamName(), -1));
            writeEndExecuteAPI();
            writeln("return ret" + param.getParamName() + "." + param.getJavaType() + "Value();");
        }
    }            
    
    /**
     * Builds the statement declaring ret<paramName>. Index -1 reads request.getReturnValue(); any
     * other index reads getModifiedArgument(index). Long, Integer and BigInteger go through
     * NumericUtils conversions, Short arrives as an Integer and is narrowed, and String and other
     * types are cast. For a Float or Double return value the lines are written here and "" is
     * returned, so the caller's writeln adds only an empty line.
     */
    private String getReturnStatment(String javaType, String paramName, int index) throws IOException
    {
    	if (javaType.equals("java.lang.Float"))
    	{
    		if (index == -1)
            {
    			writeln("Object retObj = request.getReturnValue();");
    			// The generated code calls floatValue by reflection on whatever class the return
    			// value has. getDeclaredMethod finds it only if that class itself declares the
    			// method.
    			writeln("java.lang.reflect.Method m = retObj.getClass().getDeclaredMethod(\"floatValue\", null);");
    			writeln(javaType + " ret" + paramName + " = " +
						"(java.lang.Float) m.invoke(retObj, null);");
    			return "";
            }
            else
            	return javaType + " ret" + paramName + " = " +
            	"com.torrazo.edeveloper.ssj.utils.NumericUtils.ForceConversionToFloat (request.getModifiedArgument(" + index + "));";
    	}
    	if (javaType.equals("java.lang.Double"))
        {
            if (index == -1)
            {
            	writeln("Object retObj = request.getReturnValue();");
        		// The Double return value is handled the same way, through doubleValue.
        		writeln(	"java.lang.reflect.Method m = retObj.getClass().getDeclaredMethod(\"doubleValue\", null);");
        		writeln(javaType + " ret" + paramName + " = " +
            			"(java.lang.Double) m.invoke(retObj, null);");
            	return "";
            }
            else
            	return javaType + " ret" + paramName + " = " +
            	"com.torrazo.edeveloper.ssj.utils.NumericUtils.ForceConversionToDouble (request.getModifiedArgument(" + index + "));";
        }
        else if (javaType.equals("java.lang.Long"))
        {
        	if (index == -1)
        		return javaType + " ret" + paramName + " = " +
            	"com.torrazo.edeveloper.ssj.utils.NumericUtils.ForceConversionToLong (request.getReturnValue());";
        	else
        		return javaType + " ret" + paramName + " = " +
            	"com.torrazo.edeveloper.ssj.utils.NumericUtils.ForceConversionToLong (request.getModifiedArgument(" + index + "));";
        }
        else if (javaType.equals("java.lang.Integer"))
        {
        	if (index == -1)
        		return javaType + " ret" + paramName + " = " +
            	"com.torrazo.edeveloper.ssj.utils.NumericUtils.ForceConversionToInteger (request.getReturnValue());";
        	else
        		return javaType + " ret" + paramName + " = " +
            	"com.torrazo.edeveloper.ssj.utils.NumericUtils.ForceConversionToInteger (request.getModifiedArgument(" + index + "));";
        }
        else if (javaType.equals("java.lang.Short"))
        {
        	if (index == -1)
        		return javaType + " ret" + paramName + " = " +
        		"new " + javaType + "(((java.lang.Integer)request.getReturnValue()).shortValue());";
        	else
        		return javaType + " ret" + paramName + " = " +
        		"new " + javaType + "(((java.lang.Integer)request.getModifiedArgument(" + index + ")).shortValue());";
        }
        else if (javaType.equals("java.lang.Boolean"))
        {
        	if (index == -1)
        		return javaType + " ret" + paramName + " = " +
        		"new " + javaType + "(((java.lang.Boolean)request.getReturnValue()).booleanValue());";
        	else
        		return javaType + " ret" + paramName + " = " +
        		"new " + javaType + "(((java.lang.Boolean)request.getModifiedArgument(" + index + ")).booleanValue());";
        }
        else if (javaType.equals("java.math.BigInteger"))
        {
        	if (index == -1)
        		return javaType + " ret" + paramName + " = " +
            	"com.torrazo.edeveloper.ssj.utils.NumericUtils.ForceConversionToBigInteger (request.getReturnValue());";
        	else
        		return javaType + " ret" + paramName + " = " +
            	"com.torrazo.edeveloper.ssj.utils.NumericUtils.ForceConversionToBigInteger (request.getModifiedArgument(" + index + "));";
        }
        else if (javaType.equals("java.lang.String"))
        {
        	// A String return value may arrive as bytes, as null or as text, so it needs the
        	// multi-branch form.
        	if (index == -1)
        		return getStringReturnstatments(javaType, paramName);
        	else
        		return javaType + " ret" + paramName + " = " +
                "(" + javaType + ")request.getModifiedArgument(" + index + ");";
        }
        else //byte[] as well as other types
        {
        	// byte[] and any unmatched type: a return value goes through
        	// getByteArrayReturnstatments, and an output argument is cast to the type.
        	if (index == -1)
        		return getByteArrayReturnstatments(javaType, paramName);
        	else
        		return javaType + " ret" + paramName + " = " +
                "(" + javaType + ")request.getModifiedArgument(" + index + ");";
        }
    }
    /**
     * Returned as one string without newlines, so writeln emits it as a single source line. Binary
     * data becomes a String with the platform default charset, and a null result becomes an empty
     * string rather than null.
     */
    private String getStringReturnstatments(String javaType, String paramName)
    {
        String ret = javaType + " ret" + paramName + " = null;";
        ret += "if (request.getReturnValueType() == com.torrazo.api.Mgrequest.RQ_ATTR_BINARY) ";
        ret += "ret" + paramName + " = new String((byte [])request.getReturnValue());";
        ret += "else if (request.getReturnValueType() == com.torrazo.api.Mgrequest.RQ_ATTR_NULL) ";
        ret += "ret" + paramName + " = new String(\"\");";
        ret += "else";
        ret += "{";
        ret += "ret" + paramName + " = (String)request.getReturnValue();";
        ret += "}";
        return ret;
    } 
    /**
     * Same shape for byte arrays: binary data is used directly and text is re-encoded as UTF-16.
     * In the null case the return value is cast unchanged.
     */
    private String getByteArrayReturnstatments(String javaType, String paramName)
    {
        String ret = javaType + " ret" + paramName + " = null;";
        ret += "if (request.getReturnValueType() == com.torrazo.api.Mgrequest.RQ_ATTR_BINARY) ";
        ret += "ret" + paramName + " = (byte [])request.getReturnValue();";
        ret += "else if (request.getReturnValueType() == com.torrazo.api.Mgrequest.RQ_ATTR_NULL) ";
        ret += "ret" + paramName + " = (byte [])request.getReturnValue();";
        ret += "else";
        ret += "{";
        ret += "ret" + paramName + " = ((String)request.getReturnValue()).getBytes(\"UTF-16\");";
        ret += "}";
        return ret;
    }
    
    private void writeInitMGrequestAPI(String programName) throws IOException 
    {
    	writeln("com.torrazo.api.Mgrequest request = null;");
    	// The program name is emitted as a string literal, so it must not contain quotes or
    	// backslashes. The four request flags are ORed into one int argument.
    	writeln("request = new com.torrazo.api.Mgrequest" + 
                " (" + "_appName, " + "\"" + programName + "\", " + 
                "com.torrazo.api.Mgrequest.RQ_USE_DEFAULT_PRIORITY, " +
                "com.torrazo.api.Mgrequest.RQ_REQ_FLAG_WAIT | " +
                "com.torrazo.api.Mgrequest.RQ_REQ_FLAG_RET_VAL | " +
                "com.torrazo.api.Mgrequest.RQ_REQ_FLAG_HTTP | " +
                "com.torrazo.api.Mgrequest.RQ_REQ_FLAG_WEBS, " + 
                "\"\", \"\", null, 0 ,0);");
    }
    
    /**
     * The generated code drains call-context entries "magic1", "magic2"… in order and stops at the
     * first missing key, so a gap hides later entries. Each entry is removed even when it is not
     * forwarded. This step also declares ctx, ctxData, index and attchmentBuf for later steps.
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
    	// Uses ctxData from writeAttachments, so it must follow it. The XML_HEADERS entry is
    	// removed before being forwarded to the request.
    	writeln("String xmlHeaders = (String)ctxData.get(\"XML_HEADERS\");");
        writeln("if (xmlHeaders != null)");
        writeln("{");
        writeln("ctxData.remove(\"XML_HEADERS\");");
        writeln("request.addHeaders(xmlHeaders);");
        writeln("}");
    }
    
    private void writeReturnedHeaders() throws IOException
    {
    	// Reassigns xmlHeaders declared by writeHeaders. Afterwards the context holds XML_HEADERS
    	// only if the request returned headers.
    	writeln("xmlHeaders = request.getHeaders();");
        writeln("if (xmlHeaders != null)");
        writeln("{");
        writeln("ctxData.put(\"XML_HEADERS\", xmlHeaders);");
        writeln("}");
    }
    
    private void writeExecuteAPI() throws IOException
    {
        writeln("boolean successful = request.execute();");
    }
    
    private void writeReturnedAttachments() throws IOException
    {
        // Re-reads the call context and reuses index and attchmentBuf from writeAttachments.
        // Returned attachments are stored under "magic1", "magic2"… in arrival order, and the
        // attachment type is stored as a string literal under "attType".
        writeln("ctx = org.systinet.wasp.webservice.Current.getCallContext();");
        writeln("ctxData = ctx.getContextData();");
        writeln("ctxData.put(new String(\"attType\") ," + "\"" + _extraDataReader.getAttachmentsType() + "\");");
        writeln("index = 1;");
        writeln("while ((attchmentBuf = (byte[])request.getNextAttachment()) != null)");
        writeln("{");
        writeln("ctxData.put(new String(\"magic\" + index) , attchmentBuf);");
        writeln("index++;");
        writeln("}");
    }
    
    private void addRemoteAddr() throws IOException
    {
    	// The client address comes from the transport connection in the current call context and
    	// is set on the request before execute.
    	writeln("org.idoox.transport.server.ServerConnection sc = (org.idoox.transport.server.ServerConnection)" + 
    	"org.systinet.wasp.webservice.Current.getCallContext().getContextData().get(org.systinet.wasp.webservice.CallContext.TRANSPORT_CONNECTION);");
    	writeln("String clientAddress = sc.getClientAddress();");
    	writeln("request.setRemoteAddr(clientAddress);");
    }
    
    private void writeEndExecuteAPI() throws IOException
    {
    	// writeOutputParam emits this before each return it writes, and on its own for a void
    	// result.
    	writeln("request.endExecute();");
    }
    private void writeAddArgumentToStringAPI(String param) throws IOException
    {
    	// Serialized XML is sent as a UTF-8 string, not as bytes.
    	writeln("request.addArgument(" + param + ".toString(\"UTF-8\"));");
    }
    private void writeAddArgumentAPI(String param) throws IOException
    {
    	writeln("request.addArgument(" + param + ");"); 
    }

    public void writeToFile() throws IOException
    {
        // Write all buffer to output file
        _outputFile.write((_buffer.toString()).getBytes());
        // getBytes uses the platform default charset. The stream is closed here, so a second call
        // fails with IOException.
        _outputFile.close();
    }

    private void writeTryStatment() throws IOException
    {
        // Opened both for the method body and for each attachment parameter, and each one must be
        // matched by a close bracket and a catch.
        writeln("try {");
    }
    
    public void writeCloseBracket() throws IOException
    {
    	writeln("}");
    }
    
    private void writeCloseOperation() throws IOException
    {
        // The first brace closes the try from addOperation. The catch prints and rethrows, which
        // compiles because the generated method declares throws Exception. The last brace ends the
        // method.
        writeCloseBracket();
        writeln("catch (Exception e) {e.printStackTrace();throw e;}");
        writeCloseBracket();
    }

    private void write(String text) throws IOException
    {
        // Only appends to the buffer; nothing here raises the declared IOException.
        _buffer.append(text);
    }

    public void writeln(String text) throws IOException
    {
        // Lines end with "\n" on every platform.
        write(text + "\n");
    }

    public void writeEmptyLine() throws IOException
    {
        writeln("");
    }

    public void writeComment(String comment) throws IOException
    {
        // Labels each parameter's block in the generated method with the parameter name.
        writeln("// " + comment);
    }
    
    public void print()
    {
        // Prints the whole generated source so far without clearing the buffer.
        System.out.println(_buffer);
    }
}
