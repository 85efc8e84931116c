/*
 * Wraps one service request held by a native requester library. A constructor stores the request
 * parameters, makes sure the shared config exists and builds a native request handle. The add
 * methods attach arguments, attachments and named variables to that handle, and execute sends it
 * to the server address set at that time. The get methods then read the return value, the output,
 * the in-out arguments and the variables back from the same handle. endExecute releases the
 * handle, and finalize calls it if it has not run. A static counter of executing requests, changed
 * under the class lock, lets setSettings change global settings only when no request is counted.
 */
package com.torrazo.api;

import java.math.BigInteger;

public class Mgrequest
{
	/**
	 * Set by endExecute and by a failed name check, so that finalize does not end the request a
	 * second time.
	 */
	private boolean _isEnded=false;
	/**
	 * Volatile so that setSettings reads the current count without taking the lock. Every change
	 * to it is made under Mgrequest.class.
	 */
	private static volatile int _numberOfRequest = 0;
	// Whether this request is counted in _numberOfRequest (from execute to endExecute).
	private boolean _isCounted=false;
	/**
	 * Returned by the native builder. Every later native call on this request takes it.
	 */
	private int	_requestHandle;
		
	// Request constructor fields 
	private String _requestFromString;
	private String _applicationName;  
	private String _programName;   
	private int		_flags;     
	private byte	_mdlwrCode;     
	private double	_ctxId;
	private int		_sessionCnt;
	private byte 	_priority;
	private String  _username;
	private String  _password;
	private String  _resultFileName;
	private int     _brokerTimeout;
	private int     _requesterTimeout;
	private String	_clientHost;
	
	// Execute fields
	private String  _msgSrvr;
	private String  _altMsgSrvr;
	
	// Attachment index
	private int		_attachmentIndexIn = 0;
	/**
	 * Reading starts at variable index 2, the same index where getHeaders starts its scan.
	 */
	private int		_attachmentIndexOut = 2;


	// constants
	public static final byte RQ_MDLWR_BROKER = 1;
	public static final double NO_CTX_ID = 0xffffffffffffffffL;
	public static final int NO_SESSION_CNT = 0;
	/**
	 * Casting the int to byte gives -1.
	 */
	public static final byte RQ_USE_DEFAULT_PRIORITY = (byte)0xffffffff;
	
	public static final byte RQ_ATTR_ALPHA = 1;
	public static final byte RQ_ATTR_BINARY = 3;
	public static final byte RQ_ATTR_NUMERIC = 4;
	public static final byte RQ_ATTR_NUMERIC_FLOAT = 5;
	public static final byte RQ_ATTR_NUMERIC_DOUBLE = 6;
	public static final byte RQ_ATTR_LOGICAL = 7;
	public static final byte RQ_ATTR_NULL = 8;
	public static final byte RQ_ATTR_UNICODE = 9;
	
	public static final byte RQ_ATTR_BINARY_ATTACHMENT = 10;
	public static final byte RQ_ATTR_BINARY_JAVA_OBJECT = 11;
	
	/**
	 * Argument types above this value are offset by it. getModifiedArgumentsType subtracts it to
	 * recover the base type.
	 */
	public static final byte RQ_ATTR_NOT_MODIFIED = 21;
	public static final byte RQ_ATTR_NOT_EXPENDED	= 22;
	
	/**
	 * These are bit flags combined with |. For example, WAIT|RET_VAL gives 0x4400, the value the
	 * two-argument constructor uses.
	 */
	public static final int RQ_REQ_FLAG_NONE		= 0x00;
	public static final int RQ_REQ_FLAG_WAIT		= 0x00000400;
	public static final int RQ_REQ_FLAG_HTTP		= 0x00001000;
	public static final int RQ_REQ_FLAG_RET_VAL		= 0x00004000;
	public static final int RQ_REQ_FLAG_WEBS		= 0x00010000;

