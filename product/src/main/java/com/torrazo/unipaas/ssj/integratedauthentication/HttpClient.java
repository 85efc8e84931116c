/*
 * Runs one HTTP GET or POST as a user logged in through JAAS. executeRequest logs in with the
 * JAAS_CONFIG_NAME entry, runs an HttpReqExecuteAction as that subject through Subject.doAs, then
 * logs out and returns the response body. The action opens an HttpURLConnection, copies every
 * entry of the headers table onto it, sends the post data for POST, and reads the body either up
 * to the declared content length or into a growing buffer. When reading a POST reply fails, a
 * status 500 error body that looks like a SOAP fault is returned as the response instead of the
 * exception.
 */
package com.torrazo.unipaas.ssj.integratedauthentication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import com.torrazo.unipaas.ssj.integratedauthentication.Logger.SEVERITY;

class HttpClient {

	/**
	 * Name of the JAAS login configuration entry that LoginContext looks up for every request.
	 */
	private static final String JAAS_CONFIG_NAME = "KrbCredentials";
	
	/**
	 * Static and synchronized, so calls from all threads run one after another. For GET, data is
	 * null.
	 */
	static synchronized byte[] executeRequest(Proxy.REQUEST_METHOD method, String url, Hashtable headers, byte[] data) throws Exception{
		byte[] response = null;
		PrivilegedExceptionAction action = new HttpReqExecuteAction(method, url, headers, data);
		
		LoginContext context = new LoginContext(JAAS_CONFIG_NAME);
		Logger.log("Created Login context", SEVERITY.INFO);
		// login throws if authentication fails, and then no request is sent.
		context.login();
		Logger.log("Logged in successfully", SEVERITY.INFO);
		
		Logger.log("Calling Http Request Execute as authenticated user", SEVERITY.INFO);
		Subject subject = context.getSubject();
		// The action's run method executes with this subject's credentials. A checked exception
		// thrown by run comes out wrapped in a PrivilegedActionException.
		response = (byte[])Subject.doAs(subject, action);
		Logger.log("Got response from Http Execute",SEVERITY.INFO);
		
		context.logout();
		Logger.log("Logged out successfully",SEVERITY.INFO);
		return response;
	}
	
	/**
	 * Holds one request's values. Each executeRequest call builds a new instance.
	 */
	static class HttpReqExecuteAction implements PrivilegedExceptionAction{
		
		Proxy.REQUEST_METHOD method;
		String url;
		byte[] postdata;
		Hashtable headers;
		
		static final String FAULT_STR = "FAULT";

		HttpReqExecuteAction(Proxy.REQUEST_METHOD method, String url, Hashtable headers, byte[] postdata){
			this.method = method;
			this.url = url;
			this.postdata = postdata;
			this.headers = headers;
		}
		
		@Override
		public synchronized Object run() throws Exception {
			byte[] response;
			Logger.log("Inside callback method run, URL " + url, SEVERITY.INFO);
			// The method objects are compared by reference, so anything other than GET, including
			// null, takes the POST path.
			if(method == Proxy.REQUEST_METHOD.GET){
				//execute GET request
				response = executeGetRequest();
			}else{
				//execute POST Request
				response = executePostRequest();
			}
			return response;
		}
		
		private synchronized byte[] executeGetRequest() throws Exception{
			Logger.log("Executing GET request" , SEVERITY.INFO);
			byte[] response = null;
			HttpURLConnection conn = getURLConnection();
			Logger.log("Got HttpURLConnection", SEVERITY.INFO);
			conn.setRequestMethod("GET");
			response = getResponse(conn);
			Logger.log("Got response", SEVERITY.INFO);
			conn.disconnect();
			return response;
		}
		
		private synchronized byte[] executePostRequest() throws Exception{
			Logger.log("Executing POST request", SEVERITY.INFO);
			byte[] response = null;
			
			HttpURLConnection conn = getURLConnection();
			Logger.log("Got HttpURLConnection", SEVERITY.INFO);
			conn.setRequestMethod("POST");
			// doOutput has to be set before getOutputStream, which also sends the request headers.
			conn.setDoOutput(true);
			
			//send Post Data
			BufferedOutputStream bo = new BufferedOutputStream(conn.getOutputStream());
			bo.write(postdata);
			bo.flush();
			Logger.log("Post Data sent. length " + postdata.length, SEVERITY.INFO);
			
			//read data from the response of the request.
			//check if the server responded with SOAP fault for status code 500
			try{
				// getInputStream throws an IOException for error statuses such as 500, so a SOAP
				// fault reply ends up in the catch below.
				response = getResponse(conn);
				Logger.log("Got response",SEVERITY.INFO);
			}catch(Exception e){
				Logger.log("Got Exception while reading response Check if it is soap fault", SEVERITY.INFO);
				try{
					response = getSoapFault(conn);
					if(response == null){
						//got some error, not a SOAP fault
						Logger.log("Got error but not SOAP fault rethrowing", SEVERITY.ERROR);
						Logger.log(e);
						// This throw is caught by the catch just below and rethrown there, so the
						// caller still gets the original read error.
						throw e;
					}else{
						Logger.log("Got soap fault", SEVERITY.INFO);
					}
				}catch(Exception ex){
					//can not read the soap fault, rethrow
					Logger.log("Can not read soap fault, rethrowing" , SEVERITY.ERROR);
					Logger.log(ex);
					throw ex;
				}
			}
			
			bo.close();
			conn.disconnect();
			
			return response;
		}
		
