package com.torrazo.edeveloper.ssj.builder;

import java.util.LinkedList;

/**
 * This class used to get from JavaReader the data of an operation.
 */
public class Operation {
	private String _operationPrototype;
	private LinkedList _operationParams;
	private String _programName;
	/**
	 * Passed in from JavaReader, which sets it when an attachment entry is placed among the
	 * parameters.
	 */
	private boolean _attachmentOperation;

	/**
	 * This constructor used by JavaReader for creating a Operation object that contains 
	 * all the operation data.
	 */	
	public Operation(String operationPrototype, LinkedList operationParams, 
		String programName, boolean attachmentOperation) {
		_operationPrototype = operationPrototype;
		// The list is stored as given. Its last entry is either the response or an index-0
		// attachment.
		_operationParams = operationParams;
		_attachmentOperation = attachmentOperation;
		_programName = programName;
	}
		
	public String getOperationPrototype() {
		return _operationPrototype;
	}

	public LinkedList getOperationParams() {
		return _operationParams;
	}
	
	public String getProgramName() {
		return _programName;
	}

	public boolean isOperationHasAttachment() {
		return _attachmentOperation;
	}
}
