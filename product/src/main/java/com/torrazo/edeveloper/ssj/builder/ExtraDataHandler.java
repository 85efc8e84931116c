package com.torrazo.edeveloper.ssj.builder;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ExtraDataHandler extends DefaultHandler {
	private ExtraDataReader _extraDataReader;
	private OperationParam _operationParam;
	private HashMap _paramList = new HashMap();
	private String _currentOperation;
	private String _currentTag;
	private boolean _isAttachment = false;
	private StringBuilder _currentText = new StringBuilder();

	/**
	 * Create a handler that fills the given reader while parsing the extra XML data.
	 * @param extraDataReaderArg will be filled with the data that we read
	 */
	public ExtraDataHandler (ExtraDataReader extraDataReaderArg) {
		_extraDataReader = extraDataReaderArg;
	}
	
	/**
	 * Save a new element's name in _currentTag.
	 * Create an OperationParam element in case of
	 * that this element represent an attachment.
	 * Create a paramList (HashMap) in case that this
	 * element represents an operation.
	 */
	public void startElement(String nsi, String name, String nsq, Attributes attr){
		_currentTag = name;
		_currentText.setLength(0);

		if (name.equals("OPERATION")) {
			// The operation name is read from the first attribute by position, not by attribute
			// name, so that attribute must come first on the OPERATION element.
			_currentOperation = attr.getValue(0);
			// Each operation needs a new map, because the previous one is already stored in the
			// reader's operations list.
			_paramList = new HashMap();
		} else if (name.equals("Attachment")) {
			_operationParam = new OperationParam();
			_isAttachment = true;
		}
	}

	/**
	 * Extract the text between two tags
	 * send it to the ExtraDataReader for
	 * saving in the appropriate variable.
	 */ 
	public void characters(char ch[], int start, int length) throws SAXException{
		// Text inside an Attachment goes to the current OperationParam. All other text goes to the
		// reader. The parser may hand the text over in pieces, so the element's text gathered so
		// far is set each time and the last call sets it whole.
		if (_isAttachment) {
			_operationParam.setTagValue(_currentTag, _currentText.append(ch, start, length).toString(), _extraDataReader);
		}else {
			_extraDataReader.setTagValue(_currentTag, _currentText.append(ch, start, length).toString());
		}
	}

	/*
	 * If the current ended element is an operation put this
	 * operation into _operationsList and reset paramList and
	 * the current operation name.
	 * 
	 * If the current ended element is an attachment put
	 * _operationParam into paramList by its index. _operationParam
	 * is created again in the startElement().
	 */ 
	public void endElement (String nsi, String name, String nsq) {
		if (name.equals("OPERATION")) {
			_extraDataReader.getOperationsList().put(_currentOperation, _paramList);
			_paramList = null;
			_currentOperation = null;
		}
		if (name.equals("Attachment")) {
			// An Attachment must sit inside an OPERATION, because _paramList is set to null after
			// each OPERATION ends. Attachments are keyed by their Index, so a repeated index
			// replaces the earlier entry.
			_paramList.put(new Integer(_operationParam.getParamIndex()), _operationParam);
			_isAttachment = false;
		}
		// Clearing the tag makes text that falls between elements, such as whitespace, match no
		// tag in either setTagValue.
		_currentTag = "";
	}
}
