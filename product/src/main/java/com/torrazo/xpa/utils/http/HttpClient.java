/*
 * Wraps an Apache CloseableHttpClient built once per instance, with a TLS socket factory from an
 * optional keystore and an optional proxy, and turns each executed request into an HttpResponse
 * holding the body bytes and the status line plus headers as text. execute guards every call with
 * a daemon Timer that aborts the request when its timeout passes, so a stalled connection returns
 * null instead of blocking. main is a command-line tester: it either sends one GET or POST, or
 * runs a timed load test in which THREADS_COUNT instances each run executeRequests on their own
 * thread. The static fields durationMS, randomiseRequestsContent and firstOutput are set before
 * those threads start and are only read by them afterwards.
 */
package com.torrazo.xpa.utils.http;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.nio.charset.UnsupportedCharsetException;
import java.security.KeyStore;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.execchain.RequestAbortedException;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

public class HttpClient implements Runnable
{
	private CloseableHttpClient httpClient = null;
	
	/**
	 * The target can be overridden with the system property com.torrazo.xpa.utils.http.requester;
	 * the load test always sends to this value, never to a request_url argument.
	 */
	private static final String REQUESTER				= System.getProperty("com.torrazo.xpa.utils.http.requester", "http://203.0.113.10:80/php/echo.php");
	private static final String APPNAME_PRGNAME_ARGUMENTS	= "appname=GSTest&prgname=BATCH&arguments=-N0,-LT";
	
	private static final String HEADERS = "userAgent: HttpClientTester";
	private static final int THREADS_COUNT = 10;
	private static final int HTTP_TIMEOUT_SECONDS = 30;
	
	
	private static String firstOutput = null;
	private static int durationMS = 0;
	private static boolean randomiseRequestsContent = false;
	private static Random randomizer = new Random();
	
	/**
	 * Incremented only by the thread running this instance's executeRequests, and read by
	 * executeByMultiThreads after join, so each thread keeps its own counter.
	 */
	private long testerRequestsCount = 0;
	/**
	 * Built during class initialisation with the no-argument constructor, so it has no proxy; main
	 * uses it for the single-request mode.
	 */
	private static final HttpClient testerClient = new HttpClient();
	private static final Method testerMethod = Method.GET;
	
	private enum Method
	{
		POST, GET, HEAD, PUT, DELETE;
	}
	
	/**
	 * httpProxyAddress is either empty (no proxy) or "[user:password@]host:port"; a null address
	 * throws NullPointerException at isEmpty.
	 */
	public HttpClient(String httpProxyAddress, KeyStore keystore) 
	{
		HttpClientBuilder httpClientBuilder = prepareInitializedHttpClientBuilder(keystore);
		
		if (!httpProxyAddress.isEmpty()) {
			String[] credentialsAndUrlArray = httpProxyAddress.split("@");
			assert(credentialsAndUrlArray.length == 1 || credentialsAndUrlArray.length == 2);
			 
			// The host and port always come from the last '@' part; for example "u:p@h:3128"
			// splits into "u:p" and "h:3128", giving host "h" and port 3128. A value without
			// ":port" throws ArrayIndexOutOfBoundsException on the next line.
			String[] hostAndPortArray = credentialsAndUrlArray[credentialsAndUrlArray.length - 1].split(":");
	       
			HttpHost proxy = new HttpHost(hostAndPortArray[0], Integer.parseInt(hostAndPortArray[1]));
			DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy) {
				@Override
				public HttpRoute determineRoute(final HttpHost host, final HttpRequest request, final HttpContext context) throws HttpException {

					final String hostname = host.getHostName();
					if (hostname.equals("127.0.0.1") || hostname.equalsIgnoreCase("localhost")) {
						// Return direct route
						return new HttpRoute(host);
					}

					return super.determineRoute(host, request, context);
				}
			};
	       
			if (credentialsAndUrlArray.length > 1) {
				// The text before '@' must hold exactly one ':' between user and password, since
				// only parts 0 and 1 are used.
				String[] usernameAndPasswordArray = credentialsAndUrlArray[0].split(":");
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				// AuthScope.ANY offers these credentials to any host that asks for authentication,
				// not only to the proxy.
				credsProvider.setCredentials(
						AuthScope.ANY, 
						new UsernamePasswordCredentials(usernameAndPasswordArray[0], usernameAndPasswordArray[1]));
				httpClientBuilder.setDefaultCredentialsProvider(credsProvider);
			}
			httpClientBuilder.setRoutePlanner(routePlanner);
		}
		
