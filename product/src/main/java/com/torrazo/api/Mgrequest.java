package com.torrazo.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigInteger;

/**
 * One request. The native handle is built at construction. Then arguments and variables are added,
 * execute runs it, results are read, and endExecute releases the handle. Getters must run after
 * execute and before endExecute.
 */
public class Mgrequest {

	private boolean _isEnded = false;
	
	/** Number of requests currently being executed. */
	private static volatile int _numberOfRequest = 0;
	/** Whether this request is counted in _numberOfRequest (from execute to endExecute). */
	private boolean _isCounted = false;
	
	/**
	 * Set by the native build call and passed to every later native call on this request. It is
	 * not cleared by endExecute.
	 */
	private int _requestHandle;
	private String _requestFromString;
	private String _applicationName;
	private String _programName;
	private int _flags;
	private byte _mdlwrCode;
	private double _ctxId;
	private int _sessionCnt;
	private byte _priority;
	private String _username;
	private String _password;
	private String _resultFileName;
	private int _brokerTimeout;
	private int _requesterTimeout;
	private String _clientHost;
	private String _msgSrvr;
	private String _altMsgSrvr;
	/* Attachment handling internals */
	private int _attachmentIndexIn=0;
	/**
	 * Outgoing attachments are named by a counter starting at 0. Reading variables starts at index
	 * 2, the same start getHeaders uses.
	 */
	private int _attachmentIndexOut=2;


	/** Constant used to specify that the connection will be made via a broker and not straight to a server.
	 */
	public static final byte RQ_MDLWR_BROKER = 1;

	/** Constants used to specify special context ID values
	 *
	 */
	public static final double NO_CTX_ID = -1;

	public static final int NO_SESSION_CNT = 0;

	/** Constants used to specify the request priority
	 *
	 */
	public static final byte RQ_USE_DEFAULT_PRIORITY = -1;

	/** Constants used to specify the data type of the Magic variable.
	 */
	public static final byte RQ_ATTR_ALPHA				= 1;
	public static final byte RQ_ATTR_BINARY				= 3;
	public static final byte RQ_ATTR_NUMERIC			= 4;
	public static final byte RQ_ATTR_NUMERIC_FLOAT		= 5;	//IEEE_SINGLE data type, Length 4 Bytes 
	public static final byte RQ_ATTR_NUMERIC_DOUBLE		= 6;	//IEEE_DOUBLE data type, Length 8 Bytes
	public static final byte RQ_ATTR_LOGICAL			= 7;
	public static final byte RQ_ATTR_NULL				= 8;
	public static final byte RQ_ATTR_UNICODE			= 9;
	public static final byte RQ_ATTR_BINARY_ATTACHMENT	= 10;
	public static final byte RQ_ATTR_BINARY_JAVA_OBJECT	= 11;
	public static final byte RQ_ATTR_NUMERIC_ULONG_8BYTES = 17; // note that Java does not really have an unsigned type  
	public static final byte RQ_ATTR_NUMERIC_LONG_8BYTES = 18;
	
	/** This constant can be added to the RQ_ATTR_... values to indicate
	 * that the variable was not modified by the called program
	 */
	public static final byte RQ_ATTR_NOT_MODIFIED		= 21;
	/** This constant can be added to the RQ_ATTR_... values to indicate
	 * that the variable was not expended by the called program
	 */
	public static final byte RQ_ATTR_NOT_EXPENDED		= 22;


	/** Flags used to specify characteristics of the request
	 *
	 */
	public static final int RQ_REQ_FLAG_NONE     =    0;
	/**
	 * The flags are distinct powers of two, so they combine by addition: RQ_REQ_FLAG_WAIT +
	 * RQ_REQ_FLAG_RET_VAL = 1024 + 16384 = 17408.
	 */
	public static final int RQ_REQ_FLAG_WAIT     = 1024;
	public static final int RQ_REQ_FLAG_HTTP     = 4096;
	public static final int RQ_REQ_FLAG_RET_VAL  = 16384;
	public static final int RQ_REQ_FLAG_WEBS     = 65536;


	public static final boolean SUCCESSFULL = true;


