/*
 * Parses a WSDL document with WSDL4J once, in the constructor. It builds a map from each binding
 * operation's name to a map of its message parts keyed by part name. Each part becomes an
 * OperationParam marked IN, OUT or IN/OUT, depending on whether it appears in the input message,
 * the output message, or both. getOperations returns that same map, not a copy.
 */
package com.torrazo.edeveloper.ssj.builder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Part;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

public class WsdlParser
{
	/**
	 * Keyed by operation name. A name repeated across bindings keeps only the entry from whichever
	 * binding is iterated last.
	 */
	private HashMap _operationsList;
	private Definition _definition;

	public WsdlParser(String fullPath) throws WSDLException
	{ 
		_operationsList = new HashMap(); 
		// init must run first, since parseOperations reads the definition it sets.
		init(fullPath);
		parseOperations();
	}

	private void init(String fullPath) throws WSDLException
	{
		
		//read definition file
		WSDLFactory wsdlFactory = WSDLFactory.newInstance();
		WSDLReader wsdlReader = wsdlFactory.newWSDLReader();
		_definition = wsdlReader.readWSDL(fullPath);
		if (_definition == null) 
		{ 
			throw new WSDLException("PARSER_ERROR", "No Definition file");
		}		
	}
	
	private void parseOperations() 
	{
		Iterator it = _definition.getBindings().values().iterator();
		while(it.hasNext())
		{
			Binding binding = (Binding) it.next();
			List bindingOperations = binding.getBindingOperations();
			for (int i=0;i<bindingOperations.size();i++)
			{
				BindingOperation bOp = (javax.wsdl.BindingOperation) bindingOperations.get(i);
				String opName = bOp.getName();

				//handle Input parameters
				List orderd = bOp.getOperation().getInput().getMessage().getOrderedParts(null);
				HashMap params = new HashMap();
				_operationsList.put(opName,params);
				for (int j=0;j<orderd.size();j++)
				{
					Part part = (javax.wsdl.Part) orderd.get(j);
					String partName = part.getName();
					QName qname = part.getElementName();
					params.put(partName, new OperationParam(partName,null,qname,"IN"));
				}

				//handle Output parameters				
				// A one-way operation has no output message.
				orderd = bOp.getOperation().getOutput() == null ? java.util.Collections.EMPTY_LIST : bOp.getOperation().getOutput().getMessage().getOrderedParts(null);
				for (int j=0;j<orderd.size();j++)
				{
					Part part = (javax.wsdl.Part) orderd.get(j);
					String partName = part.getName();
					QName qname = part.getElementName();
					// A part present in both messages is reused and marked IN/OUT, keeping the
					// element QName taken from the input part.
					OperationParam param = (OperationParam)params.get(partName);
					if (param==null)
					{
						param = new OperationParam(partName,null,qname,"OUT");
					}
					else
					{
						param.setDirection("IN/OUT");
					}
					params.put(partName,param);
				}
			}
		}
	}

	public HashMap getOperations()
	{ 
		return _operationsList; 
	}
	
}