	public static final boolean SUCCESSFULL			= true;
	public static final String	DEFAULT_MSG_SRVR	= "4000";

	public static final byte LOWEST					= (byte)0;
	public static final byte LOW					= (byte)2;
	public static final byte NORMAL					= (byte)4;
	public static final byte HIGH					= (byte)6;
	public static final byte HIGHEST				= (byte)9;
	public static final int UNABLE_TO_LOAD_REQUESTER_LIBARY = -1;
	
	public static final int RQMRB_INF_APP_NOT_FOUND = -41;
	public static final int RQMRB_INF_APP_IN_USE = -42;

	public static final int RQGNRC_ERR_APP_NOT_FOUND = -103;
	public static final int RQGNRC_ERR_APP_IN_USE = -104;
	public static final int RQGNRC_ERR_APPNAME_REQUIRED = -113;
	public static final int RQGNRC_ERR_PRGNAME_REQUIRED = -114;

	/**
	 * Mgexception returns a fixed message for this code instead of asking the native library.
	 */
	public static final int REQUESTER_NOT_INITIALIZED	= -99999;

	public static final int UNKNOWN						= -10000;

	// public methods
	/**
	 * This method is used for setting the request environment. 
	 * 
	 * @param mdlwrCode			Middleware code.
	 * @param ctxId				Context id.
	 * @param sessionCnt		Session count.
	 * @param applicationName	The servername (AppName).
	 * @param programName		The prg number (PrgName).
	 * @param priority			Priority: LOWEST, LOW, NORMAL, HIGH, HIGHEST or RQ_USE_DEFAULT_PRIORITY to use applicative priority.
	 * @param flags				Request flags.
	 * @param username			REST connector field.
	 * @param password			REST connector field.
	 * @param resultFileName	REST connector field.
	 * @param brokerTimeout		REST connector field.
	 * @param requesterTimeout	REST connector field.
	 * @param clientHost		REST connector field.
	 * @return 					The request handler.
	 */
	private native int MGReqBuildServiceRequest(byte mdlwrCode, double ctxId, int sessionCnt,
			String applicationName, String programName, byte priority, int flags, String username,
			String password, String resultFileName, int brokerTimeout, int requesterTimeout,
			String clientHost);
	
	private native int MGReqBuildRequestFromString(String requestFromString, String escapeChars,
		 String separatorChars);

	private native int MGReqAddArg(int requestHandle, ARGUMENT arg);	

	private native void MGReqExecuteRequest(
			int requestHandle, String msgSrvr, String username, String password, String altMsgSrvr,
			String msgSrvrCallType, String msgSrvrZip, Integer reasonCode, Integer reasonDetail,
			Double	ctxId, Integer sessionCnt, byte[] resultBuf, Integer resultLen,
			Integer ServerTicks, Integer RequesterTicks, byte[] extErrorText);

	private native int MGReqGetServiceRequestArg(int requestHandle, int argIdx,	ARGUMENT arg);
	
	private native int MGReqGetServiceRequestResult(int requestHandle, int resultCode, ARGUMENT result);
	
	private native int MGReqGetServiceRequestVar(int requestHandle, int varIdx, byte[] varName,	ARGUMENT var);

	private native void MGReqEndRequest(int requestHandle);
	
	private native int MGReqAddVar(int requestHandle, String varName, ARGUMENT arg);

	/**
	 * execute passes whatever value is set when it runs, and null if none was ever set.
	 */
	public void setServerAddress(String serverAddress)
	{
		_msgSrvr = serverAddress;
	}
	
	public void setAltServerAddress(String altServerAddress)
	{
		_altMsgSrvr = altServerAddress;
	}
	