	public static final String DEFAULT_MSG_SRVR  = "4000";



	/** Priority constants for requests
	 *
	 */
	public static final byte LOWEST  = 0;
	/**
	 * Priorities run from 0 to 9. RQ_USE_DEFAULT_PRIORITY (-1) lies outside that range and
	 * requests the default.
	 */
	public static final byte LOW     = 2;
	public static final byte NORMAL  = 4;
	public static final byte HIGH    = 6;
	public static final byte HIGHEST = 9;



	/** Requester status Codes:
	 *
	 */
	public static final int UNABLE_TO_LOAD_REQUESTER_LIBARY = -1;

	public static final int RQMRB_INF_APP_NOT_FOUND         = -41;
	public static final int RQMRB_INF_APP_IN_USE            = -42;

	public static final int RQGNRC_ERR_APP_NOT_FOUND        = -103;
	public static final int RQGNRC_ERR_APP_IN_USE           = -104;

	public static final int RQGNRC_ERR_APPNAME_REQUIRED     = -113;
	public static final int RQGNRC_ERR_PRGNAME_REQUIRED     = -114;

	/**
	 * For this code Mgexception returns a fixed text without calling the library.
	 */
	public static final int REQUESTER_NOT_INITIALIZED       = -99999;

	public static final int UNKNOWN                         = -10000;


	/** A native method
	 * @param MdlwrCode      Middleware code.
	 * @param CtxId          Context ID.
	 * @param SessionCnt     Session count.
	 * @param ApplicationName String.
	 * @param ProgramName    String.
	 * @param Priority       Request priority.
	 * @param Flags          Request flags.
	 * @param UserName       The User name is case sensitive.
	 * @param Password       The Password is case sensitive.
	 * @param ResultFileName String.
	 * @param BrokerTimeout  Broker timeout.
	 * @param RequesterTimeout Requester timeout.
	 * @param ClientHost     String.
	 * @return Request Handle
	 */
	private native int MGReqBuildServiceRequest( byte MdlwrCode,
							    				 double CtxId,
							    				 int SessionCnt,
							    				 String ApplicationName,
							    				 String ProgramName,
							    				 byte Priority,
							    				 int Flags,
							    				 String UserName,
							    				 String Password,
							    				 String ResultFileName,
							    				 int BrokerTimeout,
							    				 int RequesterTimeout,
							    				 String ClientHost );
	/** A native method
	 * @param RequestString Build Service Request from string (used to support old interface)
	 * @param VarsDelim     Variable delimiters, e.g. -/
	 * @param ValsDelim     Value delimiters, e.g. ,
	 * @return Request Handle
	 */
	private native int MGReqBuildRequestFromString( String RequestString,
				    						String VarsDelim,
				    						String ValsDelim );
  /** A native method
   * @param RequestHandle Request Handle
   * @param arg A  java class ARGUMENT that stores the Magic M$TYPE() type and its value
   * @return Error Code
   */
  private native int MGReqAddArg( int RequestHandle, ARGUMENT arg );

  /** A native method
   * @param RequestHandle    Request Handle
   * @param VarName      Variable name.
   * @param arg   A  java class ARGUMENT that stores the Magic M$TYPE() type and its value
   * @return Error Code
   */
  private native int MGReqAddVar( int RequestHandle,
                                  String VarName,
            							        ARGUMENT arg );

  /** A native method
   * @param RequestHandle    Request Handle
   * @param MsgSrvr          Server address.
   * @param DbName           String.
   * @param UserName         The User name is case-sensitive.
   * @param AltMsgSrvr       Alternate server address.
   * @param AltDbName        String.
   * @param AltUserName 	   The User name is case-sensitive.
   * @param RequestStatus    Non-zero when the request failed.
   * @param ReasonCode       Reason code of a failure.
   * @param CtxId            Context ID.
   * @param SessionCnt       Session count.
   * @param MdlwrCode        Middleware code buffer.
   * @param ResultLength     Result length.
   * @param RequesterStat    Requester status.
   * @param OpenDbCnt        Open database count.
   * @param RsltMsg          Result message buffer.
   */
  private native void MGReqExecuteRequest( int RequestHandle,
    										String MsgSrvr,
    										String DbName,
    										String UserName,
    										String AltMsgSrvr,
    										String AltDbName,
    										String AltUserName,
    										Integer RequestStatus,
    										Integer ReasonCode,
    										Double CtxId,
    										Integer SessionCnt,
    										byte[] MdlwrCode,
    										Integer ResultLength,
    										Integer RequesterStat,
    										Integer OpenDbCnt,
    										byte[] RsltMsg );

