package com.torrazo.api;

import java.util.Date;

/**
 * <P><B>MgrequestConfigFactory</B> Creates the shared request configuration in a thread safe manner
 * and writes trace output.</P>
 */
public class MgrequestCofigFactory {
	
	private static String _callingIdString = null;
	private static int    _flags = 0;
	private static String _iniPath = null;
	private static MgrequestConfig _requestConfig = null;
	
	/**
	 * Synchronized so only one MgrequestConfig is ever built, which keeps native startup to a
	 * single call.
	 */
	protected synchronized static MgrequestConfig createMgrequestConfig()	{
		if (_requestConfig == null) _requestConfig = new MgrequestConfig(_callingIdString, _flags, _iniPath);
		return _requestConfig;
	}
	
	protected synchronized static void setMgrequest(String callingIdString, int flags, String initPath) {
		_callingIdString = callingIdString;
		_flags           = flags;
		_iniPath         = initPath;
	}
	
	protected static void printToLog(String fun)	{

		// Trace output goes to stdout when the edeveloper.log system property is set
		if ( System.getProperty("edeveloper.log") != null ) {
				// The property is checked on every call, so tracing can be switched on or off at
				// runtime.
				System.out.println("eDev: " + Thread.currentThread().getName()+ " : "  + new Date().toString() + " : " + fun);
		}
	}
}
