/*
 * Prints severity-tagged, timestamped log lines to standard output, but only while the static
 * debug flag is on; the flag is shared by every caller and set through debug(boolean), so nothing
 * prints until it is enabled.
 */
package com.torrazo.unipaas.ssj.integratedauthentication;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class Logger{

	static class SEVERITY{
		
		/**
		 * The constructor is private, so INFO, WARNING and ERROR are the only instances; their
		 * values 0 to 2 index SeverityMessages.
		 */
		private SEVERITY(int value){
			this.value = value;
		}
		
		final static SEVERITY INFO = new SEVERITY(0);
		final static SEVERITY WARNING = new SEVERITY(1);
		final static SEVERITY ERROR = new SEVERITY(2);
		private int value;
		
		int toInt(){
			return this.value;
		}
	}
	
	private static final String[] SeverityMessages ={"INFO","WARNING","ERROR"};
	
	static boolean debug;
	
	static void debug(boolean enableDebug){
		debug = enableDebug;
	}
	
	static boolean debug(){
		return debug;
	}
	
	static void log(String message, SEVERITY serverity){
		if(debug){
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
			StringBuffer logMsg = new StringBuffer("[ Proxy : ");
			// For ERROR this builds "[ Proxy : ERROR <date> : ]" followed by a tab and the
			// message.
			logMsg.append(SeverityMessages[serverity.toInt()]) ;
			logMsg.append(" " + sdf.format(cal.getTime()));
			logMsg.append(" : ]\t") ;
			logMsg.append(message);
			System.out.println(logMsg.toString());
		}
	}
	
	static void log(String message){
		if(debug)
			System.out.println(message);
	}
	
	static void logLine(){
		if(debug)
			System.out.println("-------------------------------------------------------------------------------");
	}
	
	static void log(Exception ex){
		if(debug){
			// A null exception message is appended as the text "null"; the stack trace then goes
			// to the same stream as the log line.
			log(ex.getMessage(), SEVERITY.ERROR);
			ex.printStackTrace(System.out);
		}
	}

}