  /** A native method
   * @param RequestHandle    Request Handle
   * @param VarIndx		     Argument index.
   * @param arg   		     A class ARGUMENT (see above).
   * @return Error code
   */
  private native int MGReqGetServiceRequestArg( int RequestHandle,
    											   int VarIndx,
    											   ARGUMENT arg );


  /** A native method
   * @param RequestHandle    Request Handle
   * @param VarIndx		     Result index.
   * @param arg   		       A class ARGUMENT, whic contains the Magic M$TYPE() type of the value and the value.
   * @return Error code
   */
  private native int MGReqGetServiceRequestResult( int RequestHandle,
												   int VarIndx,
												   ARGUMENT arg );

	/** A native method
	 * @param RequestHandle    Request Handle
	 * @param VarIndx		     Variable index.
	 * @param VarName   		       A buffer receiving the variable name
	 * @param arg   		       A class ARGUMENT, whic contains the Magic M$TYPE() type of the value and the value.
	 * @return Error code
	 */
	private native int MGReqGetServiceRequestVar( int RequestHandle,
		    									   int VarIndx,
		    									   byte[] VarName,
		    									   ARGUMENT arg );

  /** A native method
   * @param RequestHandle    Request Handle
   */
  private native void MGReqEndRequest( int RequestHandle );


	/**
	 * Call this after construction, because setDataForRequest resets the address to null. It is
	 * read only by execute.
	 */
	public void setServerAddress(String MsgSrvr) {
		_msgSrvr = MsgSrvr;
	}

	public void setAltServerAddress(String AltMsgSrvr) {
		_altMsgSrvr = AltMsgSrvr;
	}

	/**
	 * Passes the requester settings to the library. Ignored while requests are being executed.
	 */
	public void setSettings( String ApplicationServerAddress,
							 String AltApplicationServerAddress,
							 byte   LogLevel,
							 String GeneralLogFile,
							 String RequestsLogPathName,
							 String InigeneralSettingFile,
							 String InigeneralSettingSection,
							 int    BrokerDefaultTimeout,
							 int    BrokerFieldTimeout,
							 int    InGeneralSetting,
							 boolean DebugRequest ) {
		// The settings reach the library only while no request is between execute and endExecute.
		// Otherwise the call is silently ignored.
		if (_numberOfRequest == 0) {
			// The shared configuration, and with it library startup, is created on first use.
			MgrequestCofigFactory.createMgrequestConfig().MGReqSetSettings(ApplicationServerAddress,
					AltApplicationServerAddress, LogLevel, GeneralLogFile, RequestsLogPathName,
					InigeneralSettingFile, InigeneralSettingSection, BrokerDefaultTimeout,
					BrokerFieldTimeout, InGeneralSetting, DebugRequest);
		}
	}


	/** Creates a request for the given application and program.
	 * @param ApplicationName String.
	 * @param ProgramName String.
	 * @param Priority int.
	 * @param Flags    int.
	 * @param UserName String. This value is <b>case sensitive</b>.
	 * @param Password String. This value is <b>case sensitive</b>.
	 * @param ResultFileName  Reserved.
	 * @param BrokerTimeout int.
	 * @param RequesterTimeout int.
	 */
	public Mgrequest(
			String ApplicationName,
			String ProgramName,
			byte Priority,
			int Flags,
			String UserName,
			String Password,
			String ResultFileName,
			int BrokerTimeout,
			int RequesterTimeout ) throws Mgexception {

		// This throws before any native handle exists if the application or program name is null.
		setDataForRequest(ApplicationName, ProgramName, Priority,
									Flags, UserName, Password, ResultFileName,
									BrokerTimeout, RequesterTimeout);
	}


