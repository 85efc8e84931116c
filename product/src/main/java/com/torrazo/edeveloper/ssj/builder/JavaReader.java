package com.torrazo.edeveloper.ssj.builder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class used to read the methods declaration from the java file
 * and wrap each method with an Operation object and 
 * return it to the java builder..
 */
public class JavaReader {
	private WsdlParser _wsdlParser;
	private ExtraDataReader _extraDataReader;
	private String _javaFileContent;
	private String _prefix;
	private String _operationSection;
	private String _suffix;
	private Matcher _matcher;
	private int _indexParam = 1;
	private boolean _attachmentOperation = false;
	private boolean _foundMatch = false;

	/**
	 * Read the java file to the memory and initilize all it's data
	 * @param filePath the full path of the java file
	 * @param wsdlParserArg used to get information about the operations in the java file
	 * @param extraDataReaderArg used to get information about the attachments in an operation
	 * @throws IOException
	 */
	public JavaReader(String filePath, WsdlParser wsdlParserArg, ExtraDataReader extraDataReaderArg) throws IOException {
		File file = new File(filePath);
		// The buffer is sized from the file length. The bytes are decoded with the platform
		// default charset.
		int len = (int) file.length();
		byte[] bytes = new byte[len];
		FileInputStream fis = new FileInputStream(filePath);
		try {
			fis.read(bytes);
		} finally {
			fis.close();
		}
		_javaFileContent = new String (bytes); //read the file to the memory
		// readPrefix must run first, because its result is where the operation section begins.
		int start = readPrefix();
		_wsdlParser = wsdlParserArg;
		_extraDataReader = extraDataReaderArg;
		initOperationsParser(start);
	}

	/**
	 * Read the java file till you meet the first {.
	 * @return the index of the character following the first {.
	 */
	private int readPrefix() {
		int start = 0;
		Pattern pattern = Pattern.compile("\\{");
		Matcher matcher = pattern.matcher(_javaFileContent);
		if (matcher.find()) {
			// If there is no {, start stays 0, so the prefix is the first character and the
			// operation section begins at index 1.
			start = matcher.start();
		}
		// get code above the operations
		_prefix = _javaFileContent.substring(0, start+1);
		return start+1;
	}

	/**
	 * Read the content of the java file till you meet the first } after the given
	 * start index. The content after it is all the codes, declarations etc, that
	 * we didn't touch and we need only to write it to the new target java file.
	 * @param start Index of character to start reading from.
	 */
	private void readSuffix(int start){
		String str = _operationSection.substring(start);
		//get code below the operations
		Pattern pattern = Pattern.compile("\\}");
		Matcher matcher = pattern.matcher(str);
		// A } must exist at or after start. The suffix is everything after the first one.
		matcher.find();
		_suffix = str.substring(matcher.end());
	}

	/**
	 * Create a matcher and pattern objects to get each operation in the java libe by line.
	 * @param start Index of character to start reading from.
	 */
	private void initOperationsParser(int start){
		_operationSection = _javaFileContent.substring(start);//get only the generated operations
		//To start use regular expression to get the operations one by one.
		Pattern pattern = Pattern.compile("public.+\\{");
		_matcher = pattern.matcher(_operationSection);
	}