		httpClient = httpClientBuilder.build();
	}
	
	public HttpClient() {
		this("", null);
	}
	
	private HttpClientBuilder prepareInitializedHttpClientBuilder(KeyStore keystore){
		HttpClientBuilder httpClientBuilder =  HttpClients.custom();
		
		SSLConnectionSocketFactory sslsf = prepareSocketFactory(keystore);
		httpClientBuilder.setSSLSocketFactory(sslsf);
		
		return httpClientBuilder;
	}
	
	/**
	 * The offered protocols are limited to TLS 1.0 to 1.2, and the null cipher-suite argument
	 * keeps the JVM's default suites.
	 */
	private SSLConnectionSocketFactory prepareSocketFactory(KeyStore keystore){
		String[] supportedProtocols = new String[] {"TLSv1.2", "TLSv1.1", "TLSv1"};
		
		SSLContext sslContext;
		// If building a context with the keystore's key material throws for any reason, the
		// default context is used instead, without client key material.
		try {
		    // client key material from the keystore, server certificates checked by the default trust managers
		    sslContext = SSLContexts.custom().loadKeyMaterial(keystore, null).build();
		} catch (Exception e) {
		    sslContext = SSLContexts.createDefault();
		}
		
		// Server host names are still checked against their certificates by the default verifier,
		// whichever context was chosen.
		return new SSLConnectionSocketFactory(sslContext,
			     supportedProtocols, null,
				 SSLConnectionSocketFactory.getDefaultHostnameVerifier());
	}
	
	/**
	 * Returns null when the abort timer fires before a response arrives, because SocketException
	 * and RequestAbortedException both land in the catch blocks below. If the abort hits while the
	 * body is being read, the partly filled HttpResponse is returned, without a body or headers.
	 * Any other IOException propagates to the caller after the finally block has run.
	 */
	public HttpResponse execute(final HttpRequestBase httpRequest) throws IOException {
		HttpResponse httpResponse = null;
		CloseableHttpResponse apacheHttpResponse = null;
		Timer requestAbortTimer = null;
	
		try {
			// Apache client does not provide a general timeout for each http request,
			// so the request is aborted from a timer thread to free the resources of a stalled connection.
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					if (httpRequest != null) {
						httpRequest.abort();
					}
				}
			};
			
			// A daemon timer, so a pending abort never keeps the JVM alive. Each call creates its
			// own timer thread.
			requestAbortTimer = new Timer(true);
			// The task fires once after getHttpTimeoutInMS() and aborts the request whatever stage
			// it has reached.
			requestAbortTimer.schedule(task, httpRequest.getHttpTimeoutInMS());

		    //Execute and get the response.
		    apacheHttpResponse = httpClient.execute(httpRequest.getTargetHost(), httpRequest.getApacheHttpRequest(), httpRequest.getHttpClientContext());
		    
		    // only if execution completed -- no need to keep wait
		    requestAbortTimer.cancel();
		    // Drops the cancelled task; the timer is cancelled again in finally so that its thread
		    // also ends on the exception paths.
		    requestAbortTimer.purge();
		    
		    if (apacheHttpResponse != null) {
		    	httpResponse = new HttpResponse();

		    	HttpEntity responseEntity = apacheHttpResponse.getEntity();
		    	if (responseEntity != null) {
		    		httpResponse.setResponseBody(EntityUtils.toByteArray(responseEntity));
		    	}

		    	// With no headers, responseHeaders stays null even though a status line exists.
		    	// Otherwise the text looks like "HTTP/1.1 200 OK" followed by one "Name: value"
		    	// line per header, each ended by the platform line separator rather than CRLF.
		    	if (apacheHttpResponse.getAllHeaders().length > 0) {
		    		String newline = System.getProperty("line.separator");
		    		StringBuilder responseHeadersString = new StringBuilder();
		    		responseHeadersString.append(String.format("%s/%d.%d %d %s%s",
		    				apacheHttpResponse.getProtocolVersion().getProtocol(),
		    				apacheHttpResponse.getProtocolVersion().getMajor(),
		    				apacheHttpResponse.getProtocolVersion().getMinor(),
		    				apacheHttpResponse.getStatusLine().getStatusCode(), 
		    				apacheHttpResponse.getStatusLine().getReasonPhrase(), 
		    				newline));
		    		for (Header responseHeader : apacheHttpResponse.getAllHeaders()){
		    			responseHeadersString.append(String.format("%s: %s%s", responseHeader.getName(), responseHeader.getValue(), newline));
		    		}
		    		httpResponse.setResponseHeaders(responseHeadersString.toString());
		    	}
		    }
		}
		// different exceptions can be thrown by the socket implementation logic while receiving timeout
		catch (SocketException e) 
		{
			// it lets the caller to know that the request was aborted by client
		    return httpResponse;
		}
		catch (RequestAbortedException e) 
		{
			// it lets the caller to know that the request was aborted by client
		    return httpResponse;
		}
	    finally {
	    	if (requestAbortTimer != null) {
	    		requestAbortTimer.cancel();
	    	}
	    	// Closing the response releases its connection back to the client's pool; the body was
	    	// already copied out by EntityUtils.
	    	if (apacheHttpResponse != null) {
	    		apacheHttpResponse.close();
	    	}
	    }
	    return httpResponse;
	}

	/**
	 * Arguments are read as name/value pairs:
	 * request_url, request_body (sends a POST instead of a GET), request_headers,
	 * duration (seconds; runs randomised requests on 10 threads for that long), randomise (Y/N).
	 */
	public static void main(String[] args) throws IOException {
		
		String requestUrl = String.format("%s?%s", REQUESTER, APPNAME_PRGNAME_ARGUMENTS);
		
		String requestBody = null;			// optional in POST
		String requestHeaders = null;		// optional in clients requests
		
		// Arguments are consumed in pairs, name then value; for example "duration 5 randomise y"
		// sets durationMS to 5000 and turns randomising on. Unknown names are skipped together
		// with their value, and a trailing name without a value is ignored.
		if (args.length > 0) {
			String command = null;
			for (String arg : args) {

				if (command == null) {
					command = arg;
					continue;
				}
	
				String value = arg;
				
			    switch (command.toLowerCase()) {
			    case "request_body":
			    	requestBody = value;
			    	break;
			    case "request_headers":
			    	requestHeaders = value;
			    	break;
			    case "request_url": 
			    	requestUrl = value;
			    	break;
			    case "duration": 
		    		durationMS = Integer.parseInt(value) * 1000; 
		    		break;
			    case "randomise":
			    	// Any value except one starting with N or n turns randomising on.
			    	randomiseRequestsContent = !value.toUpperCase().startsWith("N");
			    	break;
			    }
				
				value = null;
				command = null;
			}
		}
		
		// A positive duration wins: the load test runs and request_url, request_body and
		// request_headers are not used.
		if (durationMS > 0) {
			randomiseRequests();
		}
		else if (requestUrl != null) {
			try {
				// This single request gets 10, where the load test passes HTTP_TIMEOUT_SECONDS
				// (30) to the same constructors.
				int HTTP_TIMEOUT = 10;
				
			    // A request_body makes it a POST carrying the body in the platform default
			    // charset; without one, a GET is sent.
			    HttpRequestBase request = (requestBody == null) ? new HttpRequestGet(requestUrl, requestHeaders, HTTP_TIMEOUT) 
			    													: new HttpRequestPost(requestUrl, requestBody.getBytes(), requestHeaders, HTTP_TIMEOUT);
			    
			    HttpResponse response = testerClient.execute(request);
			    
			    if (response == null) {
			    	System.out.println("The response is null");
			    }
			    else {	
				    System.out.println(String.format("response body:\n==============\n%s", (response.getResponseBody() != null) ? new String(response.getResponseBody()) : null));
				    System.out.println(String.format("response headers:\n=================\n%s", response.getResponseHeaders()));
			    }
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void randomiseRequests() throws IOException
	{
	    assert(durationMS > 0);
		
	    // This instance sends only the first request; the load itself runs on the fresh clients
	    // created by executeByMultiThreads.
	    final HttpClient tester = new HttpClient();
	    
	    // first of all execute one request to get the normalised content of the response
	    firstOutput = tester.executeOneRequest();
		
	    tester.executeByMultiThreads();	    
	}
	
	/**
	 * Decodes the body as UTF-8 and returns null when the request was aborted or had no body.
	 */
	private String executeOneRequest() throws IOException, UnsupportedEncodingException {
		String output = null;
		HttpRequestBase httpRequest = createRequest();
		HttpResponse response = execute(httpRequest);
		
		if (response != null && response.getResponseBody() != null) { 
			output = new String(response.getResponseBody(), "UTF-8");
		}
		    	
		return output;
	}
	
	private void executeRequests() throws UnsupportedCharsetException, IOException  
	{
	    long startTime = System.currentTimeMillis();
	    
	    String output = null;
	    
	    // A do-while loop, so at least one request is sent even if the duration has already
	    // passed. The last request starts before the deadline and can run past it by up to its own
	    // timeout. Aborted requests are counted too.
	    do {
	    	output = executeOneRequest();
    		++testerRequestsCount;
	    	
	    	// print only responses that differ from the first one
	    	if (firstOutput != null && output != null && !output.equals(firstOutput)) {
	    		System.out.println(output);
	    	} 
    	
	    } while ((System.currentTimeMillis() - startTime) <= durationMS);
	}
	
	/**
	 * testerMethod is the constant GET, so only the GET branch runs; the others show how each
	 * method would carry the content.
	 */
	private static HttpRequestBase createRequest() throws UnsupportedCharsetException, IOException 
	{
		HttpRequestBase httpRequest = null;
	    
		
		String requestContent = randomiseRequestsContent ? randomiseRequestsContent() :  APPNAME_PRGNAME_ARGUMENTS;

	    switch (testerMethod) {
	    case POST : {
			// POST sends the content as the body, to the bare REQUESTER URL.
			httpRequest = new HttpRequestPost(REQUESTER, requestContent.getBytes(), HEADERS, HTTP_TIMEOUT_SECONDS);
	    	break;
	    }
	    
	    case GET : {
	    	// GET and HEAD append the content as the query string.
	    	String url = String.format("%s?%s", REQUESTER, requestContent);
	    	httpRequest = new HttpRequestGet(url, HEADERS, HTTP_TIMEOUT_SECONDS);
	    	break;
	    }
	    
	    
	    case HEAD : {
	    	String url = String.format("%s?%s", REQUESTER, requestContent);
	    	httpRequest = new HttpRequestHead(url, HEADERS, HTTP_TIMEOUT_SECONDS);
	    	break;
	    }
	    
	    case PUT : {
	    	// PUT and DELETE target REQUESTER plus "/test.txt"; DELETE sends no content at all.
	    	String url = String.format("%s/%s", REQUESTER, "test.txt");
	    	httpRequest = new HttpRequestPut(url, requestContent.getBytes(), HEADERS, HTTP_TIMEOUT_SECONDS);
	    	break;
	    }
	    	
	    case DELETE : {
	    	String url = String.format("%s/%s", REQUESTER, "test.txt");
	    	httpRequest = new HttpRequestDelete(url, HEADERS, HTTP_TIMEOUT_SECONDS);
	    	break;
	    }
	    
	    default:;
	    }

	    return httpRequest;
	}	
	
	private static String randomiseRequestsContent()
	{
		StringBuilder string = new StringBuilder();
		
		final short MAX_CONTENT_LENGTH = 10000;
		// The length lies between 0 and 9999, which fits in a short; for example nextInt 123456
		// gives 3456 characters.
		short length = (short) (Math.abs(randomizer.nextInt()) % MAX_CONTENT_LENGTH);
		
		short i = 0;
		while (i < length) {
			// Each character is taken from code points 0 to 255.
			char c = (char) (Math.abs(randomizer.nextInt()) % 256);
			string.append(c);
			++i;
		}

		return string.toString();
	}
	
	private void executeByMultiThreads() throws UnsupportedCharsetException, IOException  
	{
	    long startTime = System.currentTimeMillis();
	    
	    
	    Thread threads[] = new Thread[THREADS_COUNT];
	    HttpClient[] httpClients = new HttpClient[THREADS_COUNT];
	    // Each thread runs its own HttpClient as its Runnable, so the threads share neither a
	    // connection pool nor a request counter.
	    for (int i = 0; i < THREADS_COUNT; ++i) {
	    	httpClients[i] = new HttpClient();
	    	threads[i] = new Thread(httpClients[i]);
	    	threads[i].start();
	    }
	    
	    long totalRequestsCount = 0;
	    
	    for (int i = 0; i < THREADS_COUNT; ++i) {
	    	try {
				threads[i].join();
				// If join is interrupted, that thread's count is left out of the total.
				totalRequestsCount += httpClients[i].testerRequestsCount;
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    }
	    
	    final long elapsedTimeMS = System.currentTimeMillis() - startTime;
	    // Throughput is requests per second in integer arithmetic; for example 500 requests in
	    // 10000 ms gives 500 * 1000 / 10000 = 50.
	    System.out.println(String.format("%s: %d requests, %d MS == throughput %d", 
	    		testerMethod, totalRequestsCount, elapsedTimeMS, (totalRequestsCount * 1000 / elapsedTimeMS)));
	}

	@Override
	public void run() {
		try {
			executeRequests();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