  /** Creates a request from a request string.
   * @param RequestFromString constructs request from <b>RequestFromString</b>
   */
   public Mgrequest( String RequestFromString ) throws Mgexception	{
		setDataForRequest(RequestFromString);
  }

   public Mgrequest( String ApplicationName, String ProgramName ) throws Mgexception {

		// Uses the default priority, waits for the reply, asks for a return value (17408), and
		// sends empty credentials with zero timeouts.
		setDataForRequest(ApplicationName, ProgramName, RQ_USE_DEFAULT_PRIORITY,
									RQ_REQ_FLAG_WAIT + RQ_REQ_FLAG_RET_VAL,
									"", "", null, 0, 0);

	}

	/**
	 * Validates the names, stores all request fields, then builds the native handle from them.
	 */
	private void setDataForRequest
	(
		String ApplicationName,
		String ProgramName,
		byte Priority,
		int Flags,
		String UserName,
		String Password,
		String ResultFileName,
		int BrokerTimeout,
		int RequesterTimeout
	) throws Mgexception
	{
		MgrequestCofigFactory.printToLog("Start Mgrequest, AppName:" + ApplicationName + "PrgName:" + ProgramName);
		// createMgrequestConfig reads the stored startup parameters only when it first builds the
		// shared configuration; they are cleared after that.
		MgrequestCofigFactory.createMgrequestConfig();
		MgrequestCofigFactory.setMgrequest(null,0,null);
		int errCode = 0;
		// Only null is rejected; empty names pass. If both names are null, only the application
		// error is reported.
		if( ApplicationName == null ) {
			errCode = RQGNRC_ERR_APPNAME_REQUIRED;
		} else if (ProgramName == null ) {
			errCode = RQGNRC_ERR_PRGNAME_REQUIRED;
		}
		if (errCode != 0) {
			MgrequestCofigFactory.printToLog("Error in Mgrequest");
			MgrequestCofigFactory.printToLog("End Mgrequest");
			// No native handle has been built yet, so there is nothing to end.
			_isEnded = true;
			throw  new Mgexception( errCode );
		}

		// Every request built this way goes through the broker, with no context ID and no session
		// count.
		_mdlwrCode 		 = RQ_MDLWR_BROKER;
		_ctxId         	 = NO_CTX_ID;
		_sessionCnt    	 = NO_SESSION_CNT;


		_applicationName = ApplicationName;
		_programName     = ProgramName;
		_priority        = Priority;
		_flags           = Flags;

		_username        = UserName;
		_password        = Password;
		_resultFileName  = ResultFileName;
		_brokerTimeout   = BrokerTimeout;
		_requesterTimeout = RequesterTimeout;
		// The client host and both server addresses start as null. The setters must be called
		// after this method.
		_clientHost      = null;

		_msgSrvr         = null;
		_altMsgSrvr      = null;


		// Must stay last: the build reads the fields assigned above.
		buildRequest();

		MgrequestCofigFactory.printToLog("End Mgrequest");
	}
	
	/**
	 * @param RequestFromString 
	 * 		Build Service Request from string (used to support old interface)
	 * 
	 */
	private void setDataForRequest(String RequestFromString) throws Mgexception
	{
		MgrequestCofigFactory.printToLog("Start Mgrequest:" + RequestFromString );
		MgrequestCofigFactory.createMgrequestConfig();
		MgrequestCofigFactory.setMgrequest(null,0,null);
		// A non-null string makes mgBuildRequest use the string-based build. The separate fields
		// are left unset.
		_requestFromString = RequestFromString;
		buildRequest();
		MgrequestCofigFactory.printToLog("End Mgrequest");
	}

	/**
	 * The following structure looks awkward. However, it is done
	 * (borrowed from the C++ requester implementation)
	 * in anticipation of allowing same data type implemented in several of sizes
	 * e.g. ALPHA for different sizes, same with INTEGER, BINARY, etc., where
	 * currently we pass the type and cast the value (data)
	 */

	private class ARGUMENT {
		/**
		 * type is an RQ_ATTR code and len is the length in bytes or characters. data is the value
		 * handed to the native call. isModified is set only by getModifiedArgument.
		 */
		byte type;
		int len;
		Object data;
		boolean isModified;

