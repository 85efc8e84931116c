/*
 * Reads a WSDL document through the javax.wsdl API and describes the parameters of its operations
 * as OperationParam objects. The String constructor reads the document and indexes each binding
 * operation by name, which getOperations exposes. GetParametersInfo separately reads a given WSDL
 * and collects the parameters of one operation on one named port. Both use _definition, which init
 * replaces on each call, so GetParametersInfo also changes the definition of a parser built from a
 * file, while the operation map built at construction stays as it was.
 */
package com.torrazo.edeveloper.ssj.builder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

public class WsdlParser 
{
  	/**
  	 * Maps an operation name to a map from part name to OperationParam; parseOperations fills it
  	 * once and getOperations hands it out as is.
  	 */
  	private HashMap _operationsList = new HashMap();
  	private Definition	_definition;
	
	// output of GetParametersInfo
  	private HashMap _paramsList;

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Function: c'tor
	//////////////////////////////////////////////////////////////////////////////////////////////////////
    public WsdlParser(String wsdlFile) throws WSDLException
   {
	   init(wsdlFile);
	   parseOperations();
   }
    /**
     * Leaves _definition null and the operation map empty; on such a parser only
     * GetParametersInfo, which calls init itself, gives results.
     */
    public WsdlParser()
   {
	   
   }
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Function: init
	//////////////////////////////////////////////////////////////////////////////////////////////////////
   private void init(String wsdlURI) throws WSDLException
   {
	   	// create a WSDLFactory
		WSDLFactory wsdlFactory = WSDLFactory.newInstance();
		// use WSDLFactory to create a WSDLReader
		WSDLReader wsdlReader = wsdlFactory.newWSDLReader();

		// read in the service definition
 		_definition = wsdlReader.readWSDL(wsdlURI);
		// A null result is reported with the same exception type that the reader declares.
		if (_definition == null) 
		{
			throw new WSDLException("PARSER_ERROR", "No Definition file");
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Function: parseOperations
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	private void parseOperations() 
	{
		// Every binding is scanned, so an operation name found in two bindings keeps only the
		// parameters of the last one iterated, because put replaces the earlier map.
		Map bindingsMap = _definition.getBindings();
		Collection inputBindings = bindingsMap.values();
		Iterator bindingIter = inputBindings.iterator();
		while(bindingIter.hasNext()) 
		{
			Binding bind = (Binding)bindingIter.next();
			List bindingOperList = bind.getBindingOperations();
			// for each operation
			for (int i=0; i<bindingOperList.size(); i++) 
			{
				// get the operation name
				BindingOperation bindOper = (BindingOperation)bindingOperList.get(i);
				String operationName = bindOper.getName();
				// getting the data types of the operation parameters
				List partsInputList = bindOper.getOperation().getInput().getMessage().getOrderedParts(null);
				// get the operation parameters
				HashMap paramsList = new HashMap();
				_operationsList.put(operationName, paramsList);
				// Input parts are entered first as IN, so that output parts with the same name can
				// be recognised below.
				for (int j=0; j<partsInputList.size(); j++) 
				{
					Part part = (Part)partsInputList.get(j);
					String name = part.getName();
					QName elem = part.getElementName();
					OperationParam param = new OperationParam(name, null, elem, "IN");
					paramsList.put(name, param);
				}
				// A one-way operation has no output message.
				List partsOutputList = bindOper.getOperation().getOutput() == null ? java.util.Collections.EMPTY_LIST : bindOper.getOperation().getOutput().getMessage().getOrderedParts(null);
				for (int j=0; j<partsOutputList.size(); j++) 
				{
					Part part = (Part)partsOutputList.get(j);
					String name = part.getName();
					QName elem = part.getElementName();
					// A part name found in both messages becomes IN/OUT on the existing object,
					// and one found only in the output becomes OUT. Input {a, b} and output {b,
					// result} give a IN, b IN/OUT and result OUT.
					OperationParam param = (OperationParam)paramsList.get(name);
					if (param == null) 
					{// new param
						param = new OperationParam(name, null, elem, "OUT");
					}
					else 
					{// if inout
						param.setDirection("IN/OUT");
					}
					paramsList.put(name, param);
				}
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Function: GetParametersInfo
	// extracts method parameters using services/ports/operations.
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	public  Collection GetParametersInfo(String wsdlURI, String portName, String operName) throws WSDLException 
	{
		init(wsdlURI);
		// A fresh map on each call, so the results of an earlier call are dropped.
		_paramsList = new HashMap();
		Map servicesMap = _definition.getServices();

		Collection services = servicesMap.values();
		Iterator serviceIter = services.iterator();

		while (serviceIter.hasNext()) 
		{
			Service svr = (Service) serviceIter.next();

			// Every service with a port of this name contributes, not only the first.
			Port port = svr.getPort(portName);

			if (port != null) 
			{
				Binding binding = port.getBinding();

				PortType portType = binding.getPortType();

				List portOperList = portType.getOperations();
				for (int i=0; i<portOperList.size(); i++) 
				{
					javax.wsdl.Operation operation = (javax.wsdl.Operation)portOperList.get(i);

					String operationName = operation.getName();

					if (operationName.equals(operName)) 
					{
						List partsInputList = operation.getInput().getMessage().getOrderedParts(null);

						for (int j=0; j<partsInputList.size(); j++) 
						{
							Part part = (Part)partsInputList.get(j);

							String name = part.getName();
							QName elem = part.getElementName();
							OperationParam param = new OperationParam(name, null, elem, "IN");
							// The prefixes keep input and output parts apart: a part "id" in both
							// messages gives two entries, P$_id as IN and R$_id as OUT, unlike the
							// IN/OUT merge in parseOperations. Within one prefix, a later part or
							// operation with the same name replaces the earlier entry.
							_paramsList.put("P$_" +name, param);
						}
						List partsOutputList = operation.getOutput() == null ? java.util.Collections.EMPTY_LIST : operation.getOutput().getMessage().getOrderedParts(null);
						for (int j=0; j<partsOutputList.size(); j++) 
						{
							Part part = (Part)partsOutputList.get(j);
							String name = part.getName();
							QName elem = part.getElementName();
							OperationParam param = new OperationParam(name, null, elem, "OUT");
							_paramsList.put("R$_" +name, param);
						}
					}
				}
			}
		}
		// The returned view belongs to this call's map; a later call builds a new map and leaves
		// this one as it was.
		return _paramsList.values();
	}

	public HashMap getOperations() 
	{
		// Returns the internal map itself, so changes made by callers show in this parser.
		return _operationsList;
	}
}