	/**
	 * Creates the shared config if it does not exist yet. It applies the settings only when no
	 * request is counted as executing, and otherwise does nothing.
	 */
	public void setSettings(String serverAddress, String altServerAddress, byte logLevel, String logDirectory, String requestLogFileNameFormat, String okStatFileNameFormat,String errorStatFileNameFormat, int errorStatYieldCount, int okStatTimePeridoMin,int saveLastResultsForEachSlotTimePeridoMin, boolean useLocalServicesOnly)
	{
		if(_numberOfRequest == 0)
		{
			MgrequestCofigFactory.createMgrequestConfig().MGReqSetSettings(serverAddress, altServerAddress, logLevel, logDirectory, requestLogFileNameFormat, okStatFileNameFormat, errorStatFileNameFormat, errorStatYieldCount, okStatTimePeridoMin, saveLastResultsForEachSlotTimePeridoMin, useLocalServicesOnly);
		}
	}
	
	// inner classes
	private class ARGUMENT
	{
		byte type;
		int len;
		Object data;
		boolean isModified;
		
		public byte getType()
		{
			return type;
		}
	}

	
	// public Constructors

	/**
	 * Constructor from 9 separate parameters.
	 * @param applicationName - The servername (AppName).
	 * @param programName - The program (PrgName).
	 * @param priority - Priority: LOWEST, LOW, NORMAL, HIGH, HIGHEST or RQ_USE_DEFAULT_PRIORITY to use applicative priority.
	 * @param flags - Request flags.
	 * @param username - REST connector field.
	 * @param password - REST connector field.
	 * @param resultFileName - REST connector field.
	 * @param brokerTimeout - REST connector field.
	 * @param requesterTimeout - REST connector field.
	 */
	public Mgrequest(String applicationName, String programName, byte priority, int flags,
				String username, String password, String resultFileName, int brokerTimeout,
				int requesterTimeout) throws Mgexception
	{
		// Throws Mgexception if either name is null. Otherwise the native handle is built right
		// away.
		setDataForRequest(applicationName, programName, priority, flags,
				username, password, resultFileName, brokerTimeout,
				requesterTimeout);
	}

	/**
	 * Constructor from initialization string
	 * @param requestFromString The servername (AppName), the program (PrgName) and additional parameters.
	 */
	public Mgrequest(String requestFromString) throws Mgexception
	{
		setDataForRequest(requestFromString);
	}

	/**
	 * Constructor from 2 parameters
	 * @param applicationName - The servername (AppName).
	 * @param programName - The program (PrgName).
	 */
	public Mgrequest(String applicationName, String programName) throws Mgexception
	{
		// Uses the default priority, the wait and return-value flags, an empty username and
		// password, no result file and zero timeouts.
		setDataForRequest(applicationName, programName, RQ_USE_DEFAULT_PRIORITY, RQ_REQ_FLAG_WAIT | RQ_REQ_FLAG_RET_VAL,"","", null, 0, 0);
	}

	// private Helper methods

	private void setDataForRequest(String applicationName, String programName, byte priority, int flags,
			String username, String password, String resultFileName, int brokerTimeout, int requesterTimeout) throws Mgexception
	{
		MgrequestCofigFactory.printToLog("Start Mgrequest, AppName:" + applicationName + "PrgName:" + programName );
		
		// The config is created only once per class load. The startup parameters reset here are
		// read first, and used only if no config exists yet.
		MgrequestCofigFactory.createMgrequestConfig();
		MgrequestCofigFactory.setMgrequest(null,0,null);

		int reasonCode = 0;
		// The application name is checked first, so when both names are null the code is
		// RQGNRC_ERR_APPNAME_REQUIRED (-113).
		if (applicationName == null)
		{
			reasonCode = RQGNRC_ERR_APPNAME_REQUIRED;
		}
		else if (programName == null)
		{
			reasonCode = RQGNRC_ERR_PRGNAME_REQUIRED;
		}
		if (reasonCode != 0)
		{			
			MgrequestCofigFactory.printToLog("Error in Mgrequest");
			MgrequestCofigFactory.printToLog("End Mgrequest");
			// No handle has been built at this point, so the request is marked as ended to keep
			// finalize from calling endExecute.
			_isEnded=true;
			throw new Mgexception(reasonCode);
		}
		// Context and session are fixed to their "none" values. The client host and both server
		// addresses are reset.
		_mdlwrCode = RQ_MDLWR_BROKER;
		_ctxId = NO_CTX_ID;
		_sessionCnt = NO_SESSION_CNT;
		_applicationName = applicationName;
		_programName = programName;
		_priority = priority;
		_flags = flags;
		_username = username;
		_password = password;
		_resultFileName = resultFileName;
		_brokerTimeout = brokerTimeout;
		_requesterTimeout = requesterTimeout;
		
		_clientHost = null;
		_msgSrvr = null;
		_altMsgSrvr = null;
		
		
		buildRequest();
		MgrequestCofigFactory.printToLog("End Mgrequest");
	}