	public byte getType() {
			return type;
		}

	}
	/**
	 * Adds the argument.
	 *
	 * @param Data The arugement data is any java POJO, but java primitives MUST
	 * be wrapped in a corresponding Java wrapper class like Integer, Float, etc.
	 */


		public void addArgument( Object Data ){

		  // Appends Data as the next positional argument. The native error code from mgAddArg is
		  // discarded.
		  ARGUMENT dataToSend = new ARGUMENT();

		  // A null argument is sent as RQ_ATTR_NULL with length 0.
		  if ( Data == null ) {
			  dataToSend.type = RQ_ATTR_NULL;
			  dataToSend.data = null;
			  dataToSend.len = 0;
			  mgAddArg(dataToSend);
			  return;
		  }

		  // Exact class-name match. A subclass of BigInteger, for example, matches no entry and is
		  // serialized as an object.
		  String argType = Data.getClass().getName();


		  String [] javaTypes =   {"java.lang.Boolean"  ,"java.lang.Byte"          ,"java.lang.Short"          ,"java.lang.Integer"  ,"java.lang.Long"  ,"java.lang.Character","java.lang.Float","java.lang.Double","java.math.BigInteger"};
		  // Parallel to javaTypes: entry c holds {RQ_ATTR type, length in bytes}. Long maps to
		  // {18, 8} and Character to {ALPHA, 2}. Keep both arrays in the same order.
		  int [][] javaConvTypes	 =   {{RQ_ATTR_LOGICAL,1},    {RQ_ATTR_NUMERIC,1},{RQ_ATTR_NUMERIC,2},{RQ_ATTR_NUMERIC,4},{RQ_ATTR_NUMERIC_LONG_8BYTES,8},{RQ_ATTR_ALPHA,2},{RQ_ATTR_NUMERIC_FLOAT,4}, {RQ_ATTR_NUMERIC_DOUBLE,8},{RQ_ATTR_NUMERIC_ULONG_8BYTES,8}} ;

		  boolean flag = false;
		  int           c = 0;
		  while ( c < javaTypes.length )
			  if ( argType.equals( javaTypes[c++] ) )	{
				dataToSend.type = (byte)javaConvTypes[c-1][0];
				dataToSend.len  = javaConvTypes[c-1][1];
				flag = true;
				break;
			  }
		  if ( flag )
		  { // unsigned integers are represented by BigIntegers to avoid the overflow that
			// occurs when using Long.
			if ( argType.equals("java.math.BigInteger") ) {
				// longValue keeps the low 64 bits. 2^64-1 becomes -1L, the same bit pattern as the
				// unsigned value; higher bits are dropped.
				dataToSend.data = new Long ( ((BigInteger) Data).longValue() );
			}
			else
			{
				dataToSend.data = Data;
			}
			mgAddArg(dataToSend);
			return;
		 }


		  // If not any of the wrapper classes, the argType is either:
		  // string, string buffer,  binary byte array, or java object.
		  // A java object is sent as binary, with the length of its serialized form.


		  if ( argType.equals("java.lang.String")){
		    dataToSend.type = RQ_ATTR_UNICODE;
		    // The length is the count of UTF-16 chars, not bytes.
		    dataToSend.len = ((String) Data).length();
		  }

		  else
		  if (argType.equals("java.lang.StringBuffer")){
		    dataToSend.type = RQ_ATTR_UNICODE;
		    // The length comes from toString, but the StringBuffer itself is passed as data.
		    // StringBuilder does not match here and is sent as a serialized object.
		    dataToSend.len = Data.toString().length();
		  }
		  else {
		    // Any type not matched above is sent as binary.
		    dataToSend.type = RQ_ATTR_BINARY;

		    // "[B" is the runtime class name of byte[].
		    if ( argType.equals( "[B" ) )
		      dataToSend.len = ((byte[]) Data).length;

		    else { /* it is most likely a java object */

		      // The object is serialized only to measure its length; the object itself is passed
		      // as data. If serialization fails, len is the number of bytes written before the
		      // failure.
		      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		      try {
				ObjectOutputStream objOut = new ObjectOutputStream (bOut );
				objOut.writeObject( Data );
				objOut.flush();
	          } catch (IOException e) {
				e.printStackTrace();
	          }
		      dataToSend.len = bOut.toByteArray().length;
		    }
		  }
		  dataToSend.data = Data;
		  mgAddArg(dataToSend);

		  return;
     }


