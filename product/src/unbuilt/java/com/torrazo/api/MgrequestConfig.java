/*
 * Loads the native requester library when the class initializes and brackets its use with startup
 * and cleanup calls. A static instance count means a constructor calls MGReqStartup only while the
 * count is zero. reqCleanup, reached from cleanUp or from finalize, calls MGReqCleanup only when
 * the count is 1 and decrements the count on every call. Other classes reach it through
 * MgrequestCofigFactory, which creates one shared instance.
 */
package com.torrazo.api;

public class MgrequestConfig 
{
	private	static int _instanceCount = 0;
	
	static
	{
		try
		{
			System.loadLibrary("mgrqgnrc015");
		}
		catch (Exception ex)
		{
			// Only an Exception is caught here, and it is only printed. Class initialization still
			// completes.
			ex.printStackTrace();
		}
	}

	private native int MGReqStartup(String callingIdString, int flags, String iniPath);
	private native long MGReqCleanup();
	protected native void MGReqSetSettings(String serverAddress, String altServerAddress, byte logLevel, String logDirectory, String requestLogFileNameFormat, String okStatFileNameFormat,String errorStatFileNameFormat, int errorStatYieldCount, int okStatTimePeridoMin,int saveLastResultsForEachSlotTimePeridoMin,boolean useLocalServicesOnly);

	protected MgrequestConfig(String callingIdString, int flags, String iniPath)
	{
		reqStartup(callingIdString, flags, iniPath);
	}
	
	private synchronized void reqStartup(String callingIdString, int flags, String iniPath)
	{
		MgrequestCofigFactory.printToLog("Start reqStartup");
		// Worked example: the first construction raises the count from 0 to 1 and starts the
		// library. A later construction sees 1 and skips the startup.
		if(_instanceCount == 0)
		{
			_instanceCount++;
			
			MGReqStartup(callingIdString, flags, iniPath);
		}
		MgrequestCofigFactory.printToLog("End reqStartup");
	}
	
	private synchronized void reqCleanup()
	{
		MgrequestCofigFactory.printToLog("Start reqCleanup");
		// Worked example: with a count of 1, the library is cleaned up and the count drops to 0.
		if(_instanceCount == 1)
		{
			MGReqCleanup();
		}
		
		_instanceCount--; // Counter - should be zero after last instance of request
		MgrequestCofigFactory.printToLog("End reqCleanup");
	}
	
	protected void cleanUp()
	{
		reqCleanup();
	}
	
	protected void finalize() throws Throwable
	{
		reqCleanup();
		super.finalize();
	}
	
}