	private void setDataForRequest(String requestFromString) throws Mgexception
	{
		// The string is not checked for null. It is handed to the native builder, which parses it.
		MgrequestCofigFactory.printToLog("Start Mgrequest:" + requestFromString);
		
		MgrequestCofigFactory.createMgrequestConfig();
		MgrequestCofigFactory.setMgrequest(null,0,null);

		_requestFromString = requestFromString;
		buildRequest();
		MgrequestCofigFactory.printToLog("End Mgrequest");
	}

	
	/**
	 * Maps the exact runtime class of objArg to an RQ_ATTR type and a length, then adds it to the
	 * handle. A class that is not in the table and is not String or StringBuffer is cast to
	 * byte[].
	 */
	public void addArgument(Object objArg)
	{
		ARGUMENT arg = new ARGUMENT();

		// A null argument is sent as RQ_ATTR_NULL with length 0.
		if (objArg == null)
		{
			arg.type = RQ_ATTR_NULL;
			arg.data = null;
			arg.len = 0;
			mgAddArg(arg);
			return;
		}
		String strClass = objArg.getClass().getName();
		String[] arrClassName = {"java.lang.Boolean", "java.lang.Byte",
								"java.lang.Short", "java.lang.Integer",
								"java.lang.Long", "java.lang.Character",
								"java.lang.Float", "java.lang.Double",
								"java.math.BigInteger"};
		// Each row matches the class name at the same index, giving the type code and then the
		// length in bytes. For example, Integer is at index 3, which maps to RQ_ATTR_NUMERIC with
		// length 4.
		int[][] arrType = {{RQ_ATTR_LOGICAL, 1},    //Bool
							{RQ_ATTR_NUMERIC, 1},   //Byte
							{RQ_ATTR_NUMERIC, 2},   //Short
							{RQ_ATTR_NUMERIC, 4},   //Int
							{RQ_ATTR_NUMERIC, 8},   //Long
							{RQ_ATTR_ALPHA, 2},     //Char
							{RQ_ATTR_NUMERIC_FLOAT, 4},//Float
							{RQ_ATTR_NUMERIC_DOUBLE, 8},//Double
							{RQ_ATTR_NUMERIC, 8}};  //BigInteger
		int k;
		for (k=0; k<arrClassName.length; k++)
		{
			if (strClass.equals(arrClassName[k]))
			{
				arg.type = (byte)arrType[k][0];
				arg.len = arrType[k][1];
				// longValue keeps only the low 64 bits, so a BigInteger outside the long range
				// wraps around.
				if(strClass.equals("java.math.BigInteger"))
					objArg=new Long(((BigInteger)objArg).longValue());
				arg.data = objArg;
				mgAddArg(arg);
				return;
			}
		}
		if (strClass.equals("java.lang.String"))
		{
			arg.type = RQ_ATTR_UNICODE;
			// The length is counted in chars (UTF-16 code units), not in bytes.
			arg.len = (((String)objArg).length());
		}	
		else if (strClass.equals("java.lang.StringBuffer"))
		{
			arg.type = RQ_ATTR_UNICODE;
			// The length is taken from the text, but data stays the StringBuffer object itself.
			String str = objArg.toString();
			arg.len = str.length();
		}
		else //byte[]
		{
			arg.type = RQ_ATTR_BINARY;
			arg.len = ((byte[])objArg).length;
		}
		arg.data = objArg;
		mgAddArg(arg);
	}
	