     /**
      * <P>Adds an attachment.<P>
      * <P>attachments are sent in the order that they are added.</P>
      * <P>attachments must be binary data.<P>
      * @param data
      * 	Binary data to add.
      */
     public void addAttachment( byte[] data ) {
    	 // Attachments become variables named "0", "1", … in the order added. A null array throws
    	 // NullPointerException.
    	 ARGUMENT dataToSend = new ARGUMENT();

	     dataToSend.type = RQ_ATTR_BINARY_ATTACHMENT;
	     dataToSend.len = data.length;
	     dataToSend.data = data;
         this.MGReqAddVar(_requestHandle, String.valueOf(_attachmentIndexIn++), dataToSend);
     }

     /**
      * <P>Adds a header</P>
      * @param data
      * 	XML containing magic headers
      */
     public void addHeaders( String data ) {
    	 // Each call adds another SOAPHEADER variable. getHeaders returns only the first one it
    	 // finds.
    	 ARGUMENT dataToSend = new ARGUMENT();
	     dataToSend.type = RQ_ATTR_UNICODE;
	     dataToSend.len = data.length();
	     dataToSend.data = data;
       MGReqAddVar(_requestHandle, "SOAPHEADER", dataToSend);
     }
     

     
     /**
      * <p>Returns the contents of the first occurrence of the 
      * SOAPHEADER.</p>
      * @return
      * The contents of the SOAPHEADER node or <code>null</code> if not found
      */
     public String getHeaders()
     {
    	 ARGUMENT argren = new ARGUMENT();
    	 // Receives the variable name. String.trim below strips trailing zero bytes and spaces.
    	 byte varName[] = new byte[100];

 		 // Scans from index 2 while the native call returns 1.
 		 int argNum = 2;	 

 		 while( MGReqGetServiceRequestVar(_requestHandle,
					argNum,
					varName,
					argren) == 1 ) {
 			String headerStr = new String(varName).trim();

 			if(headerStr.equals("SOAPHEADER"))
 			{
 				return (String) argren.data;
 			}
 			argNum++;	 			
 		}
 		return null;
 		
     }
     
     /**
      * <p>Returns the next attachment or null if there are no more.</p>
      * @return
      * The attachment data, or null if there are no more attachments.
      */
     public byte[] getNextAttachment() {
    	 ARGUMENT argren = new ARGUMENT();

    	 // The index advances past every variable read, attachment or not, so the next call
    	 // resumes after the last one seen. It also advances past the entry that ends the scan.
    	 int retVal = 1; //loop control 
    	 while ((retVal == 1)) {
    		// We need to call  MGReqGetServiceRequestVar to retrieve Attachments  
    		retVal = MGReqGetServiceRequestVar(_requestHandle,
    												_attachmentIndexOut,
    												null,
    												argren);

	        if (argren.type == RQ_ATTR_BINARY_ATTACHMENT) {
	        	_attachmentIndexOut++;
	        	return (byte[])argren.data;
	        }
	        _attachmentIndexOut++;
    	 }
    	 return null;
     }
     
     /**
      * Always returns null.
      */
     public String getNextHeader() {
    	 return null;
     }
     
     /**
      * <P>Adds the remote address to the request as the REMOTE_ADDR variable.</P>
      * @param data
      * 	The remote address.
      */
     public void setRemoteAddr( String data) {
    	 ARGUMENT dataToSend = new ARGUMENT();
	     dataToSend.type = RQ_ATTR_UNICODE;
	     dataToSend.len = data.length();
	     dataToSend.data = data;
       // Sent as the REMOTE_ADDR variable.
       MGReqAddVar(_requestHandle, "REMOTE_ADDR", dataToSend);
     }

