/*
 * Relays HTTP requests from a local client through HttpClient, which sends each one after a
 * Kerberos login. main takes the port from the first argument, and execute then accepts one
 * loopback connection at a time. Each request's method, URL and lowercased headers are stored in
 * fields that every request overwrites. A POST body is read using Content-Length. The reply is a
 * locally built 200 header followed by the server's payload, retried for up to a minute and
 * replaced by a 502 when every attempt fails. All instance methods are synchronized, so requests
 * run strictly one after another.
 */
package com.torrazo.unipaas.ssj.integratedauthentication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;

public class Proxy 
 {

	/**
	 * Instances are compared by identity with ==, and the private constructor allows only GET and
	 * POST to exist.
	 */
	static class REQUEST_METHOD
	{
		private REQUEST_METHOD( int value ){this.value = value;};
		static final REQUEST_METHOD GET = new REQUEST_METHOD(0);
		static final REQUEST_METHOD POST = new REQUEST_METHOD(1); 
		int value; 
	}
	
	private REQUEST_METHOD method;
	
	/**
	 * Waits between retries are drawn from half to just under this value, in milliseconds.
	 */
	private static final int RETRY_INTERVAL = 10000;
	/**
	 * Checked only before each attempt, so an attempt begun just before 60 seconds may finish
	 * later.
	 */
	private static final int MAX_RETRY_TIME = 60000;
	
	/**
	 * The keys are lowercased header names from the client, and every one is forwarded by
	 * HttpClient as a request property.
	 */
	private Hashtable headers = new Hashtable();
	
	private String requestUrl = null;
	
	private int bindPort;
	
	private ServerSocket serverSocket  = null;
	private Socket clientSocket = null;

	public Proxy( int port)
	{
		bindPort = port;
	}
	
	public synchronized static void main(String np[])
	{
		PrintStream orgOut = System.out;
		try 
		{
			int port;
			String filename;
			String debugProp = System.getProperty("com.torrazo.ssj.integratedauth.debug");
			if (debugProp != null && debugProp.compareToIgnoreCase("true") == 0)
			{
				String tempDir = System.getProperty("java.io.tmpdir");
				filename = tempDir + java.io.File.separator + "WsInteAuth" + Calendar.getInstance().getTimeInMillis() + ".log";
				PrintStream console = new PrintStream(new FileOutputStream( filename));
				System.setOut(console);
				Logger.debug(true);
			}
			/**
			 * get the port on which the server should run. its command line argument	
			 */
			if (np.length > 0)
			{
				Logger.log( "In Main Starting proxy", Logger.SEVERITY.INFO);
				// A non-numeric port throws NumberFormatException, which the catch below logs.
				port = Integer.parseInt(np[0]);
				// execute loops forever, so control returns here only through an exception.
				new Proxy(port).execute();
			}
			else
			{
				Logger.log( "The port on which server should start is not sent. The program will not continue", Logger.SEVERITY.ERROR);
				Logger.log( "usage com.torrazo.unipaas.ssj.integratedauthentication.Proxy <Bind port>", Logger.SEVERITY.ERROR);
			}
		} 
		catch (Exception e) 
		{
			Logger.log( "An exception as occured during execution, following is the stacktace", Logger.SEVERITY.ERROR);
			e.printStackTrace( System.out);
		}
		if (Logger.debug())
			System.setOut(orgOut);
	}

	/**
	 * the execute method listens on the bind port
	 */
	public synchronized void execute() throws Exception
	{
		/**
		 * creates server on the loopback interface, for the local SSJ client
		 */
		serverSocket = new ServerSocket( bindPort, 0, InetAddress.getByName( null));
		
		/**
		 * signals SSJ that the proxy is ready
		 */
		System.err.println("<Proxy>OK</Proxy>");
		Logger.log( "Created Server Socket at " + bindPort + " waiting for client", Logger.SEVERITY.INFO);
		// An exception from accept leaves this loop and ends the proxy, unlike one thrown while
		// processing a client.
		while (true)
		  acceptAndProcessRequest();
	}
	
	private synchronized void acceptAndProcessRequest() throws Exception
	{
		/**
		 * blocks on the accept and once the client is received, it processes the client 
		 */
		clientSocket = serverSocket.accept();
		Logger.log( "Client connected with local port " + clientSocket.getLocalPort(), Logger.SEVERITY.INFO);

		try
		{
			processRequest( clientSocket);
		}
		catch (Exception ex)
		{
			// a failure with one client must not stop the proxy
			Logger.log( ex);
		}
		// Closing the socket marks the end of the response, which carries no Content-Length, only
		// "Connection: close".
		clientSocket.close();
	}
	
	
	private synchronized void processRequest(Socket clientSocket) throws Exception
	{
		/**
		 * the request line and headers are read byte by byte with readLine,
		 * so the soap request body can be read in binary mode afterwards
		 */
		
		String line = null;
		
		Logger.log( "processing request of client with localport " + clientSocket.getLocalPort(), Logger.SEVERITY.INFO);
		BufferedInputStream bin = new BufferedInputStream ( clientSocket.getInputStream() );
		BufferedOutputStream bout = new BufferedOutputStream ( clientSocket.getOutputStream() );

		line = readLine( bin);
		
		String[] requests = line.split(" ");
		method = requests[0].trim().compareToIgnoreCase("GET") == 0 ? REQUEST_METHOD.GET : REQUEST_METHOD.POST;
		requestUrl = requests[1];
		
		Logger.log( "The requested URL is " + requestUrl, Logger.SEVERITY.INFO);
		
		/**
		 * reads the header data
		 */

		headers.clear();
		Logger.log( "Headers sent by SSJ client :", Logger.SEVERITY.INFO);
		Logger.logLine();

		// Headers end at the first empty line or at end of stream. Splitting at the first colon
		// turns "Host: a:8080" into key "host" and value "a:8080", and a line with no colon gets
		// an empty value.
		while ((line = readLine( bin)).length() > 0)
		{
			String[] hdrs = line.split(":", 2); 
			headers.put( hdrs[0].toLowerCase().trim(), hdrs.length > 1 ? hdrs[1].trim() : "");
			Logger.log( line);
		}
		Logger.logLine();
		
		if (method == REQUEST_METHOD.GET)
			executeGetRequest( bout);
		else
			executePostRequest( bin, bout);
	}
	
	/**
	 * Bytes are read one at a time, so the body that follows stays in the stream for readFully.
	 * Each byte is cast straight to a char, so non-ASCII bytes are not decoded.
	 */
	private String readLine( BufferedInputStream bin) 
							throws IOException
	{
		StringBuffer line =new StringBuffer();
		int ch;
		
		while ((ch = bin.read()) != -1)
		{
			char c = (char) ch;
			if (c == '\n')
				break;
			if (c == '\r')
			{
				// After a CR the next byte is peeked, and a CRLF pair is consumed. Reset puts back
				// anything else, including end of stream.
				bin.mark(2);
				char nextchar = (char) bin.read();
				if (nextchar != '\n')
					bin.reset();
				break;
			}
			line.append(c);
		}
		return line.toString();
	}
	
	
	private synchronized void executeGetRequest( BufferedOutputStream bout) throws Exception
	{
		Logger.log( "Processing GET request URL : " + requestUrl, Logger.SEVERITY.INFO);

		/**
		 * just execute the request as it is.
		 */
		executeRequest( REQUEST_METHOD.GET, bout, null);
		
	}
	
	private synchronized void executePostRequest( BufferedInputStream bin, BufferedOutputStream bout) throws Exception
	{
		Logger.log( "Processing POST request", Logger.SEVERITY.INFO);

		byte[] buf;
		
		// A missing Content-Length header causes a NullPointerException, and a non-numeric one a
		// NumberFormatException. Both are logged by acceptAndProcessRequest.
		int contentLength = Integer.parseInt( ((String) headers.get("content-length")).trim());
		
		buf = new byte[contentLength];
		// Blocks until exactly contentLength bytes arrive, and throws EOFException if the client
		// closes first.
		new java.io.DataInputStream( bin).readFully( buf);

		Logger.log( "SOAP Request length - " + buf.length, Logger.SEVERITY.INFO);
		Logger.log( new String(buf, "UTF-8"));
		

		/**
		 * executes the request as it is
		 */

		executeRequest( REQUEST_METHOD.POST, bout, buf);

		
	}

	private synchronized void executeRequest( REQUEST_METHOD method, BufferedOutputStream bout, byte[] contentToServer) 
													throws Exception
	{
		Exception finalException = null;
		long startTime = 0;
        
		startTime = System.currentTimeMillis();
        // Failing at once with waits of 5 to 10 seconds gives roughly seven to thirteen attempts
        // before the deadline check breaks out.
        while (true)
        {
        	try
        	{
        		if ( System.currentTimeMillis() - startTime > MAX_RETRY_TIME )
        			break;
        		
        		// Cleared so that success after an earlier failure does not also produce the 502
        		// below.
        		finalException = null;
        		byte[] payload = HttpClient.executeRequest( method, requestUrl, headers, contentToServer);
        		
        		Logger.log( "Response from HttpClient length - " + payload.length, Logger.SEVERITY.INFO);
        		Logger.log( new String(payload, "UTF-8"));
				// The status line is always 200 with a fixed content type, even when HttpClient
				// returned a fault body from a 500 response.
				byte[] outheaders = prepareHeaders();

				byte[] fullPayload = new byte[outheaders.length+payload.length];
				System.arraycopy( outheaders, 0, fullPayload, 0, outheaders.length);
				System.arraycopy( payload, 0, fullPayload, outheaders.length, payload.length);
				
				bout.write( fullPayload);
				break;
				
        	}
    		catch( Exception ex)
    		{
    			Logger.log( ex);
    			finalException = ex;
    			/**
    			 * sleep for sometime before retry.
    			 */
    			int waitInterval = RETRY_INTERVAL/2 + new Random().nextInt( RETRY_INTERVAL/2);
    			Thread.sleep( waitInterval);
    		}
        }
        
        // Sent only when the deadline passes after a failure, with the exception text as the body.
        if (finalException != null)
        	bout.write( ("HTTP/1.1 502 Bad Gateway\nConnection: close\n\n" + finalException.toString()).getBytes());
        
		// The buffered stream must be flushed before the caller closes the socket, or the reply
		// may not reach the client.
		bout.flush();

		Logger.log( "Response sent to SSJ client", Logger.SEVERITY.INFO);
		
	}
	
	private synchronized byte[] prepareHeaders()
	{
		Calendar cal = Calendar.getInstance();
		// The US locale keeps day and month names in English, and the GMT zone matches the suffix
		// added below.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", java.util.Locale.US);
		sdf.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		String date = "Date: " + sdf.format(cal.getTime()) + " GMT" + "\n";
		
		String header = "HTTP/1.1 200 OK\n";
		header += date;
		header += "Connection: close\n";
		header += "Server: Systinet Server for Java/6.5.2 (Java/1.5.0_04; Windows XP/5.1; build SSJ-6.5.2-20060418-2005)\n";
		header += "Content-Type: text/xml; charset=utf-8\n";
		header += "\n";
		
		return header.getBytes();
	}
}