	/**
	 * b must not be null, because its length is read. Each call uses the next index as the
	 * variable name.
	 */
	public void addAttachment(byte[] b)
	{
		ARGUMENT argAttachment = new ARGUMENT();
		
		argAttachment.type = RQ_ATTR_BINARY_ATTACHMENT;
		argAttachment.len = b.length;
		argAttachment.data = b;
		MGReqAddVar(_requestHandle, String.valueOf(_attachmentIndexIn++), argAttachment);
	}
	
	/**
	 * Stored under the name SOAPHEADER, the same name getHeaders searches for.
	 */
	public void addHeaders(String headers)
	{
		ARGUMENT argHeaders = new ARGUMENT();
		
		argHeaders.type = RQ_ATTR_UNICODE;
		argHeaders.len = headers.length();
		argHeaders.data = headers;
		MGReqAddVar(_requestHandle, "SOAPHEADER", argHeaders);
	}
	
	/**
	 * Scans the variables from index 2 for as long as the native call returns 1. Each name is read
	 * into a 100-byte buffer, decoded with the default charset, trimmed and compared to
	 * SOAPHEADER. Returns null if no variable matches.
	 */
	public String getHeaders()
	{
		ARGUMENT argHeaders = new ARGUMENT();
		byte[] varNameBuffer = new byte[100];
		int varIndex = 2;
		int ret = MGReqGetServiceRequestVar(_requestHandle, varIndex, varNameBuffer, argHeaders);
		
		while (ret == 1)
		{
			String varName = new String(varNameBuffer).trim();
			if (varName.equals("SOAPHEADER"))
				return (String)argHeaders.data;
				
			varIndex++;
			ret = MGReqGetServiceRequestVar(_requestHandle, varIndex, varNameBuffer, argHeaders);
		}		
		
		return null;
	}

	/**
	 * Resumes at _attachmentIndexOut and moves past every variable it reads. It returns the first
	 * binary attachment and leaves the index just after it, so the next call continues from there.
	 * It returns null once the native call returns a value other than 1.
	 */
	public byte[] getNextAttachment()
	{
		ARGUMENT argAttachment = new ARGUMENT();
		
		int ret = 1;
		while (ret == 1)
		{
			ret = MGReqGetServiceRequestVar(_requestHandle, _attachmentIndexOut, null, argAttachment);
			if (argAttachment.type == RQ_ATTR_BINARY_ATTACHMENT)
			{
				_attachmentIndexOut++;
				return (byte[])argAttachment.data;
			}
			_attachmentIndexOut++;
		}
		return null;
	}
	
	public String getNextHeader()
	{
		
		return null;
	}
	/**
	 * Sent as a Unicode variable named REMOTE_ADDR. remoteAddr must not be null.
	 */
	public void setRemoteAddr(String remoteAddr)
	{
		ARGUMENT argRemoteAddr = new ARGUMENT();
		
		argRemoteAddr.type = RQ_ATTR_UNICODE;
		argRemoteAddr.len = remoteAddr.length();
		argRemoteAddr.data = remoteAddr;
		MGReqAddVar(_requestHandle, "REMOTE_ADDR", argRemoteAddr);
	}