         /**
          * Executes the request.
          *
          * @return - <code>true </code> if the executes successfully.
          * @throws Mgexception -
          *                   on failure this exception describes the reason for
          *                   failure
          */
          public boolean execute() throws Mgexception {

		          MgrequestCofigFactory.printToLog("Start execute: requestID=" + _requestHandle);
		          boolean success = true;
		          try {
		              // The counter rises before execution and drops only in endExecute. Call
		              // endExecute after a failed execute as well.
		              synchronized (Mgrequest.class) { if (!_isCounted) ++_numberOfRequest; _isCounted = true; }
		              // A failure propagates as Mgexception, so a normal return is always true.
		              mgExecuteRequest();
		          } catch ( Mgexception e ) {
		              MgrequestCofigFactory.printToLog("Error in execute: requestID=" + _requestHandle + ", " + e.getMessage());
		              MgrequestCofigFactory.printToLog("End execute: requestID=" + _requestHandle);
		        	  throw e;
		          }
		          MgrequestCofigFactory.printToLog("End execute: requestID=" + _requestHandle);
		          return success;
         }

         /**
          * Ends the request execution.
          * The requester memory used for the request is released.
         */
         public void endExecute() {
              MgrequestCofigFactory.printToLog("Start endExecute: requestID=" + _requestHandle);
        	  // Releases the native handle. Results cannot be read after this.
        	  mgEndRequest();
              synchronized (Mgrequest.class) { if (_isCounted) --_numberOfRequest; _isCounted = false; }
              // Keeps finalize from ending the request a second time.
              _isEnded = true;
              MgrequestCofigFactory.printToLog("End endExecute: requestID=" + _requestHandle);
         }

    	 /**
    	  * @return
    	  *     Returns the return value.
    	  */
         public Object getReturnValue() {

           // Each getter makes its own native call; this one and getReturnValueType both read
           // result index 0.
           ARGUMENT Data = mgGetReturnValue();
           return Data.data;
         }

         /**
          * Returns the return value type.
          * 
          * @return
    	  *     the return value type which can be any of the RQ_ATTR_... constants
          */
         public byte getReturnValueType() {

           ARGUMENT Data = mgGetReturnValue();
           return Data.type;
         }
         /**
          * @return
          *     the output value.
          */
         public Object getOutput() {

           ARGUMENT Data = mgGetOutput();
           return Data.data;
         }

         /**
          *
          * @param Idx
          * 	Index of modified argument
          * @return
          *     the modified value.
          */
          public Object getModifiedArgument(int Idx) {
            ARGUMENT Data = mgGetInOutRequestArg(Idx);

            // Types above 21 carry the NOT_MODIFIED offset. Only data is returned, so the type
            // change stays local.
            if ( Data.type <= RQ_ATTR_NOT_MODIFIED )
               Data.isModified = true;
            else
               Data.type -= RQ_ATTR_NOT_MODIFIED;

            return Data.data;
          }

          /**
           *
           * @param idx
           * 	Index of modified argument
           * @return
           *     the modified value type.
           */
           public byte getModifiedArgumentsType(int idx) {
	         ARGUMENT Data = mgGetInOutRequestArg( idx );

	         // Strips the NOT_MODIFIED offset: 25 = 21 + 4 is returned as 4 (RQ_ATTR_NUMERIC).
	         if ( Data.type > RQ_ATTR_NOT_MODIFIED )
	         Data.type -= RQ_ATTR_NOT_MODIFIED;

	         return Data.type;
	       }
	 /*
	  * ***private, used in request creation***
	  */
	private void buildRequest() {
		MgrequestCofigFactory.printToLog("Start buildRequest");
                mgBuildRequest();
		MgrequestCofigFactory.printToLog("End buildRequest");
	}


	private void mgBuildRequest() {
		MgrequestCofigFactory.printToLog("Start mgBuildRequest");
		// A string given to the one-argument constructor selects the string form; otherwise the
		// stored fields are used.
		if( _requestFromString == null )
		_requestHandle = 	this.MGReqBuildServiceRequest(_mdlwrCode,
															  _ctxId,
															  _sessionCnt,
															  _applicationName,
															  _programName,
															  _priority,
															  _flags,
															  _username,
															  _password,
															  _resultFileName,
															  _brokerTimeout,
															  _requesterTimeout,
															  _clientHost);

		else
		_requestHandle = MGReqBuildRequestFromString( _requestFromString,
	                        		              "-/", ",");
		MgrequestCofigFactory.printToLog("End mgBuildRequest: requestID=" + _requestHandle);
    }