	/**
	 * Read the next operation prototype from the java file.
	 * When no more operations are found, read the suffix and return null.
	 */
	private Operation readOperation(){
		int start = 0;
		// Parameter indexes restart at 1 for each operation, because index 0 is reserved for an
		// attachment that replaces the response. The attachment flag is set again per operation.
		_indexParam = 1;
		_attachmentOperation = false;
		// if the previous were an operation get the new operation start from it end position and not from 0
		if (_foundMatch) 
			start = _matcher.end();

		_foundMatch = _matcher.find();
		if (_foundMatch) {
			Pattern pattern1 = Pattern.compile("\\(.*\\)");
			// The first whitespace-bounded token after "public" is the return type. For "public
			// int add(int a) {" it is " int ".
			Pattern pattern2 = Pattern.compile("\\s.+?\\s");
			Matcher matcher1 = pattern1.matcher(_matcher.group());
			Matcher matcher2 = pattern2.matcher(_matcher.group());
			matcher1.find();
			matcher2.find();
			String javaType = matcher2.group();

			String oper = _matcher.group().substring(0, matcher1.start());
			Pattern pattern3 = Pattern.compile("\\s\\S+");
			Matcher matcher3 = pattern3.matcher(oper);
			// On "public int add" the first match is " int" and the second is " add".
			matcher3.find(); //move across the return type
			matcher3.find(); //get the operation name
			String operationName = matcher3.group().trim();

			String paramList = matcher1.group();
			// "(int a, int b)" becomes "int a, int b,", so every parameter ends with a comma. "()"
			// becomes ",".
			String str = paramList.substring(1, paramList.length()-1) + ",";  //remove the ( and ) and add , for parsing
			LinkedList operParams = parseOperation(operationName ,str);//create list of object of all the parameters in this operation
			OperationParam response = new OperationParam("response", "", null, "OUT");
			response.setJavaType(javaType.trim(), _extraDataReader);
			HashMap operationsList = (HashMap)_extraDataReader.getOperationsList().get(matcher3.group().trim());
			OperationParam attachment;
			// An attachment registered at index 0 takes the place of the usual response parameter.
			if (operationsList  == null || (attachment = (OperationParam)operationsList.get(new Integer(0))) == null) {
				operParams.add(response);
			}else {
				operParams.add(attachment);
			}
			return (new Operation(_matcher.group(), operParams, operationName, _attachmentOperation));
		}else{
			readSuffix(start);
			return null;
		}
	}

	/**
	 * Read all the parameters names from the operation's prototype one by one and find 
	 * the type of each parameter according to it's name, using the wsdlParser object.
	 * @param operationName the name of the operation.
	 * @param str String that contains all the parameter declarations in one operation.
	 * @return A list of all the parameters in the operation.
	 */
	private LinkedList parseOperation(String operationName, String str){
		OperationParam operParam;
		LinkedList params = new LinkedList();
		int counter = 0;
		int flag = 1;
		int start = 0;
		Pattern pattern = Pattern.compile(",");
		Matcher matcher = pattern.matcher(str);
		boolean found = matcher.find();
		HashMap operationsList = (HashMap)_extraDataReader.getOperationsList().get(operationName);
		// flag stays 1, so the loop ends only at the break: when no comma is left and no
		// attachment is registered for the current index.
		while (found || flag != 0) {
			if (operationsList == null || (operParam = (OperationParam)operationsList.get(new Integer(_indexParam))) == null) { // not an attachment - is a regular parameter
				if (!found) {
					break;
				}
				// A comma at position 0 means the list was "()", which became ",". Nothing is
				// added and the index does not advance.
				if (matcher.start() != 0) { // not the empty parameter list
					operParam = parseParameter(operationName, str.substring(start, matcher.start()).trim());
					params.add(operParam);
					start = matcher.end();
					++_indexParam;
				}
			}else {
				params.add(operParam);
				++_indexParam;
				_attachmentOperation = true;
				// The current comma is not consumed, so registered attachments are slotted in by
				// index. For example, with "int a, int b," and an attachment at index 2, the order
				// is a(1), attachment(2), b(3).
				continue; //keep the current comma for the next parameter
			}
			found = matcher.find();
		}
		return params;
	}

	/**
	 * Wrap each parameter in the operation with an OperationParam object.
	 * @param operationName the name of the operation.
	 * @param decl The parameter type and name.
	 * @return OperationParam object that wrapped the parameter.
	 */
	private OperationParam parseParameter(String operationName, String decl){
		OperationParam param;
		HashMap opers = (HashMap)_wsdlParser.getOperations().get(operationName);
		Pattern pattern = Pattern.compile("\\s");
		// The split is on single whitespace, so decl must be "type name" with one space. The name
		// then selects the WSDL parameter.
		String params[] = pattern.split(decl);  //split type and name
		// The name must exist in the WSDL operation's map. The stored object is updated in place
		// by setJavaType.
		param = (OperationParam)opers.get(params[1]);//get the parameter from the wsdlParser
		param.setJavaType(params[0], _extraDataReader);//set the parameter Java type
		return param;
	}

	public String getSuffix() {
		return _suffix;
	}

	public String getPrefix() {
		return _prefix;
	}

	/**
	 * Each call advances the matcher. After it returns null, getSuffix is available.
	 */
	public Operation getNextOperation() {
		return  readOperation();
	}
}