	/**
	 * Counts the request before the native call. The count stays in place even if the call throws,
	 * until endExecute removes it. When the method returns, it always returns true. A failure is
	 * logged and then rethrown.
	 */
	public boolean execute() throws Mgexception
	{
		MgrequestCofigFactory.printToLog("Start " + "execute: requestID=" + _requestHandle);
		boolean blnRtn = SUCCESSFULL;
		try 
		{
			// The check and the set happen under the class lock, so a request already counted by
			// an earlier execute is not counted again.
			synchronized (Mgrequest.class) { if (!_isCounted) _numberOfRequest++; _isCounted=true; }
			mgExecuteRequest();
		}
		catch(Mgexception e)
		{
			MgrequestCofigFactory.printToLog("Error in " + "execute: requestID=" + _requestHandle + ", " + e.getMessage());
			MgrequestCofigFactory.printToLog("End " + "execute: requestID=" + _requestHandle);
			throw e;
		}
		MgrequestCofigFactory.printToLog("End " + "execute: requestID=" + _requestHandle);
		return blnRtn;
	}

	/**
	 * Releases the native handle and removes the request from the count. finalize also calls this
	 * method for a request that has not ended.
	 */
	public void endExecute() 
	{
		MgrequestCofigFactory.printToLog("Start " + "endExecute: requestID=" + _requestHandle);
		mgEndRequest();
		synchronized (Mgrequest.class) { if (_isCounted) _numberOfRequest--; _isCounted=false; }
		_isEnded=true;
		MgrequestCofigFactory.printToLog("End " + "endExecute: requestID=" + _requestHandle);
	}

	/**
	 * Each call queries the native library again using result code 0, and the new ARGUMENT is then
	 * replaced by the one that call returns.
	 */
	public Object getReturnValue() 
	{
		ARGUMENT arg = new ARGUMENT();
		arg = mgGetReturnValue();
		return arg.data;
	}

	public byte getReturnValueType() 
	{
		ARGUMENT arg = new ARGUMENT();
		arg = mgGetReturnValue();
		return arg.type;
	}

	public Object getOutput() 
	{
		ARGUMENT arg = new ARGUMENT();
		arg = mgGetOutput();
		return arg.data;
	}

	/**
	 * Returns the data the native library filled in for the in-out argument at index param. Use
	 * getModifiedArgumentsType to get its type.
	 */
	public Object getModifiedArgument(int param)
	{
		ARGUMENT arg = new ARGUMENT();
		arg = mgGetInOutRequestArg(param);
		if (arg.type <= RQ_ATTR_NOT_MODIFIED)
		{
			arg.isModified = true;
		}
		else
		{
			arg.type -= RQ_ATTR_NOT_MODIFIED; 
		}
		return arg.data;
	}

	public byte getModifiedArgumentsType(int param)
	{
		ARGUMENT arg = new ARGUMENT();
		arg = mgGetInOutRequestArg(param);
		// Worked example: a type of 25 becomes 25-21=4 (RQ_ATTR_NUMERIC). A type of 21 or below,
		// such as 4 or 21, is returned unchanged.
		if (arg.type > RQ_ATTR_NOT_MODIFIED)
		{
			arg.type -= RQ_ATTR_NOT_MODIFIED; 
		}
		return arg.type;
	}

	//Private Helper methods

	private void buildRequest()
	{
		MgrequestCofigFactory.printToLog("Start buildRequest");
		mgBuildRequest();
		MgrequestCofigFactory.printToLog("End buildRequest");
	}


	private void mgBuildRequest()
	{
		MgrequestCofigFactory.printToLog("Start mgBuildRequest");
		// The builder is chosen by which constructor ran: the string constructor sets
		// _requestFromString, while the separate-parameter constructors leave it null.
		if (_requestFromString == null)
		{
			_requestHandle = MGReqBuildServiceRequest(_mdlwrCode, _ctxId, _sessionCnt,
				_applicationName, _programName, _priority, _flags, _username, _password,
				_resultFileName, _brokerTimeout, _requesterTimeout, _clientHost);
		}
		else
		{
			// "-/" is passed as the escape characters and "," as the separator.
			_requestHandle = MGReqBuildRequestFromString(_requestFromString, "-/", ",");
		}
		MgrequestCofigFactory.printToLog("End mgBuildRequest: requestID=" + _requestHandle);
	}

