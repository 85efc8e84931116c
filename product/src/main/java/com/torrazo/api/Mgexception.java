package com.torrazo.api;

/**
 * Error raised while building or executing a request. Its text comes either from a stored message
 * or from the native library, looked up by error code.
 */
public class Mgexception extends Exception {

	private static final long serialVersionUID = 1L;

	private int _code;

	private	boolean _detailed = false;

	private String _message = null;

	/** A native method
	 * @param code    Any error code MG&reg;eDeveloper may return.
	 * @param detailed Specifies whether the message includes additional information.
	 * @param message  A placeholder where the message is copied.
	 * @return The error message.
	 */
	private native String MGReqGetErrorText( int code, boolean detailed, String message );
	
	
    /** Constructor.  If an error occurs, it will be of this class type.
	 * @param code  MG&reg;eDeveloper error code.
	 */
	protected Mgexception(int code) {
		// The base message stays empty because getMessage is overridden and builds the text on
		// every call.
		super("");
		_code = code;
	}


	/** Constructor.
	 * @param code MG&reg;eDeveloper error code.
	 * @param message Additional error information.
	 */
	protected Mgexception(int code, String message) {
		super("");
		_code = code;
		_message = message;
	}


    /** Allows you to set the level of informativeness of an error message.
	 * @param detailed {@code True} detailed information.
	 * {@code False} simple error description. (Default)
	 */
	public void setDetailed(boolean detailed) {
		_detailed = detailed;
	}


	/**
	 * @return		The error text.
	 */
	@Override
	public String getMessage()
	{
		MgrequestCofigFactory.printToLog("Start getMessage");
		String message = null;
		if (_message == null) {
			message = "Requester not initialized";
			// The blank string is only the placeholder handed to the native call. The text used is
			// the native call's return value.
			String buffer = new String (
			"                                                                                                                                    ");
		    // This code never reaches the native library, so the fixed text above is what is
		    // returned.
		    if ( _code != Mgrequest.REQUESTER_NOT_INITIALIZED )
				message = MGReqGetErrorText	( _code, _detailed, buffer );
			MgrequestCofigFactory.printToLog("Detailed Message is: " + message);
			MgrequestCofigFactory.printToLog("End getMessage");
			return message;
		} else {
			MgrequestCofigFactory.printToLog("Detailed Message is: " + _message);
			MgrequestCofigFactory.printToLog("End getMessage");
			return _message;
		}
	}
}
