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

/*
 * HttpClient executes the HTTP request as authenticated user on kerberos authentication 
 */

class HttpClient {

	private static final String JAAS_CONFIG_NAME = "KrbCredentials";

	
	
	/**
	 * 
	 * @param method - Post/get method 
	 * @param url - url to execute
	 * @param headers - headers to send with the request
	 * @param data - soap body data if post method
	 * @return byte[] - payload content 
	 * @throws Exception
	 */
	static synchronized byte[] executeRequest( Proxy.REQUEST_METHOD method, String url, Hashtable headers, byte[] data)
						throws Exception
	{
		byte[] response = null;
		
		/**
		 * HttpReqExecuteAction executes the http request as a privileged action
		 */
		PrivilegedExceptionAction action = new HttpReqExecuteAction( method, url,headers, data);
		
		/**
		 * load the login context
		 */
		LoginContext context = new LoginContext(JAAS_CONFIG_NAME);
		Logger.log( "Created Login context", Logger.SEVERITY.INFO);
		
		/**
		 * login
		 */
		context.login();
		Logger.log( "Logged in successfully", Logger.SEVERITY.INFO);
		
		Logger.log( "Calling Http Request Execute as authenticated user", Logger.SEVERITY.INFO);
		
		/**
		 * get the subject of the current logged in user
		 */
		Subject subject = context.getSubject();
		
		/**
		 * execute the acion to perform the Http Get/Post
		 */
		response = (byte[]) Subject.doAs( subject, action );
		Logger.log( "Got response from Http Execute", Logger.SEVERITY.INFO);
		
		/**
		 * logout from the context
		 */
		context.logout();
		Logger.log( "Logged out successfully", Logger.SEVERITY.INFO);
		
		return response;
	}


	static class HttpReqExecuteAction implements PrivilegedExceptionAction
	{
		Proxy.REQUEST_METHOD method;
		String url;
		byte[] postdata;
		Hashtable headers;
		
		
		
		HttpReqExecuteAction( Proxy.REQUEST_METHOD method, String url,Hashtable headers, byte[] postdata)
		{
			this.method = method;
			this.url = url;
			this.postdata = postdata;
			this.headers = headers;
		}
		
		public synchronized Object run() throws Exception 
		{
			byte[] response;
			Logger.log( "Inside callback method run, URL " + url, Logger.SEVERITY.INFO);
			
			if (method == Proxy.REQUEST_METHOD.GET)
			  response = executeGetRequest();
			else
				response = executePostRequest();
			
			return response;
		}

		private synchronized byte[] executeGetRequest() throws Exception
		{
			Logger.log( "Executing GET request", Logger.SEVERITY.INFO);

			HttpURLConnection conn = getURLConnection();
			Logger.log( "Got HttpURLConnection", Logger.SEVERITY.INFO);
			conn.setRequestMethod("GET");
			byte[] response = getResponse( conn);
			Logger.log( "Got response", Logger.SEVERITY.INFO);
			conn.disconnect();
			return response;
		}
		
		private synchronized byte[] executePostRequest() throws Exception
		{
			Logger.log( "Executing POST request", Logger.SEVERITY.INFO);

			HttpURLConnection conn = getURLConnection();
			Logger.log( "Got HttpURLConnection", Logger.SEVERITY.INFO);
			conn.setRequestMethod("POST");
			
			conn.setDoOutput(true);
			
			/**
			 * post the soap request 
			 */
			BufferedOutputStream bo = new BufferedOutputStream ( conn.getOutputStream() );
			bo.write( postdata);
			bo.flush();

			Logger.log( "Post Data sent. length " + postdata.length, Logger.SEVERITY.INFO);
			
			byte[] response = getResponse( conn);
			Logger.log( "Got response", Logger.SEVERITY.INFO);

			bo.close();
			conn.disconnect();
			return response;
		}

		private synchronized HttpURLConnection getURLConnection() throws Exception
		{
			URL getUrl = null;
			HttpURLConnection conn = null;
			
			/**
			 * creates the url
			 */
			getUrl = new URL( url);
			conn = (HttpURLConnection) getUrl.openConnection();
			setOutgoingHeaders( conn);
			
			return conn;
		}
		
		private synchronized byte[] getResponse( HttpURLConnection conn) throws Exception
		{
			Logger.log( "Getting Response", Logger.SEVERITY.INFO);

			BufferedInputStream bi = null; 
			StringBuffer response = null;
			byte payload[] = null;
			
			/*
			 * reads the content length from the header
			 */
			int contentLength = conn.getContentLength();

			/**
			 * reads the http response 
			 */
			// a SOAP fault comes with status 500 and is passed back as the response
			bi = new BufferedInputStream ( conn.getResponseCode() == 500 ? conn.getErrorStream() : conn.getInputStream() );
			Logger.log( "Content length : "+ contentLength, Logger.SEVERITY.INFO);
			

			if (contentLength > 0)
			{
				payload = new byte[contentLength];
				new java.io.DataInputStream( bi).readFully( payload);
			}
			else
				payload = readFully( bi);
			
			bi.close();
			Logger.log( "Reading response completed" + contentLength, Logger.SEVERITY.INFO);

			return payload;
		}
		

		private byte[] readFully( BufferedInputStream bi) throws IOException
		{
			// initial capacity; the buffer grows as needed
			int initialLength = 8192;
			byte[] buffer = new byte[initialLength];
			int totalBytesRead = 0;
			int chunk;
			while ( (chunk = bi.read(buffer, totalBytesRead, buffer.length - totalBytesRead)) > 0 )
			{
			    totalBytesRead += chunk;
			    if (totalBytesRead == buffer.length)
			    {
			    	int nextByte = bi.read(); 
			    	if (nextByte == -1)
			    		return buffer;
			    	byte[] newBuffer = new byte[buffer.length * 2];
			        System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
			        newBuffer[totalBytesRead] = (byte) nextByte;
			        buffer = newBuffer; 
			        totalBytesRead++;
			    }
			}
			
			byte[] ret = new byte[totalBytesRead];
			System.arraycopy(buffer, 0, ret, 0, totalBytesRead);
			
			return ret;
		}
		
		private synchronized void setOutgoingHeaders(HttpURLConnection conn )
		{
			Enumeration keys;
			String key, value;
			
			keys = headers.keys();
			while (keys.hasMoreElements())
			{
				key = (String) keys.nextElement();
				value = (String)headers.get(key);
				conn.addRequestProperty( key, value);
			}
		}

	}
	
}