	private int mgAddArg(ARGUMENT arg)
	{								
		return MGReqAddArg(_requestHandle, arg);
	}

	/**
	 * Passes Integer objects and byte arrays to the native call to receive its results: a 50-byte
	 * result buffer and a 500-byte buffer for extended error text. A non-zero reasonCode means
	 * failure, and the exception is then built from reasonDetail, not from reasonCode.
	 */
	private void  mgExecuteRequest() throws Mgexception
	{
		MgrequestCofigFactory.printToLog("Start mgExecuteRequest: requestID=" + _requestHandle);
		Integer reasonCode = new Integer(0);
		Integer reasonDetail = new Integer(0);
		Integer resultLen = new Integer(0);
		byte[] buf = new byte[50];
		byte[] extErrorText = new byte[500];
		    
		MGReqExecuteRequest(_requestHandle, _msgSrvr, null, null, _altMsgSrvr, 
		null, null, reasonCode, reasonDetail, null, 
		null, buf, resultLen, null, 
		null, extErrorText);
		if (reasonCode.intValue() != 0)
		{
			MgrequestCofigFactory.printToLog("Error in mgExecuteRequest: ReasonCode=" + reasonDetail.intValue() + " requestID=" + _requestHandle);
			MgrequestCofigFactory.printToLog("End mgExecuteRequest: requestID=" + _requestHandle);
			// Extended error text is passed on only for reason code -138
			String extendedErrorStr = null;
			// The buffer is decoded with the default charset and trimmed, so a buffer that was
			// never written yields an empty string.
			extendedErrorStr = new String(extErrorText);
			extendedErrorStr = extendedErrorStr.trim();				
			if ((extendedErrorStr.length() > 0) && (reasonDetail.intValue() == -138))
				throw new Mgexception(reasonDetail.intValue(), extendedErrorStr);
			else
				throw new Mgexception(reasonDetail.intValue());
		}
		MgrequestCofigFactory.printToLog("End mgExecuteRequest: requestID=" + _requestHandle);
	}

	private ARGUMENT mgGetInOutRequestArg(int argIdx)
	{
		ARGUMENT arg = new ARGUMENT();
		// The native call fills arg in place. Its return value is not checked.
		MGReqGetServiceRequestArg(_requestHandle, argIdx, arg);
		return arg;
	}

	private ARGUMENT mgGetReturnValue()
	{
		ARGUMENT returnValue = new ARGUMENT();
		// result code 0: return value
		MGReqGetServiceRequestResult(_requestHandle, 0,returnValue);
		return returnValue;
	}

	private ARGUMENT mgGetOutput()
	{
		ARGUMENT returnOutput = new ARGUMENT();
		// result code 1: output
		MGReqGetServiceRequestResult(_requestHandle, 1,returnOutput);
		return returnOutput;
	}

	private void  mgEndRequest()
	{
		MgrequestCofigFactory.printToLog("End mgEndRequest: requestID=" + _requestHandle);
		MGReqEndRequest(_requestHandle);
		MgrequestCofigFactory.printToLog("End mgEndRequest: requestID=" + _requestHandle);
	}
	
	/**
	 * Calls cleanUp on the shared config, creating the config first if it does not exist. It
	 * neither ends individual request handles nor resets the request counter.
	 */
	public static void endAllRequests()
	{
		MgrequestCofigFactory.createMgrequestConfig().cleanUp();
	}
	
	/**
	 * Has an effect only if called before the shared config is first created. Each constructor
	 * resets these parameters to null right after it creates or fetches the config.
	 */
	public static void setRequesterParams(String callingIdString, int flags, String iniPath)
	{
		MgrequestCofigFactory.setMgrequest(callingIdString, flags, iniPath);
	}
	
	protected void finalize() throws Throwable
	{
		// A request that was ended through endExecute, or that failed its name check, is skipped
		// here.
		if(!_isEnded)
		{
			endExecute();
		}
		super.finalize();
	}
}
