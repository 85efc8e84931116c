/*
 * Relays HTTP requests from local clients through HttpClient, so each one is sent as the
 * JAAS-authenticated user. main reads the port from args[0]. execute binds to the loopback address
 * and serves one connection at a time, forever. For each connection, processRequest parses the
 * request line and headers itself, reads a POST body up to Content-Length, and forwards the
 * request to the absolute URL in the request line. The reply is a fixed 200 header plus the body,
 * or a 502 once retries run out. The method, requestUrl and headers fields describe only the
 * request being served, since connections never overlap.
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
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import com.torrazo.unipaas.ssj.integratedauthentication.Logger.SEVERITY;

public class Proxy {
	private REQUEST_METHOD method;
	
	/**
	 * Each wait between attempts is RETRY_INTERVAL/2 plus a random part below that, so 5000 to
	 * 9999 ms.
	 */
	private static final int RETRY_INTERVAL = 10000;//10 seconds
	/**
	 * A new attempt starts only while no more than this many ms have passed since the first
	 * attempt.
	 */
	private static final int MAX_RETRY_TIME = 60000;//1 minute
	
	/**
	 * The private constructor leaves GET and POST as the only instances, so == is enough to
	 * compare them.
	 */
	static class REQUEST_METHOD{
		private REQUEST_METHOD(int value){
			this.value = value;
		}
		final static REQUEST_METHOD GET = new REQUEST_METHOD(0);
		final static REQUEST_METHOD POST = new REQUEST_METHOD(1);
		int value;
	}
	/**
	 * Passed by reference to HttpClient, whose action copies every entry onto the outgoing
	 * connection.
	 */
	private Hashtable headers = new Hashtable();
	private String requestUrl = null;
	private int bindPort;
	
	private ServerSocket serverSocket = null;
	private Socket clientSocket = null;
	
	public Proxy(int port){
		this.bindPort = port ; 
	}
	
	/**
	 * If the debug property is "true" in any letter case, System.out goes to a WsInteAuth log in
	 * the temp directory named with the current millisecond time, and Logger.debug(true) is
	 * called.
	 */
	public static synchronized void main(String[] args){
		PrintStream orgOut = System.out;
		try {
			String debugProp = System.getProperty("com.torrazo.ssj.integratedauth.debug");
			if(debugProp!= null && debugProp.compareToIgnoreCase("true") == 0){
				String tempDir = System.getProperty("java.io.tmpdir");
				String filename = tempDir + java.io.File.separator + "WsInteAuth" + Calendar.getInstance().getTimeInMillis() + ".log";
				PrintStream console = new PrintStream(new FileOutputStream(filename));
				System.setOut(console);
				Logger.debug(true);
			}
			
			if(args.length > 0){
				Logger.log("In Main Starting proxy", SEVERITY.INFO);
				// A non-numeric port throws NumberFormatException, which the catch below logs.
				int port = Integer.parseInt(args[0]);
				new Proxy(port).execute();
			}else{
				Logger.log("The port on which server should start is not sent. The program will not continue", SEVERITY.ERROR);
				Logger.log("usage com.torrazo.unipaas.ssj.integratedauthentication.Proxy <Bind port>", SEVERITY.ERROR);
			}
		} catch (Exception e) {
			Logger.log("An exception as occured during execution, following is the stacktace", SEVERITY.ERROR);
			e.printStackTrace(System.out);
		}
		
		// execute returns only by throwing, so this line is reached after a failure or when no
		// port was given.
		if(Logger.debug())
			System.setOut(orgOut);
	}
	
	public synchronized void execute() throws Exception{
		// getByName(null) gives the loopback address, so only local clients can connect. A backlog
		// of 0 lets the implementation pick the queue length.
		serverSocket = new ServerSocket(this.bindPort, 0, InetAddress.getByName(null));
		// Printed on standard error once the socket is bound, before any client is accepted.
		System.err.println("<Proxy>OK</Proxy>");
		Logger.log("Created Server Socket at " + this.bindPort + " waiting for client", SEVERITY.INFO);
		while(true ){
			acceptAndProcessRequest();
		}
	}
	
	private synchronized void acceptAndProcessRequest() throws Exception{
		// The next accept waits until this connection has been served and closed.
		clientSocket = serverSocket.accept();
		Logger.log("Client connected with local port " + clientSocket.getLocalPort(), SEVERITY.INFO);
		try{
			processRequest(clientSocket);
		}catch(Exception ex){
			//a failure with one client must not stop the proxy
			Logger.log(ex);
		}
		clientSocket.close();
	}
	
	private synchronized void processRequest(Socket clientSocket) throws Exception{
		String line = null;
		
		Logger.log("processing request of client with localport "+ clientSocket.getLocalPort(), SEVERITY.INFO);
		
		BufferedInputStream bin = new BufferedInputStream(clientSocket.getInputStream());
		BufferedOutputStream bout = new BufferedOutputStream(clientSocket.getOutputStream());
		
		line = readLine(bin);
		
		String[] requests = line.split(" ");
		
		// Any method other than GET, for example PUT, is handled as POST.
		method = (requests[0].trim().compareToIgnoreCase("GET") == 0 ? REQUEST_METHOD.GET : REQUEST_METHOD.POST);
			
		requestUrl = requests[1];
		
		Logger.log("The requested URL is " + requestUrl, SEVERITY.INFO);
		
		// Clearing stops headers from the previous connection being forwarded again.
		headers.clear();
		
		Logger.log("Headers sent by SSJ client :", SEVERITY.INFO);
		Logger.logLine();
		
		// Stops at a blank line, or at end of stream, where readLine returns "". "Host:
		// localhost:8080" becomes key "host" and value "localhost:8080". The split limit of 2
		// keeps later colons, and a repeated name keeps its last value.
		while((line = readLine(bin)).length() > 0){
			String[] hdrs = line.split(":", 2);
			headers.put(hdrs[0].toLowerCase().trim(), (hdrs.length > 1? hdrs[1].trim(): ""));
			
			Logger.log(line);
		}
		
		Logger.logLine();
		
		try{
			if(method == REQUEST_METHOD.GET){
				executeGetRequest(bout);
			} else {
				executePostRequest(bin,bout);
			}
		}catch(Exception ex){
			Logger.log(ex);
		}finally{
			bout.close();
			Logger.log("OutputStream to SSJ Client Closed.");
			bin.close();
			Logger.log("InputStream from SSJ Client Closed.");
		}
	}
	
	/**
	 * Ends a line at \n, \r or \r\n, without the terminator. After a lone \r, mark and reset put
	 * the next byte back. Each byte becomes one char.
	 */
	private String readLine(BufferedInputStream bin) throws IOException{
		StringBuffer line = new StringBuffer();
		int read;
		char c;
		while((read = bin.read()) != -1){
			c = (char)read;
			if(c == '\n'){
				break;
			}else if(c == '\r'){
				//check if next char is '\n'
				bin.mark(2);
				char nextchar = (char)bin.read();
				if(nextchar != '\n'){
					bin.reset();
				}
				break;//return the string
			}else{
				line.append(c);
			}
		}
		return line.toString();
	}
	
	private synchronized void executeGetRequest(BufferedOutputStream bout) throws Exception{
		Logger.log("Processing GET request URL : " + requestUrl, SEVERITY.INFO);
		executeRequest(REQUEST_METHOD.GET, bout, null);
	}
	
	private synchronized void executePostRequest(BufferedInputStream bin, BufferedOutputStream bout) throws Exception{
		int contentLength;
		int accumulatedLength;
		int currentByte;
		byte[] contentToServer;//request body forwarded to the server
		
		Logger.log("Processing POST request", SEVERITY.INFO);
		// Without a content-length header the lookup is null and this throws. processRequest logs
		// the exception and closes the streams.
		contentLength = Integer.parseInt(((String)headers.get("content-length")).trim());
		
		contentToServer = new byte[contentLength];
		
		currentByte = 0;
		accumulatedLength = 0;
		//read only the number of bytes given in the content length
		while(accumulatedLength < contentLength && (currentByte = bin.read()) != -1){
			contentToServer[accumulatedLength] = (byte)currentByte;
			accumulatedLength++;
		}
		
		Logger.log("Total bytes read from SoapRequest : "+accumulatedLength, SEVERITY.INFO);
		Logger.log("SOAP Request length - "+ contentToServer.length, SEVERITY.INFO);
		Logger.log(new String(contentToServer, "UTF-8"));
		executeRequest(REQUEST_METHOD.POST, bout, contentToServer);
	}
	
	/**
	 * On success, writes the header and body once and stops. Otherwise it sleeps and retries until
	 * MAX_RETRY_TIME has passed since the first attempt. The reset at the top of each attempt
	 * means only the last attempt's failure decides the 502.
	 */
	private synchronized void executeRequest(REQUEST_METHOD method, BufferedOutputStream bout, byte[] contentToServer) throws Exception{
		Exception finalException = null;
		long startTime = 0;
		
		startTime = System.currentTimeMillis();
		while(System.currentTimeMillis() - startTime <= MAX_RETRY_TIME){
			try{
				finalException = null;//reset exception;
				byte[] payload = HttpClient.executeRequest(method, requestUrl, headers, contentToServer);
				Logger.log("Response from HttpClient length - "+payload.length, SEVERITY.INFO);
				Logger.log(new String(payload, "UTF-8"));
				
				byte[] outheaders = prepareHeaders();
				
				byte[] fullPayload = new byte [outheaders.length + payload.length];
				
				
				System.arraycopy(outheaders, 0, fullPayload, 0, outheaders.length);
				System.arraycopy(payload, 0, fullPayload, outheaders.length, payload.length);
				
				bout.write(fullPayload);
				break;
			}catch (Exception ex) {
				Logger.log(ex);
				finalException = ex;
				int waitInterval = RETRY_INTERVAL / 2 + ((new Random()).nextInt(RETRY_INTERVAL / 2));
				Thread.sleep( waitInterval);
			}
		}
		
		// Sent after every attempt has failed, with the last exception's text as the body.
		if(finalException != null)
			bout.write(("HTTP/1.1 502 Bad Gateway\nConnection: close\n\n" + finalException.toString()).getBytes());
		
		bout.flush();
		Logger.log("Response sent to SSJ client", SEVERITY.INFO);
	}
	
	/**
	 * The Date header is formatted in GMT with US day and month names. Connection: close and the
	 * lack of a Content-Length header mean the client reads the body until the socket closes,
	 * which acceptAndProcessRequest does after each request. The Content-Type is always text/xml
	 * in UTF-8, whatever the server returned.
	 */
	private synchronized byte[] prepareHeaders(){
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String date = (new StringBuilder()).append("Date: ").append(sdf.format(cal.getTime())).append(" GMT").append("\n").toString();
		String header = "HTTP/1.1 200 OK\n";
		
		header += date;
		header += "Connection: close\n";
		header += "Server: Systinet Server for Java/6.5.2 (Java/1.5.0_04; Windows XP/5.1; build SSJ-6.5.2-20060418-2005)\n" ;
		header += "Content-Type: text/xml; charset=utf-8\n";
		header += "\n";
		
		return header.getBytes();
	}
	
}
