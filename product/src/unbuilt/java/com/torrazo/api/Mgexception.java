/*
 * An exception that carries a numeric reason code and builds its message text when asked.
 * getMessage returns the explicit text if a constructor supplied one. Otherwise it returns a fixed
 * text for REQUESTER_NOT_INITIALIZED, or asks the native library for the text of the code, with
 * the level of detail chosen by setDetailed. The constructors are protected, so instances are
 * created within this package, for example by Mgrequest.
 */
package com.torrazo.api;

public class Mgexception extends Exception 
{
	private int _code;
	private boolean _detailed = false;
	private String _message = null;

	private native String MGReqGetErrorText(int code, boolean detailed, String nativeBuffer);
	
	protected Mgexception(int code)
	{
		// The superclass message is left empty because getMessage is overridden and ignores it.
		super("");
		_code = code;
	}

	protected Mgexception(int code, String msg)
	{
		super("");
		_code = code;
		_message = msg;
	}

	/**
	 * Has an effect only on later getMessage calls, and only when no explicit message was given.
	 */
	public void setDetailed(boolean detailed)
	{
	    _detailed = detailed;
	}

	public String getMessage() 
	{
	    MgrequestCofigFactory.printToLog("Start getMessage");
	    String msg;
	    if (_message == null)
	    {
    		msg = "Requester not initialized";
    		// A preallocated blank string is passed to the native call as its buffer argument.
    		String nativeMsg = new String("                                                                                                                                    ");
    		// For REQUESTER_NOT_INITIALIZED the fixed text is kept and the native call is skipped.
    		if (_code != Mgrequest.REQUESTER_NOT_INITIALIZED)
    		{
    			msg = MGReqGetErrorText(_code, _detailed, nativeMsg);
    		}
    		MgrequestCofigFactory.printToLog("Detailed Message is: " + msg);
    		MgrequestCofigFactory.printToLog("End getMessage");
    		return msg;
	    }
	    else
	    {
    		MgrequestCofigFactory.printToLog("Detailed Message is: " + _message);
    		MgrequestCofigFactory.printToLog("End getMessage");
	        return _message;
	    }
	}    
}