		private synchronized byte[] getSoapFault(HttpURLConnection conn) throws Exception{
			byte[] payload = null;
			
			// Only status 500 is checked. Any other status gives null, which leads to the original
			// exception being rethrown.
			if(conn.getResponseCode() == 500){
				//could be SOAP fault
				int contentLength = conn.getContentLength();
				BufferedInputStream bi = new BufferedInputStream(conn.getErrorStream());
				byte[] buf = readStream(bi, contentLength);
				if(isSoapFault(buf)){
					payload = buf;
				}
			}
			return payload;
		}
		
		/**
		 * Finds the first "FAULT" in any letter case, skips spaces after it, and needs '/' or '>'
		 * next. "<soap:Fault>" gives true. If "<faultcode>" comes first, the result is false,
		 * because 'C' follows.
		 */
		private boolean isSoapFault(byte[] buf){
			boolean isFault = false;
			String errStr = new String(buf);
			Logger.log("Error Stream contains : "+ errStr,SEVERITY.INFO);
			int faultIndex = errStr.toUpperCase().indexOf(FAULT_STR);
			if(faultIndex > -1){
				faultIndex = faultIndex + FAULT_STR.length();
				while(errStr.charAt(faultIndex) == ' ')
					faultIndex++;
				if(errStr.charAt(faultIndex) == '/' || errStr.charAt(faultIndex) == '>')
					isFault = true;				
			}
			
			return isFault;
		}
		
		private synchronized HttpURLConnection getURLConnection() throws Exception{
			URL getUrl = null;
			HttpURLConnection conn = null;
			
			getUrl = new URL(url);
			conn = (HttpURLConnection)getUrl.openConnection();
			setOutgoingHeaders(conn);
			return conn;
		}
		
		private synchronized byte[] getResponse(HttpURLConnection conn) throws Exception{
			Logger.log("Getting Response", SEVERITY.INFO);
			byte[] payload = null;
			
			int contentLength = conn.getContentLength();
			
			BufferedInputStream bi = new BufferedInputStream(conn.getInputStream());
			payload = readStream(bi, contentLength);
			bi.close();
			Logger.log("Reading response completed", SEVERITY.INFO);
			
			return payload;
		}
		
		private synchronized byte[] readStream(BufferedInputStream bi, int contentLength) throws Exception{
			byte[] payload = null;
			Logger.log("Content length : "+ contentLength, SEVERITY.INFO);
			// A positive length sizes the array exactly, and it is filled until end of stream. A
			// length of zero or -1 (unknown) goes to readFully.
			if(contentLength > 0){
				int currentByte = 0;
				int accumulatedLength = 0;
				payload = new byte[contentLength];
				
				while((currentByte = bi.read()) != -1){
					payload[accumulatedLength] = (byte)currentByte;
					accumulatedLength++;
				}
				Logger.log("Total bytes read from Response : " + accumulatedLength, SEVERITY.INFO);
			}else{
				payload = readFully(bi);
			}
			
			return payload;
		}
		
		/**
		 * Starts with 8192 bytes and doubles the buffer when it is full and another byte exists.
		 * With 10000 bytes, 8192 fill the buffer, the extra byte moves the data into a 16384-byte
		 * buffer holding 8193, reading stops at 10000, and a 10000-byte copy is returned. With
		 * exactly 8192 bytes, the full buffer is returned as is.
		 */
		private byte[] readFully(BufferedInputStream bi) throws IOException{
			int initialLength = 8192;
			byte[] buffer = new byte[initialLength];
			byte[] ret;
			int totalBytesRead = 0;
			int chunk;
			while((chunk = bi.read(buffer, totalBytesRead, buffer.length - totalBytesRead)) > 0){
				totalBytesRead = totalBytesRead + chunk;
				Logger.log("No of bytes so far: " + totalBytesRead, SEVERITY.INFO);
				Logger.log(new String(buffer), SEVERITY.INFO);
				if(totalBytesRead == buffer.length){
					//check if this is the last byte of the stream
					int nextByte = bi.read();
					if(nextByte == -1){
						//this was the last byte no need to increase the buffer size
						return buffer;
					}else{
						//increase the buffer size to twice of the current buffer size
						byte[] newBuffer = new byte[buffer.length * 2];
						System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
						newBuffer[totalBytesRead] = (byte)nextByte;
						buffer = newBuffer;
						totalBytesRead = totalBytesRead + 1;
					}
				}
			}
			ret = new byte[totalBytesRead];
			System.arraycopy(buffer, 0, ret, 0, totalBytesRead);
			Logger.log("Total bytes read: " + totalBytesRead, SEVERITY.INFO);
			Logger.log(new String(ret));
			return ret;
		}
		
		/**
		 * addRequestProperty adds to a header rather than replacing it. Keys coming from Proxy are
		 * lower-case, and every value must be a String or the cast throws.
		 */
		private synchronized void setOutgoingHeaders( HttpURLConnection conn){
			Enumeration keys = headers.keys();
			String key, value;
			while(keys.hasMoreElements()){
				key = (String)keys.nextElement();
				value = (String)headers.get(key);
				conn.addRequestProperty(key, value);
			}
		}
	}
}
