/*
 * Holds the single process-wide MgrequestConfig and the startup parameters used to create it.
 * createMgrequestConfig builds the config lazily from the values stored by setMgrequest and
 * returns the same instance on every later call. Both methods are synchronized on the class.
 * printToLog writes to standard output only when the edeveloper.log system property is set.
 */
package com.torrazo.api;

import java.util.Date;

public class MgrequestCofigFactory 
{
private static String _callingIdString = null;
	private static int _flags = 0;
	private static String _iniPath = null;
	
	private static MgrequestConfig _requestConfig = null;
	
	protected static synchronized MgrequestConfig createMgrequestConfig()
	{
		if(_requestConfig == null)
		{
			_requestConfig = new MgrequestConfig(_callingIdString, _flags, _iniPath); 
		}
		
		return _requestConfig;
	}
	
	protected static synchronized void setMgrequest(String callingIdString, int flags, String iniPath)
	{
		_callingIdString = callingIdString;
		_flags = flags;
		_iniPath = iniPath;
	}
	
	protected static void printToLog(String msg)
	{
		// The check runs on every call, so logging can be turned on or off while the program is
		// running.
		if (System.getProperty("edeveloper.log") != null)
			System.out.println("eDev: " + Thread.currentThread().getName() + " : " + new Date().toString() + " : " + msg);
	}
}
