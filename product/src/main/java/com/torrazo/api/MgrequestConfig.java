package com.torrazo.api;

/**
 * <P><B>MgrequestConfig</B>
 * MgrequestConfig controls the initialization and cleanup of the requester library.
 * The library is started only by the first instance.</P>
 */
public class MgrequestConfig {

	private native int  MGReqStartup ( String CallingIdString, int Flags, String InifilePath );
	private native long MGReqCleanup () ;
	protected native void MGReqSetSettings( String ApplicationServerAddress, 
											String AltApplicationServerAddress,
											byte   LogLevel, 
											String GeneralLogFile, 
											String RequestsLogPathName, 
											String InigeneralSettingFile, 
											String InigeneralSettingSection, 
											int    BrokerDefaultTimeout, 
											int    BrokerFieldTimeout, 
											int    InGeneralSetting,
											boolean DebugRequest );
									
	protected MgrequestConfig (String CallingIdString, int Flags, String InifilePath)	{
		reqStartup(CallingIdString, Flags, InifilePath);
	}

	/**
	 * Static, but guarded by synchronized instance methods. The factory's single shared instance
	 * makes that one lock.
	 */
	private static int _instanceCount=0;

	// The native entries and methods from library
	// Load the library. If it's already loaded, this does nothing.
	static {
	         try {
	           // Runs once at class initialization, before any native method here is called. The
	           // name maps to a platform file such as libmgrqgnrc019.so or mgrqgnrc019.dll.
	           System.loadLibrary("mgrqgnrc019");
	         } catch ( Exception e ) {
	                e.printStackTrace();
	         }
		}

	private synchronized void reqStartup (String CallingIdString, int Flags, String InifilePath) {
		MgrequestCofigFactory.printToLog("Start reqStartup");
		// The count only moves from 0 to 1, so native startup runs at most once while the count is
		// 0.
		if (_instanceCount == 0) {
			_instanceCount++;
			MGReqStartup(CallingIdString, Flags, InifilePath);
		}
		MgrequestCofigFactory.printToLog("End reqStartup");
	}

	private synchronized void reqCleanup(){
		MgrequestCofigFactory.printToLog("Start reqCleanup");
		// Native cleanup runs only when the count is exactly 1. The count is decremented on every
		// call, including the one from finalize.
		if (_instanceCount == 1) {
			MGReqCleanup();
		}
		_instanceCount--;
		MgrequestCofigFactory.printToLog("End reqCleanup");
	}

	/**
	 * Perform required clean up activities such as
	 * release of resources used by the requester.
	 */
	protected void cleanUp() {
	    reqCleanup();
	}

	/*
	 * Same as cleanUp.
	 */
	@Override
	protected  void finalize() throws Throwable {
		// Also decrements the count, on top of any earlier cleanUp call.
		reqCleanup();
		super.finalize();
	}
}