	private int mgAddArg(ARGUMENT Data) {
		// Returns the native error code, which addArgument ignores.
		return MGReqAddArg(_requestHandle, Data);
    }

    private void mgExecuteRequest() throws Mgexception {
        MgrequestCofigFactory.printToLog("Start mgExecuteRequest: requestID=" + _requestHandle);
    	   // RequestStatus and ReasonCode are read after the call; a non-zero status means
    	   // failure.
    	   Integer RequestStatus   = new Integer(0);
    	   Integer ReasonCode      = new Integer(0);
	       Integer ResultLength    = new Integer(0);
	       // Fixed 50- and 500-byte buffers for the middleware code and the result message.
	       byte[] MdlwrCode        = new byte[50];
	       byte[] Msg              = new byte[500];

	       // Database and user names are passed as null. Context, session, requester status and
	       // open database count are not requested.
	       MGReqExecuteRequest(_requestHandle, _msgSrvr,
				   null, null,
				   _altMsgSrvr, null, null,
				   RequestStatus, ReasonCode, null, null, MdlwrCode,
				   ResultLength, 
				   null, null, Msg);

               if(RequestStatus.intValue() != 0) {
              	   MgrequestCofigFactory.printToLog("Error in mgExecuteRequest: ReasonCode=" + ReasonCode.intValue() + " requestID=" + _requestHandle);
            	   MgrequestCofigFactory.printToLog("End mgExecuteRequest: requestID=" + _requestHandle);
            	   // Trimming drops the zero-byte padding of the message buffer.
            	   String Msg2 = new String(Msg).trim();
            	   // only reason code -138 carries its own error text
            	   if( Msg2.length() > 0 && ReasonCode.intValue() == -138 )
            		   throw new Mgexception( ReasonCode.intValue(), Msg2 );
            	   // Other codes get their text from the library when getMessage is called.
            	   throw new Mgexception( ReasonCode.intValue() );
               }
               MgrequestCofigFactory.printToLog("End mgExecuteRequest: requestID=" + _requestHandle);
    }

    private ARGUMENT mgGetInOutRequestArg(int Idx) {
      ARGUMENT Data = new ARGUMENT();

      MGReqGetServiceRequestArg(_requestHandle,
    								   Idx,
    								   Data);
      return Data;
    }

    private ARGUMENT mgGetReturnValue() {
		// Result index 0 is the function result and index 1 the output (see mgGetOutput).
		ARGUMENT returnValue = new ARGUMENT();
		MGReqGetServiceRequestResult( _requestHandle,
				0,	/* function result */
				returnValue );

		return returnValue;
	  }

    private ARGUMENT mgGetOutput() {
		ARGUMENT retVal = new ARGUMENT();
		MGReqGetServiceRequestResult( _requestHandle,
									  1,	/* output */
									  retVal );
		return retVal;
	}


    private void mgEndRequest() {
        MgrequestCofigFactory.printToLog("End mgEndRequest: requestID=" + _requestHandle);
	    MGReqEndRequest(_requestHandle);
    	MgrequestCofigFactory.printToLog("End mgEndRequest: requestID=" + _requestHandle);
    }

    public static void endAllRequests() {
		// Runs cleanup on the shared configuration. That object stays cached, so later requests
		// reuse it without a new native startup.
		MgrequestCofigFactory.createMgrequestConfig().cleanUp();
    }

    public static void setRequesterParams(String CallingIdString, int Flags, String InifilePath) {
		// These values are read only when createMgrequestConfig first builds the shared
		// configuration. Every constructor resets them to null, 0, null after that call.
		MgrequestCofigFactory.setMgrequest(CallingIdString, Flags, InifilePath);
    }

    @Override
    protected void finalize() throws Throwable {
         // If endExecute() was never called for this request, it is called now.
         if (! _isEnded ) endExecute();
         super.finalize();
    }

}
